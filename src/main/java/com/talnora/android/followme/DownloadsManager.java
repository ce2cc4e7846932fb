package com.talnora.android.followme;

public class DownloadsManager {
	public static void addDownload(android.content.Context a0, String a1, String a2, Object a3, String a4, String a5, String a6) { }
}
