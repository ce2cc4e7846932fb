package com.talnora.android.followme;

public class Friends extends android.app.Activity {
	public static String getFriendCodeSubmitUrl(android.content.Context a0, String a1) { return null; }
}
