package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The hit list screen (host "hitList"): HitListPlacesFragment.handleHitListAction picks its first
 * pane (the places, or HitListToVisitFragment for "placeId"), or explains that bookmarks are needed.
 */
public class HitListPlaces extends FlexibleActionBarActivity {

	public static Intent handleHitListAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, HitListPlaces.class);
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			i.putExtra(parameter.getKey(), parameter.getValue());
		}
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, String> parameters = new HashMap<String, String>();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				parameters.put(key, extras.getString(key));
			}
		}
		HitListPlacesFragment.handleHitListAction(this, parameters, null);
	}

	/** The pane chosen in onCreate is the first one, so Back from it leaves the screen. */
	@Override
	public void addFragment(Fragment previous, Fragment fragment) {
		if (previous == null) {
			setFirstFragment(fragment);
		} else {
			super.addFragment(previous, fragment);
		}
	}
}
