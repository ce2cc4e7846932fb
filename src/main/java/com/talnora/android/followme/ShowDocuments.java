package com.talnora.android.followme;

public class ShowDocuments extends android.app.Activity {
	public static void handleDocumentAction(android.content.Context a0, String a1) { }
}
