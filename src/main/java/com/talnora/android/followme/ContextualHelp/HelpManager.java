package com.talnora.android.followme.ContextualHelp;

public class HelpManager {
	public static void resetContextualHelp(android.content.Context a0) { }
	public void trigger(String a0) { }
}
