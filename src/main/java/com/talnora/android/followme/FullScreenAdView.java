package com.talnora.android.followme;

public class FullScreenAdView extends android.app.Activity {
	public static android.content.Intent handleOfferAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
