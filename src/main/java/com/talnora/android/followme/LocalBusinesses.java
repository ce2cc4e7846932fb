/*
 * Hosts LocalPlaceCategoriesFragment as the activity's first pane. It also builds the Intent that
 * starts the activity, carrying each link parameter as a string extra.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The local places screen (host "localPlaces"): LocalPlaceCategoriesFragment as its first pane.
 */
public class LocalBusinesses extends FlexibleActionBarActivity {

	/**
	 * An empty map gives an Intent with no extras. HashMap keys are unique, so no extra is written
	 * twice.
	 */
	public static Intent handleLocalPlacesAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, LocalBusinesses.class);
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			i.putExtra(parameter.getKey(), parameter.getValue());
		}
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFirstFragment(new LocalPlaceCategoriesFragment());
	}
}
