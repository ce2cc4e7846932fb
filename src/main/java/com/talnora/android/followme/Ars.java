package com.talnora.android.followme;

public class Ars extends android.app.Activity {
	public static void handleArsAction(android.content.Context a0) { }
}
