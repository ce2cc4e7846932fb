package com.talnora.android.followme;

public class FMApplication extends android.app.Application {
	public static boolean isIntentAvailable(android.content.Context a0, String a1) { return false; }
	public static void startMonitoringBeacons(android.content.Context a0) { }
	public static void stopMonitoringBeacons(android.content.Context a0) { }
}
