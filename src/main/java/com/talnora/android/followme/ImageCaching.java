package com.talnora.android.followme;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Local copies of remote images, in <cacheDir>/images/ named by the SHA-1 of the URL.
 */
public class ImageCaching {

	/** The cached copy's Uri; when there is none: null, or with evenIfMissing the Uri it will have. */
	public static Uri localURLForURL(Context ctx, String url, boolean evenIfMissing) {
		File file = cacheFile(ctx, url);
		return file.exists() || evenIfMissing ? Uri.fromFile(file) : null;
	}

	/** Downloads the URL into the cache in the background; then runs whenCached (may be null) on the UI thread. */
	public static void cacheURL(Context ctx, final String url, final Runnable whenCached) {
		final File file = cacheFile(ctx, url);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					byte[] bytes = SyncEngine.httpGetBytes(url);
					file.getParentFile().mkdirs();
					File tmp = new File(file.getPath() + ".tmp");
					FileOutputStream out = new FileOutputStream(tmp);
					out.write(bytes);
					out.close();
					return tmp.renameTo(file);
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean cached) {
				if (cached && whenCached != null) {
					whenCached.run();
				}
			}
		}.execute();
	}

	private static File cacheFile(Context ctx, String url) {
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"))) {
				name.append(String.format("%02x", b));
			}
			return new File(new File(ctx.getCacheDir(), "images"), name.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
