package com.talnora.android.followme;

public class UserDatabase {
	public static android.database.sqlite.SQLiteDatabase getDatabase(android.content.Context a0) { return null; }
	public static boolean isPhotoFlagged(android.content.Context a0, String a1) { return false; }
	public static void logAction(android.content.Context a0, String a1) { }
	public static void logAction(android.content.Context a0, String a1, String a2) { }
	public static void logAction(android.content.Context a0, String a1, String a2, String a3) { }
	public static android.net.Uri logUrl(android.content.Context a0, android.net.Uri a1, String a2) { return null; }
	public static boolean queryHasResults(android.content.Context a0, String a1, String[] a2) { return false; }
	public static void visitExhibitor(android.content.Context a0, String a1) { }
}
