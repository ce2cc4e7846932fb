package com.talnora.android.followme;

public class Notes extends android.app.Activity {
	public static android.content.Intent handleNotesActivity(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
