package com.talnora.android.followme;

public class SyncEngine {
	public static String abbreviation(android.content.Context a0) { return null; }
	public static void backgroundUpdateUserInformation(android.content.Context a0, Object a1) { }
	public static void deleteProfilePicture(android.content.Context a0) { }
	public static String getDeviceId(android.content.Context a0) { return null; }
	public static String getLocale(android.content.Context a0) { return null; }
	public static org.json.JSONArray getMeetingJSON(android.content.Context a0, String a1) { return null; }
	public static org.json.JSONObject getMenuMetrics(android.content.Context a0, String a1) { return null; }
	public static String getServerAPIUrl(android.content.Context a0) { return null; }
	public static String getServerUrl(android.content.Context a0) { return null; }
	public static String getShowName(android.content.Context a0) { return null; }
	public static org.json.JSONObject getShowRecord(android.content.Context a0) { return null; }
	public static String getThemeData(android.content.Context a0, String a1) { return null; }
	public static String getThemeResourceUrl(android.content.Context a0, String a1) { return null; }
	public static String getThemeResourceUrlLegacy(android.content.Context a0, String a1) { return null; }
	public static java.util.Map<String,com.talnora.android.followme.DataTypes.ThemeVariable> getThemeVariables(android.content.Context a0) { return null; }
	public static void handleUnlock(android.content.Context a0, String a1, com.talnora.android.followme.SyncEngine.UnlockDelegate a2) { }
	public static boolean hasValidThemeJson(android.content.Context a0) { return false; }
	public static boolean isDevMode(android.content.Context a0) { return false; }
	public static boolean isExhibitorDevice(android.content.Context a0) { return false; }
	public static boolean isFeatureEnabled(android.content.Context a0, String a1, boolean a2) { return false; }
	public static boolean isFeatureLocked(android.content.Context a0, String a1, boolean a2) { return false; }
	public static String localizeString(android.content.Context a0, String a1) { return null; }
	public static String localizeString(android.content.Context a0, String a1, String a2) { return null; }
	public static String localizeString(android.content.Context a0, String a1, String a2, String a3) { return null; }
	public static void sendUserInformation(android.content.Context a0) { }
	public static String slug(android.content.Context a0) { return null; }
	public static void sync(android.content.Context a0, com.talnora.android.followme.SyncEngine.Delegate a1, boolean a2) { }
	public static void updateFriendsSync(android.content.Context a0, Object a1) { }
	public static void uploadProfilePicture(android.content.Context a0, android.net.Uri a1) { }
	public static String urlscheme(android.content.Context a0) { return null; }
	public static interface Delegate {
		void syncDone();
	}
	public static interface UnlockDelegate {
		void unlockFinished(android.content.Context a0, Boolean a1, String[] a2);
	}
}
