package com.talnora.android.followme;

public class Leads extends android.app.Activity {
	public static void showScannerSettings(android.content.Context a0) { }
}
