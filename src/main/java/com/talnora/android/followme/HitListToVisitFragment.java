package com.talnora.android.followme;

public class HitListToVisitFragment extends TimedFragment {
}
