package com.talnora.android.followme;

public class Events extends android.app.Activity {
	public static android.content.Intent handleEventsAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
