package com.talnora.android.followme;

public class Speakers extends android.app.Activity {
	public static android.content.Intent handleSpeakersAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
