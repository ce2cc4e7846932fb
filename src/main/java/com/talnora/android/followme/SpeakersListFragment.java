package com.talnora.android.followme;

public class SpeakersListFragment extends TimedFragment {
}
