/*
 * Opens this activity in one of two ways: from an action's parameters as an unstarted intent, or
 * directly with a handout URL.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class ExhibitorDetail extends Activity {

	public static Intent handleExhibitorAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, ExhibitorDetail.class);
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			i.putExtra(parameter.getKey(), parameter.getValue());
		}
		return i;
	}

	/**
	 * Unlike handleExhibitorAction, this starts the activity at once and passes the URL in the
	 * extra "url".
	 */
	public static void handleHandoutAction(Context ctx, String url) {
		Intent i = new Intent(ctx, ExhibitorDetail.class);
		i.putExtra("url", url);
		ctx.startActivity(i);
	}
}
