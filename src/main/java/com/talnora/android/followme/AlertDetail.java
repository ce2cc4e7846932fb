package com.talnora.android.followme;

public class AlertDetail extends android.app.Activity {
	public static android.content.Intent handleAlertAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
