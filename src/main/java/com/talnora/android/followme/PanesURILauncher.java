package com.talnora.android.followme;

public class PanesURILauncher {
	public static void launchUri(android.app.Activity a0, android.net.Uri a1, android.support.v4.app.Fragment a2) { }
}
