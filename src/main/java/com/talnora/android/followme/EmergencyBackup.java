package com.talnora.android.followme;

public class EmergencyBackup {
	public static void createEmergencyBackup(android.content.Context a0) { }
}
