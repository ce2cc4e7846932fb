package com.talnora.android.followme;

public class FacebookLogin extends android.app.Activity {
	public static void callFacebookLogout(android.content.Context a0) { }
	public static boolean isLinked(android.content.Context a0) { return false; }
}
