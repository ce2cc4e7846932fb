package com.talnora.android.followme;

public class CaptureLeads extends android.app.Activity {
	public static void captureLead(String a0, android.content.Context a1) { }
}
