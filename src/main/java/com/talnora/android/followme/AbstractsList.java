package com.talnora.android.followme;

public class AbstractsList extends android.app.Activity {
	public static boolean areAbstractsUnlocked(android.content.Context a0) { return false; }
	public static android.content.Intent handleAbstractsAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
	public static void showUnlockDialog(android.content.Context a0) { }
}
