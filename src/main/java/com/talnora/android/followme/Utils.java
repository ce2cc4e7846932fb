package com.talnora.android.followme;

public class Utils {
	public static boolean apiLevelCheck(int a0) { return false; }
	public static void applyBackgroundWebView(android.content.Context a0, android.view.View a1) { }
	public static android.graphics.Bitmap autoRotateBitmap(android.content.Context a0, android.graphics.Bitmap a1, android.net.Uri a2) { return null; }
	public static String convertPlainTextToHtml(android.content.Context a0, String a1, int a2) { return null; }
	public static void deactivateShow(android.content.Context a0) { }
	public static int dpToPx(android.content.Context a0, int a1) { return 0; }
	public static void emailShowNotes(android.content.Context a0) { }
	public static android.graphics.drawable.Drawable getActionBarDrawable(android.content.Context a0, int a1) { return null; }
	public static String getExhibitorTranslation(android.content.Context a0, String a1, String a2, String a3, String a4) { return null; }
	public static android.net.Uri getImageUri(android.content.Context a0, android.graphics.Bitmap a1, String a2) { return null; }
	public static String getPlaceTranslation(android.content.Context a0, String a1, String a2, String a3, String a4) { return null; }
	public static String getProductTranslation(android.content.Context a0, String a1, String a2, String a3, String a4) { return null; }
	public static String getRealPathFromURI(android.content.Context a0, android.net.Uri a1) { return null; }
	public static String getSessionTranslation(android.content.Context a0, String a1, String a2, String a3, String a4) { return null; }
	public static android.graphics.Bitmap getThumbnail(android.content.Context a0, android.net.Uri a1, int a2) { return null; }
	public static java.util.HashMap<String,String> getUriParameters(android.content.Context a0, android.net.Uri a1) { return null; }
	public static boolean isMultiPaneAllowed(android.content.Context a0) { return false; }
	public static boolean isTablet(android.content.Context a0) { return false; }
	public static void onlineProfileLogin(android.app.Activity a0, android.support.v4.app.Fragment a1) { }
	public static void onlineProfileLogin(android.content.Context a0) { }
	public static void openPlayStoreApp(android.content.Context a0, String a1) { }
	public static android.graphics.Bitmap scaleImage(android.graphics.Bitmap a0, float a1) { return null; }
	public static void showSimpleAlertDialog(android.content.Context a0, String a1, String a2, String a3) { }
	public static interface ScheduleListener {
		void eventScheduled(com.talnora.android.followme.Utils.MeetingBlock a0, String a1, String a2);
	}
	public static class MeetingBlock {
		public MeetingBlock(java.util.Date a0, java.util.Date a1) { }
		public String attendeeId;
		public java.util.Date end;
		public java.util.Date start;
	}
}
