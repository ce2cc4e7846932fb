package com.talnora.android.followme;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Helpers for running inside a shell (a container app of several shows, SyncEngine.slug
 * non-empty). This build is a single show (slug ""), so the shell's stores are the app's own.
 */
public class ShellUtils {

	public static SharedPreferences getSharedPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	/** The shell-wide store; outside a shell the app itself keeps it. */
	public static SharedPreferences getShellSharedPreferences(Context ctx, String name, int mode) {
		return ctx.getSharedPreferences(name, mode);
	}

	public static File getFilesDir(Context ctx) {
		return ctx.getFilesDir();
	}

	/** The device's language tag, e.g. "en-US". */
	public static String getLocale(Context ctx) {
		return Locale.getDefault().toLanguageTag();
	}

	/** True when the app runs inside a shell and some app (the shell) takes the link. */
	public static boolean canShellHandleUri(Context ctx, Uri uri) {
		return SyncEngine.slug(ctx).length() > 0
				&& new Intent(Intent.ACTION_VIEW, uri).resolveActivity(ctx.getPackageManager()) != null;
	}

	/** Hands the link to the shell as a VIEW intent. */
	public static void launchUri(Context ctx, Uri uri) {
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	/**
	 * Uploads the usage log (UserDatabase actionLog) to <server>/<abbr>/stats in the background
	 * and removes the rows the server accepted. The caller and the last argument are not needed.
	 */
	public static void syncStats(Context ctx, Object caller, Object unused) {
		final Context app = ctx.getApplicationContext();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					JSONArray rows = new JSONArray();
					long maxRowid = -1;
					Cursor c = UserDatabase.getDatabase(app).rawQuery(
							"SELECT rowid, action, detail, subDetail, date FROM actionLog ORDER BY rowid", null);
					while (c.moveToNext()) {
						maxRowid = c.getLong(0);
						rows.put(new JSONObject().put("action", c.getString(1)).put("detail", c.getString(2))
								.put("subDetail", c.getString(3)).put("date", c.getLong(4)));
					}
					c.close();
					if (maxRowid < 0) {
						return null;
					}
					SyncEngine.httpPost(SyncEngine.showUrl(app) + "/stats?device_id=" + Uri.encode(SyncEngine.getDeviceId(app)),
							rows.toString().getBytes("UTF-8"), "application/json");
					UserDatabase.getDatabase(app).execSQL("DELETE FROM actionLog WHERE rowid <= ?", new Object[] { maxRowid });
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
}
