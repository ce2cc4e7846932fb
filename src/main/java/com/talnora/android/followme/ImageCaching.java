package com.talnora.android.followme;

public class ImageCaching {
	public static void cacheURL(android.content.Context a0, String a1, Object a2) { }
	public static android.net.Uri localURLForURL(android.content.Context a0, String a1, boolean a2) { return null; }
}
