/*
 * Gives access to one show's configuration, its downloaded content and its server. Settings come
 * from string resources, and a "Prefs" serverUrl overrides both server URLs. show.json and
 * theme.json live in the files directory and are read from disk on every call, so each accessor
 * sees the latest sync. sync fetches show, theme and data, writes theme resources and the JSON
 * files through temporary files, and then replaces the matching tables in the show database, with
 * the rest going to the user database. Every server call goes through request, which throws on any
 * non-2xx status, and the background uploads catch and print their failures.
 */
package com.talnora.android.followme;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ila2015.R;

/**
 * The show's settings, its synced data (show.json, theme.json, theme resources and the
 * FMDatabase, see sync) and the calls to the show's server.
 */
public class SyncEngine {
	/**
	 * Matches %%Word%% and captures the shortest run of non-% characters between the double
	 * percent signs; localize replaces each match.
	 */
	private static final Pattern CAPTION_REFERENCE = Pattern.compile("%%([^%]+?)%%");

	public static interface Delegate {
		void syncDone();
	}

	public static interface UnlockDelegate {
		void unlockFinished(Context ctx, Boolean unlocked, String[] featureName);
	}

	// ---- settings (res/values/settings.xml, "Prefs" serverUrl overrides the servers) ----

	public static String abbreviation(Context ctx) {
		return ctx.getString(R.string.show_abbreviation);
	}

	public static String urlscheme(Context ctx) {
		return ctx.getString(R.string.url_scheme);
	}

	/** The show's slug inside a shell; "" when the app stands alone. */
	public static String slug(Context ctx) {
		String slug = ctx.getString(R.string.show_slug);
		return slug == null ? "" : slug;
	}

	public static String getServerUrl(Context ctx) {
		return server(ctx, R.string.server_url);
	}

	public static String getServerAPIUrl(Context ctx) {
		return server(ctx, R.string.server_api_url);
	}

	private static String server(Context ctx, int resId) {
		// Both getServerUrl and getServerAPIUrl pass through here, so one non-empty serverUrl in
		// Prefs replaces both resource URLs.
		String url = ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("serverUrl", "");
		if (url.length() == 0) {
			url = ctx.getString(resId);
		}
		// Only one trailing slash is dropped, so callers can append "/" + path; "host/" becomes
		// "host", but "host//" becomes "host/".
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/** <server>/<abbreviation> */
	static String showUrl(Context ctx) {
		return getServerUrl(ctx) + "/" + abbreviation(ctx);
	}

	public static String getDeviceId(Context ctx) {
		// When the platform gives no ANDROID_ID (null or empty), Installation.id supplies the
		// identifier instead.
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null || id.length() == 0 ? Installation.id(ctx) : id;
	}

	/** The language chosen in the settings (FM_Profile language_code), else the device's. */
	public static String getLocale(Context ctx) {
		String code = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).getString("language_code", "");
		return code.length() > 0 ? code : ShellUtils.getLocale(ctx);
	}

	public static boolean isDevMode(Context ctx) {
		// Either the local Prefs flag or the show record's devMode turns dev mode on, and each
		// call reads show.json from disk again.
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("devMode", false)
				|| getShowRecord(ctx).optBoolean("devMode", false);
	}

	/** A device linked to an exhibitor's staff account. */
	public static boolean isExhibitorDevice(Context ctx) {
		return ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getString("linkedStaffId", "").length() > 0;
	}

	// ---- show record ----

	/** The synced show record (show.json); empty when there is none yet. */
	public static JSONObject getShowRecord(Context ctx) {
		// readJson returns null for a missing or unparsable file, so a damaged show.json reads as
		// an empty record instead of throwing.
		JSONObject show = readJson(new File(ctx.getFilesDir(), "show.json"));
		return show == null ? new JSONObject() : show;
	}

	public static String getShowName(Context ctx) {
		return getShowRecord(ctx).optString("name", "");
	}

	public static String localizeString(Context ctx, String key) {
		return localizeString(ctx, key, null, null);
	}

	public static String localizeString(Context ctx, String key, String defaultValue) {
		return localizeString(ctx, key, defaultValue, null);
	}

	/**
	 * captions[captionContext][key], else captions[key], else the default (or the key); then each
	 * %%Word%% in it becomes localizeString(ctx, Word).
	 */
	public static String localizeString(Context ctx, String key, String defaultValue, String captionContext) {
		return localize(getShowRecord(ctx).optJSONObject("captions"), key, defaultValue, captionContext, 0);
	}

	private static String localize(JSONObject captions, String key, String defaultValue, String captionContext, int depth) {
		// A null key returns the default at once, and that default may itself be null.
		if (key == null) {
			return defaultValue;
		}
		String text = null;
		if (captions != null) {
			// A caption in the given context wins over a top-level one. A top-level value that is
			// itself an object is a context table, not a caption, so it is skipped.
			JSONObject context = captionContext == null ? null : captions.optJSONObject(captionContext);
			if (context != null && context.has(key) && !context.isNull(key)) {
				text = context.optString(key);
			} else if (captions.has(key) && !captions.isNull(key) && !(captions.opt(key) instanceof JSONObject)) {
				text = captions.optString(key);
			}
		}
		if (text == null) {
			// Example: the key "Save" with no caption and no default comes back as "Save".
			text = defaultValue != null ? defaultValue : key;
		}
		// Nested references stop after five levels, so a caption that refers to itself (A
		// containing %%A%%) is returned partly unexpanded instead of recursing forever.
		if (depth >= 5) {
			return text;
		}
		Matcher m = CAPTION_REFERENCE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// References resolve with no default and no context, so an unknown %%Word%% becomes
			// Word. quoteReplacement keeps any $ or \ in a caption literal. Example: "Hello
			// %%Name%%" with captions {Name:"guest"} gives "Hello guest".
			m.appendReplacement(sb, Matcher.quoteReplacement(localize(captions, m.group(1), null, null, depth + 1)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** features[name] as a boolean (true/false, "true"/"1", numbers), else the default. */
	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		JSONObject features = getShowRecord(ctx).optJSONObject("features");
		Object value = features == null ? null : features.opt(name);
		// Example: 1 or 0.5 enables and 0 disables; "TRUE" and "1" enable while "yes" disables.
		// Any other type, or no entry, falls back to the default.
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		} else if (value instanceof String) {
			return "true".equalsIgnoreCase((String) value) || "1".equals(value);
		}
		return defaultValue;
	}

	/**
	 * Locked when the show record's "locked_features" lists it (without that list: the default),
	 * unless the unlock server has confirmed an unlock code for it (see handleUnlock).
	 */
	public static boolean isFeatureLocked(Context ctx, String name, boolean defaultValue) {
		// Once an unlock is confirmed it is kept in Prefs as unlocked_<name>, and it overrides
		// every later show record.
		if (ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("unlocked_" + name, false)) {
			return false;
		}
		JSONArray locked = getShowRecord(ctx).optJSONArray("locked_features");
		// Without a locked_features list the default applies; with one, only the names listed in
		// it are locked.
		if (locked == null) {
			return defaultValue;
		}
		for (int i = 0; i < locked.length(); i++) {
			if (name.equals(locked.optString(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks for an unlock code (unlock_dialog) and checks it with <show>/unlock; only an answer
	 * {"unlocked":true} unlocks the feature. The delegate hears the result on the UI thread.
	 */
	public static void handleUnlock(final Context ctx, final String feature, final UnlockDelegate delegate) {
		// The dialog layout must provide the text1, username and unlock_code views, because each
		// is cast and used without a null check.
		View view = LayoutInflater.from(ctx).inflate(R.layout.unlock_dialog, null);
		((TextView) view.findViewById(android.R.id.text1)).setText(
				localizeString(ctx, "unlockFeaturePrompt", "Enter your unlock code to use this feature."));
		final EditText username = (EditText) view.findViewById(R.id.username);
		username.setHint(localizeString(ctx, "Username"));
		final EditText code = (EditText) view.findViewById(R.id.unlock_code);
		code.setHint(localizeString(ctx, "Unlock Code"));
		new AlertDialog.Builder(ctx)
				.setTitle(localizeString(ctx, "Unlock"))
				.setView(view)
				.setNegativeButton(localizeString(ctx, "Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel reports false without contacting the server.
						delegate.unlockFinished(ctx, false, new String[] { feature });
					}
				})
				.setPositiveButton(localizeString(ctx, "Unlock"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The username is added only when something was typed, and every value is
						// URI-encoded before it goes into the query.
						String url = showUrl(ctx) + "/unlock?feature=" + Uri.encode(feature) + "&code=" + Uri.encode(code.getText().toString());
						if (username.getText().length() > 0) {
							url += "&username=" + Uri.encode(username.getText().toString());
						}
						// The code is checked off the UI thread, so the dialog closes at once and
						// the delegate hears the answer later.
						new UnlockTask(ctx, feature, delegate).execute(url);
					}
				})
				.create().show();
	}

	private static class UnlockTask extends AsyncTask<String, Void, Boolean> {
		private final Context ctx;
		private final String feature;
		private final UnlockDelegate delegate;

		UnlockTask(Context ctx, String feature, UnlockDelegate delegate) {
			this.ctx = ctx;
			this.feature = feature;
			this.delegate = delegate;
		}

		@Override
		protected Boolean doInBackground(String... url) {
			try {
				// Any network, HTTP status or parse error counts as not unlocked; only a JSON body
				// with unlocked true succeeds.
				return new JSONObject(httpGet(url[0])).optBoolean("unlocked", false);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean unlocked) {
			// unlocked is never null here, because doInBackground returns false on every failure.
			if (unlocked) {
				// commit writes synchronously, so isFeatureLocked already sees the unlock when the
				// delegate is called just below.
				ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).edit().putBoolean("unlocked_" + feature, true).commit();
			} else {
				Toast.makeText(ctx, localizeString(ctx, "unlockFailed", "The code could not be verified."), Toast.LENGTH_LONG).show();
			}
			delegate.unlockFinished(ctx, unlocked, new String[] { feature });
		}
	}

	// ---- theme (theme.json and <filesDir>/theme/) ----

	static JSONObject getThemeJson(Context ctx) {
		return readJson(new File(ctx.getFilesDir(), "theme.json"));
	}

	public static boolean hasValidThemeJson(Context ctx) {
		return getThemeJson(ctx) != null;
	}

	/** JSON text {header, footer, css, templates (of the caption context), resources}. */
	public static String getThemeData(Context ctx, String captionContext) {
		JSONObject theme = getThemeJson(ctx);
		if (theme == null) {
			// Without a theme the caller still gets valid JSON text, an empty object.
			return "{}";
		}
		try {
			JSONObject data = new JSONObject();
			data.put("header", theme.optString("header"));
			data.put("footer", theme.optString("footer"));
			data.put("css", theme.optString("css"));
			JSONObject templates = theme.optJSONObject("templates");
			JSONObject contextTemplates = templates == null ? null : templates.optJSONObject(captionContext);
			// Only the templates of the given caption context are passed on; a missing context
			// gives an empty object, so the reader needs no null checks.
			data.put("templates", contextTemplates == null ? new JSONObject() : contextTemplates);
			JSONObject resources = theme.optJSONObject("resources");
			data.put("resources", resources == null ? new JSONObject() : resources);
			return data.toString();
		} catch (JSONException e) {
			// These puts use fixed keys and no number values, so a JSONException is not expected
			// here and is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	private static File getThemeResourceFile(Context ctx, String name) {
		JSONObject theme = getThemeJson(ctx);
		JSONObject resources = theme == null ? null : theme.optJSONObject("resources");
		String file = resources == null ? "" : resources.optString(name, "");
		if (file.length() == 0) {
			return null;
		}
		// Resource values are file names relative to the theme directory that syncNow fills; a
		// name that is listed but has no file gives null.
		File f = new File(new File(ctx.getFilesDir(), "theme"), file);
		return f.exists() ? f : null;
	}

	/** "file://" URL of the theme resource, or null. */
	public static String getThemeResourceUrl(Context ctx, String name) {
		File f = getThemeResourceFile(ctx, name);
		return f == null ? null : "file://" + f.getAbsolutePath();
	}

	/** The resource's path without the leading "/" (callers put "file:///" before it), or null. */
	public static String getThemeResourceUrlLegacy(Context ctx, String name) {
		File f = getThemeResourceFile(ctx, name);
		// Example: /data/x/files/theme/a.png becomes data/x/files/theme/a.png.
		return f == null ? null : f.getAbsolutePath().substring(1);
	}

	public static Map<String, ThemeVariable> getThemeVariables(Context ctx) {
		Map<String, ThemeVariable> result = new HashMap<String, ThemeVariable>();
		JSONObject theme = getThemeJson(ctx);
		JSONObject variables = theme == null ? null : theme.optJSONObject("variables");
		if (variables != null) {
			Iterator<String> keys = variables.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Each value is read with optString, so numbers and nested objects reach
				// ThemeVariable as their text.
				result.put(key, new ThemeVariable(variables.optString(key)));
			}
		}
		return result;
	}

	/** theme.json "menu-metrics"[name], always with "row", "table" and "item-container"."padding". */
	public static JSONObject getMenuMetrics(Context ctx, String name) {
		try {
			JSONObject theme = getThemeJson(ctx);
			JSONObject all = theme == null ? null : theme.optJSONObject("menu-metrics");
			JSONObject metrics = all == null ? null : all.optJSONObject(name);
			metrics = metrics == null ? new JSONObject() : new JSONObject(metrics.toString());
			for (String key : new String[] { "row", "table", "item-container" }) {
				// A key that is present but is not an object, such as a string, is also replaced
				// by an empty object.
				if (metrics.optJSONObject(key) == null) {
					metrics.put(key, new JSONObject());
				}
			}
			JSONObject container = metrics.getJSONObject("item-container");
			if (container.optJSONObject("padding") == null) {
				container.put("padding", new JSONObject());
			}
			return metrics;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	// ---- sync ----

	/**
	 * Downloads the show (show.json, theme.json, theme resources, data.json) in the background
	 * and loads it; then, when it loaded, starts monitoring the show's beacons (if enabled), and calls
	 * delegate.syncDone() on the UI thread, also when it failed (callers check
	 * FMDatabase.isValidDatabase). Without force, a show already loaded is kept.
	 */
	public static void sync(Context ctx, final Delegate delegate, boolean force) {
		final Context app = ctx.getApplicationContext();
		// With a valid database and a readable theme.json nothing is downloaded, but syncDone is
		// still posted to the main thread, so callers always get the callback later.
		if (!force && FMDatabase.isValidDatabase(app) && hasValidThemeJson(app)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (delegate != null) {
						delegate.syncDone();
					}
				}
			});
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The task holds only the application context, so no activity is kept alive while
				// the download runs.
				return syncNow(app);
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				if (ok) {
					FMApplication.startMonitoringBeaconsIfEnabled(app);
				}
				if (delegate != null) {
					delegate.syncDone();
				}
			}
		}.execute();
	}

	/** The work of a sync, on the calling thread; true on success. */
	static boolean syncNow(Context ctx) {
		try {
			String base = showUrl(ctx) + "/data/";
			String show = httpGet(base + "show.json");
			// The text is parsed only to check it, so a malformed show.json aborts the sync before
			// anything is written.
			new JSONObject(show);
			String themeText = httpGet(base + "theme.json");
			JSONObject theme = new JSONObject(themeText);
			// All three documents are fetched and parsed before any file or table changes, so a
			// failed download leaves the previous show in place.
			JSONObject data = new JSONObject(httpGet(base + "data.json"));

			File themeDir = new File(ctx.getFilesDir(), "theme");
			themeDir.mkdirs();
			JSONObject resources = theme.optJSONObject("resources");
			if (resources != null) {
				Iterator<String> keys = resources.keys();
				while (keys.hasNext()) {
					String file = resources.getString(keys.next());
					// Theme resources are written before theme.json, so each file it names is
					// already on disk when it appears. The encoding keeps "/" so resources can sit
					// in subfolders.
					writeFile(new File(themeDir, file), httpGetBytes(base + "theme/" + Uri.encode(file, "/")));
				}
			}
			writeFile(new File(ctx.getFilesDir(), "theme.json"), themeText.getBytes("UTF-8"));
			writeFile(new File(ctx.getFilesDir(), "show.json"), show.getBytes("UTF-8"));

			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			db.beginTransaction();
			try {
				// The table reload and the new syncDate row commit together, so readers of the
				// show database see either the old show or the new one.
				Set<String> loaded = loadTables(db, data);
				db.delete("syncInfo", "key = ?", new String[] { "syncDate" });
				ContentValues syncDate = new ContentValues();
				syncDate.put("key", "syncDate");
				// The time is stored as whole seconds in text; for example, 5000 ms becomes "5".
				syncDate.put("value", Long.toString(System.currentTimeMillis() / 1000));
				db.insertOrThrow("syncInfo", null, syncDate);

				// tables the show database lacks but the user database has (e.g. userAssets)
				for (String table : loaded) {
					// Dropping the tables already loaded means a table name found in both
					// databases is filled only in the show database.
					data.remove(table);
				}
				SQLiteDatabase userDb = UserDatabase.getDatabase(ctx);
				userDb.beginTransaction();
				try {
					// The user database commits before the show database. An exception here rolls
					// back both, because the show transaction is then never marked successful.
					loadTables(userDb, data);
					userDb.setTransactionSuccessful();
				} finally {
					userDb.endTransaction();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * For each {table: [row objects]} whose table exists in db: empties the table and inserts the
	 * rows (the keys that are columns of the table, or rowid). Returns the tables loaded.
	 */
	static Set<String> loadTables(SQLiteDatabase db, JSONObject data) throws JSONException {
		Set<String> loaded = new HashSet<String>();
		Iterator<String> tables = data.keys();
		while (tables.hasNext()) {
			String table = tables.next();
			// Tables that this database lacks are skipped and stay in data for the next database.
			if (!FMDatabase.hasResults(db, "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { table })) {
				continue;
			}
			Set<String> columns = new HashSet<String>();
			// rowid is always accepted, so rows can keep the server's row ids. Names are
			// lowercased because SQLite column names ignore case.
			columns.add("rowid");
			Cursor c = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
			while (c.moveToNext()) {
				columns.add(c.getString(c.getColumnIndex("name")).toLowerCase(Locale.US));
			}
			c.close();

			// The table is emptied even when the JSON array is empty or missing, so an empty list
			// clears the table and still counts as loaded.
			db.delete("\"" + table + "\"", null, null);
			JSONArray rows = data.optJSONArray(table);
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				ContentValues values = new ContentValues();
				Iterator<String> keys = row.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					if (!columns.contains(key.toLowerCase(Locale.US))) {
						continue;
					}
					Object value = row.get(key);
					// JSON values map to SQLite values: null to NULL, booleans to 1 or 0, integers
					// to long, other numbers to double, and strings, objects and arrays to their
					// text.
					if (value == JSONObject.NULL) {
						values.putNull(key);
					} else if (value instanceof Boolean) {
						values.put(key, (Boolean) value ? 1 : 0);
					} else if (value instanceof Integer || value instanceof Long) {
						values.put(key, ((Number) value).longValue());
					} else if (value instanceof Number) {
						values.put(key, ((Number) value).doubleValue());
					} else {
						values.put(key, value.toString());
					}
				}
				// A row with no matching keys is skipped rather than inserted as an empty row.
				if (values.size() > 0) {
					db.insertOrThrow("\"" + table + "\"", null, values);
				}
			}
			loaded.add(table);
		}
		return loaded;
	}

	/**
	 * Fetches the user's friends (<show>/friends.json?device_id=..: [row objects with the columns
	 * of the friends table]) into the friends table, in the background.
	 */
	public static void updateFriendsSync(Context ctx, Object unused) {
		final Context app = ctx.getApplicationContext();
		runInBackground(new Runnable() {
			public void run() {
				try {
					// The server's array replaces every row of the friends table. If the user
					// database has no friends table, loadTables skips it and nothing is stored.
					JSONArray rows = new JSONArray(httpGet(showUrl(app) + "/friends.json?device_id=" + Uri.encode(getDeviceId(app))));
					SQLiteDatabase db = UserDatabase.getDatabase(app);
					db.beginTransaction();
					try {
						loadTables(db, new JSONObject().put("friends", rows));
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** The staff of an exhibitor with their meeting and busy slots (<show>/meetings/<id>.json). */
	public static JSONArray getMeetingJSON(Context ctx, String exhibitorServerId) throws IOException, JSONException {
		// This runs on the calling thread and throws on network or parse failure, so callers must
		// stay off the UI thread and handle both exceptions.
		return new JSONArray(httpGet(showUrl(ctx) + "/meetings/" + Uri.encode(exhibitorServerId) + ".json"));
	}

	// ---- profile upload ----

	/**
	 * Posts the profile (FM_Profile's text and yes/no entries, device_id, locale) to
	 * <show>/profile in the background; clears profile_dirty when the server took it.
	 */
	public static void sendUserInformation(Context ctx) {
		final Context app = ctx.getApplicationContext();
		runInBackground(new Runnable() {
			public void run() {
				try {
					SharedPreferences prefs = ShellUtils.getSharedPreferences(app, "FM_Profile", Context.MODE_PRIVATE);
					JSONObject profile = new JSONObject();
					for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
						// Only string and boolean entries are sent; numbers, string sets and other
						// types are left out.
						if (entry.getValue() instanceof String || entry.getValue() instanceof Boolean) {
							profile.put(entry.getKey(), entry.getValue());
						}
					}
					String deviceId = getDeviceId(app);
					// device_id and locale are put after the stored entries, so they replace any
					// stored keys of the same names.
					profile.put("device_id", deviceId);
					profile.put("locale", getLocale(app));
					String answer = httpPost(showUrl(app) + "/profile?device_id=" + Uri.encode(deviceId),
							profile.toString().getBytes("UTF-8"), "application/json");
					// A missing error field counts as failure, so profile_dirty is cleared only
					// when the server answers error:false.
					if (!new JSONObject(answer).optBoolean("error", true)) {
						prefs.edit().putBoolean("profile_dirty", false).commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** sendUserInformation; the second argument is not needed. */
	public static void backgroundUpdateUserInformation(Context ctx, Object unused) {
		sendUserInformation(ctx);
	}

	/** Posts the picture's bytes to <show>/profile/picture in the background. */
	public static void uploadProfilePicture(Context ctx, final Uri picture) {
		final Context app = ctx.getApplicationContext();
		runInBackground(new Runnable() {
			public void run() {
				try {
					// A URI with no scheme is read as a plain file path; any URI with a scheme is
					// opened through the content resolver.
					InputStream in = picture.getScheme() == null
							? new java.io.FileInputStream(picture.getPath())
							: app.getContentResolver().openInputStream(picture);
					byte[] bytes = readAll(in);
					// The content type is always image/jpeg, whatever the bytes hold.
					httpPost(showUrl(app) + "/profile/picture?device_id=" + Uri.encode(getDeviceId(app)), bytes, "image/jpeg");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Deletes the stored profile picture when it is a file of this app (not a gallery photo). */
	public static void deleteProfilePicture(Context ctx) {
		String stored = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE).getString("FM_Profile_Picture", null);
		if (stored == null) {
			return;
		}
		Uri uri = Uri.parse(stored);
		// Only file URIs or bare paths are candidates for deletion; a content URI is left alone.
		if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
			return;
		}
		File file = new File(uri.getPath());
		// The parent of filesDir is the app's data directory, so any file under it, or under the
		// parent of the external files directory, counts as the app's own. The trailing slash
		// stops a sibling directory with a longer name from matching.
		String appDir = ctx.getFilesDir().getParentFile().getAbsolutePath() + "/";
		File external = ctx.getExternalFilesDir(null);
		String externalDir = external == null ? null : external.getParentFile().getAbsolutePath() + "/";
		String path = file.getAbsolutePath();
		if (path.startsWith(appDir) || (externalDir != null && path.startsWith(externalDir))) {
			file.delete();
		}
	}

	// ---- helpers ----

	private static void runInBackground(final Runnable work) {
		// Each call starts its own AsyncTask, and work must catch its own exceptions, as every
		// caller here does.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				work.run();
				return null;
			}
		}.execute();
	}

	private static JSONObject readJson(File file) {
		if (!file.exists()) {
			return null;
		}
		try {
			// Any read or parse error gives null, the same as a missing file.
			return new JSONObject(new String(readAll(new java.io.FileInputStream(file)), "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	/** Writes through a temporary file, so readers never see half a file. */
	private static void writeFile(File file, byte[] bytes) throws IOException {
		// Missing parent directories are created, as needed for theme resources in subfolders.
		file.getParentFile().mkdirs();
		File tmp = new File(file.getPath() + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		out.write(bytes);
		out.close();
		// renameTo returns false instead of throwing, so the failure becomes an IOException that
		// aborts syncNow.
		if (!tmp.renameTo(file)) {
			throw new IOException("cannot write " + file);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// The loop stops at end of stream (-1), and the finally block closes the stream
			// whether reading succeeds or fails.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static String httpGet(String url) throws IOException {
		// The body is always decoded as UTF-8, whatever charset the server declares.
		return new String(httpGetBytes(url), "UTF-8");
	}

	static byte[] httpGetBytes(String url) throws IOException {
		return request(url, null, null);
	}

	static String httpPost(String url, byte[] body, String contentType) throws IOException {
		return new String(request(url, body, contentType), "UTF-8");
	}

	/** GET (body null) or POST; fails on any answer but 2xx. */
	private static byte[] request(String url, byte[] body, String contentType) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The connection waits up to 10 seconds to connect and up to 60 seconds for each read
			// of the response.
			c.setConnectTimeout(10000);
			c.setReadTimeout(60000);
			if (body != null) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				// Fixed-length mode sends a Content-Length header and streams the body instead of
				// buffering it.
				c.setFixedLengthStreamingMode(body.length);
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			int status = c.getResponseCode();
			// Any status outside 200 to 299 throws, so callers handle server errors the same way
			// as network failures.
			if (status < 200 || status > 299) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			return readAll(c.getInputStream());
		} finally {
			// disconnect runs in finally, so the connection is released even when reading fails.
			c.disconnect();
		}
	}
}
