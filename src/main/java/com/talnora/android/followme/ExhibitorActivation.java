package com.talnora.android.followme;

public class ExhibitorActivation extends android.app.Activity {
	public static android.content.Intent handleActivation(android.content.Context a0, java.util.HashMap<String,String> a1) { return null; }
}
