package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Start of the app. It downloads the show when there is no usable copy yet or when the extra
 * "force_sync" asks for it, then opens the dashboard, which opens the extra "launch_uri" if one
 * was given. When the download fails and there is still no show, it says so instead of opening an
 * empty app. The extras "shellRefresh" and "no_delay" need nothing more here.
 */
public class LaunchScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		content.addView(new ProgressBar(this));
		TextView label = new TextView(this);
		label.setText(SyncEngine.localizeString(this, "Loading"));
		content.addView(label);
		setContentView(content);

		boolean forceSync = getIntent().getBooleanExtra("force_sync", false);
		if (forceSync || !FMDatabase.isValidDatabase(this)) {
			SyncEngine.sync(this, new SyncEngine.Delegate() {
				public void syncDone() {
					syncFinished();
				}
			}, forceSync);
		} else {
			openShow();
		}
	}

	private void syncFinished() {
		if (isFinishing()) {
			return;
		}
		if (FMDatabase.isValidDatabase(this)) {
			openShow();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Download Failed"));
			builder.setMessage(SyncEngine.localizeString(this, "syncFailedNoData", "The show could not be downloaded. Please check your internet connection and try again."));
			builder.setCancelable(false);
			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.show();
		}
	}

	private void openShow() {
		Intent i = new Intent(this, ScreenRendererActivity.class);
		i.putExtra("name", "dashboard");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		String launchUri = getIntent().getStringExtra("launch_uri");
		if (launchUri != null) {
			// the dashboard opens it once it is up, so the link's screens and dialogs have a home
			i.putExtra("alerturl", launchUri);
		}
		startActivity(i);
		finish();
	}
}
