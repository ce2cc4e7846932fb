package com.talnora.android.followme;

public class Products extends android.app.Activity {
	public static android.content.Intent handleProductAction(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
