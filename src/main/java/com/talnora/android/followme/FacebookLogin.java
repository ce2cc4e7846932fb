package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Facebook sign-in and profile import: it signs nobody in. The activity
 * finishes at once with RESULT_CANCELED, so nothing is imported.
 */
public class FacebookLogin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Nobody is ever signed in through the stand-in.
	 */
	public static boolean isLinked(Context ctx) {
		return false;
	}

	/**
	 * The stand-in keeps no session, so there is nothing to sign out of.
	 */
	public static void callFacebookLogout(Context ctx) {
	}
}
