package com.talnora.android.followme;

public class EventDetail extends android.app.Activity {
	public static android.content.Intent handleEventAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
	public static void handleHandoutAction(android.content.Context a0, String a1) { }
}
