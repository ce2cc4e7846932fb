package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

/**
 * The leads an exhibitor device captured (link host "leads"); its list is not implemented here.
 * showScannerSettings tells which staff account the scanner is linked to and how
 * many leads it holds.
 */
public class Leads extends Activity {

	public static void showScannerSettings(Context ctx) {
		SharedPreferences prefs = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE);
		String account = prefs.getString("linkExhibitorAccEmail", prefs.getString("linkedStaffId", ""));
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT count(*) FROM capturedLeads", null);
		c.moveToFirst();
		int leads = c.getInt(0);
		c.close();
		new AlertDialog.Builder(ctx)
				.setTitle(SyncEngine.localizeString(ctx, "Lead Scanner Settings"))
				.setMessage(SyncEngine.localizeString(ctx, "Linked account") + ": " + account + "\n"
						+ SyncEngine.localizeString(ctx, "Captured leads") + ": " + leads)
				.setPositiveButton(SyncEngine.localizeString(ctx, "OK"), null)
				.show();
	}
}
