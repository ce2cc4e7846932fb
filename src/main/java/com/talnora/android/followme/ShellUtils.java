package com.talnora.android.followme;

public class ShellUtils {
	public static boolean canShellHandleUri(android.content.Context a0, android.net.Uri a1) { return false; }
	public static java.io.File getFilesDir(android.content.Context a0) { return null; }
	public static String getLocale(android.content.Context a0) { return null; }
	public static android.content.SharedPreferences getSharedPreferences(android.content.Context a0, String a1, int a2) { return null; }
	public static android.content.SharedPreferences getShellSharedPreferences(android.content.Context a0, String a1, int a2) { return null; }
	public static void launchUri(android.content.Context a0, android.net.Uri a1) { }
	public static void syncStats(android.content.Context a0, Object a1, Object a2) { }
}
