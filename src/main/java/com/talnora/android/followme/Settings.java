package com.talnora.android.followme;

import android.os.Bundle;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

/**
 * The settings screen (link host "settings"): SettingsListFragment as the first pane.
 */
public class Settings extends FlexibleActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFirstFragment(new SettingsListFragment());
	}
}
