package com.talnora.android.followme;

public class Videos extends android.app.Activity {
	public static android.content.Intent handleVideoAction(android.content.Context a0, String a1, String a2, String a3, String a4, String a5) { return null; }
}
