package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;

public class CaptureLeads extends Activity {

	/** Records a scanned lead (badge data) in the user database. */
	public static void captureLead(String lead, Context ctx) {
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO capturedLeads (lead, date) VALUES (?, ?)",
				new Object[] { lead, System.currentTimeMillis() / 1000 });
	}
}
