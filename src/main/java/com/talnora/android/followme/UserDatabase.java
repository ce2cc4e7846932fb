/*
 * Keeps one shared handle to the user's database and offers small writes and lookups on it. Every
 * method reaches the database through getDatabase, so the first call of any of them opens it. Log
 * rows and visits are stamped with now(), in seconds since the epoch.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.talnora.android.followme.ila2015.R;

/**
 * The user's own data (userdatabase.db), created from res/raw/userdatabase.sql: bookmarks,
 * visits, friends, messages, usage log, link log, flagged photos.
 */
public class UserDatabase {
	private static SQLiteDatabase database;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		// FMDatabase.open receives the handle held so far, and its result replaces it;
		// synchronized keeps two threads from doing that exchange at once.
		database = FMDatabase.open(ctx, database, "userdatabase.db", R.raw.userdatabase);
		return database;
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return FMDatabase.hasResults(getDatabase(ctx), sql, args);
	}

	public static void logAction(Context ctx, String action) {
		logAction(ctx, action, null, null);
	}

	public static void logAction(Context ctx, String action, String detail) {
		logAction(ctx, action, detail, null);
	}

	public static void logAction(Context ctx, String action, String detail, String subDetail) {
		getDatabase(ctx).execSQL("INSERT INTO actionLog (action, detail, subDetail, date) VALUES (?, ?, ?, ?)",
				new Object[] { action, detail, subDetail, now() });
	}

	/**
	 * Records a <scheme>://logUrl?url=<link> link and returns the link to open next (null when
	 * it carries none).
	 */
	public static Uri logUrl(Context ctx, Uri uri, String secondaryId) {
		String url = uri.getQueryParameter("url");
		// The row is written even when the link has no url parameter, with url null.
		getDatabase(ctx).execSQL("INSERT INTO urlLog (url, secondaryId, date) VALUES (?, ?, ?)",
				new Object[] { url, secondaryId, now() });
		return url == null ? null : Uri.parse(url);
	}

	/** Marks the exhibitor visited (once). */
	public static void visitExhibitor(Context ctx, String exhibitorServerId) {
		// A visit counts only if isDeleted is 0 or NULL, so an exhibitor whose visit was marked
		// deleted gets a fresh row.
		if (!queryHasResults(ctx, "SELECT 1 FROM userExhibitorVisits WHERE exhibitorServerId = ? AND (isDeleted = 0 OR isDeleted IS NULL)",
				new String[] { exhibitorServerId })) {
			getDatabase(ctx).execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, date, isDeleted) VALUES (?, ?, 0)",
					new Object[] { exhibitorServerId, now() });
		}
	}

	public static boolean isPhotoFlagged(Context ctx, String fullImageUrl) {
		return queryHasResults(ctx, "SELECT 1 FROM flaggedPhotos WHERE url = ?", new String[] { fullImageUrl });
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
