package com.talnora.android.followme;

public class ExhibitorLoginFragment extends TimedFragment {
}
