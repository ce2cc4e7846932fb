package com.talnora.android.followme.FlexibleActionBar;

public class Tab {
	public Tab(String a0, String a1, String a2) { }
}
