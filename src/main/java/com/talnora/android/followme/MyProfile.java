package com.talnora.android.followme;

public class MyProfile extends com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity {
	public static boolean profileFilledOut(android.content.Context a0) { return false; }
}
