package com.talnora.android.followme;

public class LocalPlacesListFragment extends TimedFragment {
}
