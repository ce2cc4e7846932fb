package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the LinkedIn sign-in and profile import: it signs nobody in. The activity
 * finishes at once with RESULT_CANCELED, so nothing is imported and the profile screen
 * reports the import error.
 */
public class LinkedinLogin extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
