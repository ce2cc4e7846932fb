package com.talnora.android.followme;

public class HitListPlaces extends android.app.Activity {
	public static android.content.Intent handleHitListAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
