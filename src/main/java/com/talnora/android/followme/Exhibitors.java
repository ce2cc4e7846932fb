package com.talnora.android.followme;

public class Exhibitors extends android.app.Activity {
	public static android.content.Intent handleExhibitorsAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
