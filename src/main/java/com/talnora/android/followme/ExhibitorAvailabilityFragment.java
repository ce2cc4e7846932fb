package com.talnora.android.followme;

public class ExhibitorAvailabilityFragment extends TimedFragment {
}
