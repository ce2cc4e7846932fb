/*
 * Builds an Intent that starts the TreasureHunt activity and copies each given parameter into it
 * as a string extra under its own key.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class TreasureHunt extends Activity {

	public static Intent handleTreasureHuntAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, TreasureHunt.class);
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			i.putExtra(parameter.getKey(), parameter.getValue());
		}
		return i;
	}
}
