package com.talnora.android.followme;

public class Settings extends com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity {
	public static void deactivateShow(android.content.Context a0) { }
}
