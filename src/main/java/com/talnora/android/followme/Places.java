package com.talnora.android.followme;

public class Places extends android.app.Activity {
	public static android.content.Intent handleMapAction(android.content.Context a0, String a1, String a2) { return null; }
	public static android.content.Intent handlePlacesAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
