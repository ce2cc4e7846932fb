package com.talnora.android.followme;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.ila2015.R;

/**
 * The show's data (fmdatabase.db), created from res/raw/fmdatabase.sql and filled by
 * SyncEngine.sync.
 */
public class FMDatabase {
	private static SQLiteDatabase database;

	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		database = open(ctx, database, "fmdatabase.db", R.raw.fmdatabase);
		return database;
	}

	/** True once a sync has loaded the database (syncInfo holds syncDate). */
	public static boolean isValidDatabase(Context ctx) {
		return queryHasResults(ctx, "SELECT 1 FROM syncInfo WHERE key = ?", new String[] { "syncDate" });
	}

	public static boolean queryHasResults(Context ctx, String sql, String[] args) {
		return hasResults(getDatabase(ctx), sql, args);
	}

	/** The show's time zone (show record "timezone"), else the device's. */
	public static TimeZone getTimeZone(Context ctx) {
		String id = SyncEngine.getShowRecord(ctx).optString("timezone", "");
		return id.length() > 0 ? TimeZone.getTimeZone(id) : TimeZone.getDefault();
	}

	static boolean hasResults(SQLiteDatabase db, String sql, String[] args) {
		Cursor c = db.rawQuery(sql, args);
		boolean result = c.moveToFirst();
		c.close();
		return result;
	}

	/**
	 * Returns the cached database while it is open and at this context's path; otherwise opens
	 * the file, running the schema script when the file is new (user_version 0).
	 */
	static SQLiteDatabase open(Context ctx, SQLiteDatabase cached, String name, int schemaId) {
		File file = ctx.getDatabasePath(name);
		if (cached != null && cached.isOpen() && file.getPath().equals(cached.getPath())) {
			return cached;
		}
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		if (db.getVersion() == 0) {
			db.beginTransaction();
			try {
				for (String statement : readRaw(ctx, schemaId).split(";")) {
					if (statement.trim().length() > 0) {
						db.execSQL(statement);
					}
				}
				db.setVersion(1);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		return db;
	}

	private static String readRaw(Context ctx, int id) {
		try {
			InputStream in = ctx.getResources().openRawResource(id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
