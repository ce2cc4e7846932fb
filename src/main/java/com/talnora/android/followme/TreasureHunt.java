package com.talnora.android.followme;

public class TreasureHunt extends android.app.Activity {
	public static android.content.Intent handleEventAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
