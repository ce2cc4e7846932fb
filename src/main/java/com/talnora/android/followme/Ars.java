/*
 * Starts this otherwise empty activity from any context with one static call.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Ars extends Activity {

	public static void handleArsAction(Context ctx) {
		ctx.startActivity(new Intent(ctx, Ars.class));
	}
}
