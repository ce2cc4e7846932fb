/*
 * Builds Intents that start this activity: one copies every link parameter as a string extra, the
 * other sets only "map" and "booth".
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class Places extends Activity {

	public static Intent handlePlacesAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, Places.class);
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			i.putExtra(parameter.getKey(), parameter.getValue());
		}
		return i;
	}

	/**
	 * Either argument may be null; the extra is then stored as null.
	 */
	public static Intent handleMapAction(Context ctx, String map, String booth) {
		Intent i = new Intent(ctx, Places.class);
		i.putExtra("map", map);
		i.putExtra("booth", booth);
		return i;
	}
}
