package com.talnora.android.followme;

public class Installation {
	public static String id(android.content.Context a0) { return null; }
}
