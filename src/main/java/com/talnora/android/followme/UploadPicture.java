/*
 * Uploads one picture chosen by the caller's intent. onCreate reads the image Uri and caption, may
 * show a progress dialog, and starts UploadTask. The task reads the whole image into memory off
 * the UI thread, POSTs it as the request body and reports whether the server answered 200.
 * onPostExecute then dismisses any dialog, sets the activity result and finishes. The dialog field
 * is the only state the activity and the task share.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts the picture of extra EXTRA_STREAM, with the optional extra "caption", to the show
 * server's gallery and finishes with RESULT_OK when the server accepts it (HTTP 200), else with
 * RESULT_CANCELED. With extra "silent" it shows nothing of its own: the caller reports the result.
 */
public class UploadPicture extends Activity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Silent callers get a translucent window with no title; setTheme has to run before
		// super.onCreate for the theme to apply to this window.
		boolean silent = getIntent().getBooleanExtra("silent", false);
		if (silent) {
			setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		}
		super.onCreate(savedInstanceState);

		if (!silent) {
			progressDialog = ProgressDialog.show(this, null, SyncEngine.localizeString(this, "Uploading"), true);
		}
		Uri imageUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
		String caption = getIntent().getStringExtra("caption");
		// An absent caption becomes empty, since URLEncoder.encode fails on null.
		new UploadTask(imageUri, caption != null ? caption : "").execute();
	}

	public static void showPictureTooLargeToast(Context ctx) {
		Toast.makeText(ctx, SyncEngine.localizeString(ctx, "This picture is too large to upload."), Toast.LENGTH_LONG).show();
	}

	private class UploadTask extends AsyncTask<Void, Void, Boolean> {
		Uri imageUri;
		String caption;

		UploadTask(Uri imageUri, String caption) {
			this.imageUri = imageUri;
			this.caption = caption;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				InputStream in = getContentResolver().openInputStream(imageUri);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				in.close();

				// For caption "Hall 1" the query becomes caption=Hall+1.
				URL url = new URL(SyncEngine.getServerUrl(UploadPicture.this) + "/" + SyncEngine.abbreviation(UploadPicture.this)
						+ "/pictures/upload?caption=" + URLEncoder.encode(caption, "UTF-8"));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(60000);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "image/jpeg");
				// Sends a Content-Length of exactly the bytes read above, instead of chunking the
				// body or buffering it again.
				conn.setFixedLengthStreamingMode(bytes.size());
				OutputStream out = conn.getOutputStream();
				bytes.writeTo(out);
				out.close();
				boolean ok = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
				conn.disconnect();
				return ok;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure, from opening the Uri to reading the response, ends here, so the
			// activity finishes with RESULT_CANCELED.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean uploaded) {
			// progressDialog is null in silent mode.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			setResult(uploaded ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	}
}
