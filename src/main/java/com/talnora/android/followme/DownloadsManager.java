/*
 * Hands a file to the system download service and stores a row describing it in the user database.
 * It then waits for the completion broadcast to mark that row done. The file goes to the app's
 * external downloads folder under the server id joined to the URL's last path segment.
 */
package com.talnora.android.followme;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class DownloadsManager {

	/**
	 * Queues the file with Android's DownloadManager and records it in userDownloads (id = the
	 * item's rowId); the row is marked completed when the download succeeds.
	 */
	public static void addDownload(Context ctx, String category, String serverId, Object unused, String rowId, String name, String url) {
		final Context app = ctx.getApplicationContext();
		Uri uri = Uri.parse(url);
		// Example: serverId 42 and a URL ending in /files/guide.pdf give the file name
		// 42-guide.pdf.
		final File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), serverId + "-" + uri.getLastPathSegment());
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(name);
		request.setDescription(category);
		request.setDestinationUri(Uri.fromFile(file));
		final DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		final long downloadId = manager.enqueue(request);
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userDownloads (id, url, localPath, name, category, serverId, completed) VALUES (?, ?, ?, ?, ?, ?, 0)",
				new String[] { rowId, url, file.getAbsolutePath(), name, category, serverId });

		// One receiver is registered per download. It ignores completions for other ids and
		// unregisters itself on the first matching broadcast, whatever the download's outcome.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId) {
					return;
				}
				app.unregisterReceiver(this);
				Cursor c = manager.query(new DownloadManager.Query().setFilterById(downloadId));
				// The row is marked completed only when the service reports the successful status.
				// Any other status leaves completed at 0.
				if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
					UserDatabase.getDatabase(app).execSQL("UPDATE userDownloads SET completed = 1 WHERE localPath = ?", new String[] { file.getAbsolutePath() });
				}
				c.close();
			}
		}, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
}
