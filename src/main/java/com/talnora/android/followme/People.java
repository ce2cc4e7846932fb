/*
 * Builds a bare Intent that starts this activity, which adds no members of its own.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class People extends Activity {

	public static Intent handlePeopleAction(Context ctx) {
		return new Intent(ctx, People.class);
	}
}
