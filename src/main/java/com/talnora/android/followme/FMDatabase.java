package com.talnora.android.followme;

public class FMDatabase {
	public static android.database.sqlite.SQLiteDatabase getDatabase(android.content.Context a0) { return null; }
	public static java.util.TimeZone getTimeZone(android.content.Context a0) { return null; }
	public static boolean isValidDatabase(android.content.Context a0) { return false; }
	public static boolean queryHasResults(android.content.Context a0, String a1, String[] a2) { return false; }
}
