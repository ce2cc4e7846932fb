package com.talnora.android.followme;

public class LocalBusinesses extends com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity {
	public static android.content.Intent handleEventsAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
