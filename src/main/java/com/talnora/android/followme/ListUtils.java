package com.talnora.android.followme;

public class ListUtils {
	public static void applyMenuHeaderLayout(android.content.Context a0, android.widget.RelativeLayout a1, android.widget.LinearLayout.LayoutParams a2) { }
	public static void applyMenuLayout(android.content.Context a0, android.widget.LinearLayout a1, android.widget.LinearLayout.LayoutParams a2) { }
	public static void enforceTextSizeLimits(android.content.Context a0, android.widget.TextView a1) { }
	public static com.nostra13.universalimageloader.core.DisplayImageOptions getListDisplayImageOptions() { return null; }
	public static android.view.View getListLayout(android.content.Context a0) { return null; }
	public static android.graphics.drawable.Drawable getListSeparatorImage(android.content.Context a0) { return null; }
	public static android.view.View getMenuLayout(android.content.Context a0) { return null; }
	public static int getVerticalMenuMargins(android.content.Context a0) { return 0; }
	public static void setMenuRowSeparator(android.content.Context a0, android.widget.ListView a1, org.json.JSONObject a2) { }
	public static void setTitleViewParams(android.widget.TextView a0) { }
}
