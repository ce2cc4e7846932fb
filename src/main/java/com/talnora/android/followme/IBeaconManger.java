package com.talnora.android.followme;

public class IBeaconManger {
	public static boolean beaconApiLevelCheck() { return false; }
	public static com.talnora.android.followme.DataTypes.IBeacon getBeacon(android.content.Context a0, String a1) { return null; }
	public static String getIncompatibilityReason(android.content.Context a0) { return null; }
	public static boolean hasBeacons(android.content.Context a0) { return false; }
	public static boolean hasBluetoothLE(android.content.Context a0) { return false; }
	public static boolean isBluetoothEnabled() { return false; }
	public static void markBeaconAlertRead(android.content.Context a0, java.util.HashMap<String,String> a1) { }
	public static java.util.Date triggerBeaconAlert(android.content.Context a0, String a1) { return null; }
}
