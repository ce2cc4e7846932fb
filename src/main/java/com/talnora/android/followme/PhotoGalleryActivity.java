/*
 * Hosts PhotosGridViewFragment as the first pane of a flexible-action-bar activity. It also offers
 * a link handler that starts that activity directly.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

import java.util.HashMap;

/**
 * The photo gallery screen (link host "photos"): shows PhotosGridViewFragment.
 */
public class PhotoGalleryActivity extends FlexibleActionBarActivity {

	/**
	 * Starts the activity at once instead of returning an Intent; no link parameter is passed on.
	 */
	public static void handlePhotosAction(Context ctx, HashMap<String, String> parameters) {
		ctx.startActivity(new Intent(ctx, PhotoGalleryActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFirstFragment(new PhotosGridViewFragment());
	}
}
