package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened from a beacon alert's notification (extras "url" = the alert's action URL, "id" =
 * <alert serverId>_<trigger time ms>): FMUriLauncher marks the trigger read and opens the URL.
 */
public class IBeaconLauncher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FMUriLauncher.launchUri(this, Uri.parse(SyncEngine.urlscheme(this) + "://ibeaconAlert?ibeaconalerturl="
				+ getIntent().getStringExtra("url") + "&ibeaconalertid=" + getIntent().getStringExtra("id")));
		finish();
	}
}
