package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

/**
 * The social screen (host "social"): SocialFragment as its first pane.
 */
public class SocialActivity extends FlexibleActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFirstFragment(new SocialFragment());
	}
}
