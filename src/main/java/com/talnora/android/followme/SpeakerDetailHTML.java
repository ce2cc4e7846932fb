package com.talnora.android.followme;

public class SpeakerDetailHTML extends android.app.Activity {
	public static android.content.Intent handleSpeakerAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
