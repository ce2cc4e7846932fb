package com.talnora.android.followme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

/**
 * Shows the screen named by the extra "name" (the dashboard when there is none). The extra
 * "alerturl" is opened once the screen is up. A result of request 1 that carries an extra "uri"
 * (a treasure hunt waiting for the profile) opens that link.
 */
public class ScreenRendererActivity extends FlexibleActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String name = getIntent().getStringExtra("name");
		if (name == null) {
			name = "dashboard";
		}
		FMTemplateFragment screen = new FMTemplateFragment();
		Bundle args = new Bundle();
		args.putString("name", name);
		screen.setArguments(args);
		setFirstFragment(screen);

		String alertUrl = getIntent().getStringExtra("alerturl");
		if (savedInstanceState == null && alertUrl != null) {
			FMUriLauncher.launchUri(this, Uri.parse(alertUrl));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && data != null && data.getStringExtra("uri") != null) {
			FMUriLauncher.launchUri(this, Uri.parse(data.getStringExtra("uri")));
		}
	}
}
