package com.talnora.android.followme;

public class TreasureHuntFragment extends TimedFragment {
	public static String computeTreasureHuntSha1(String a0, String a1) { return null; }
}
