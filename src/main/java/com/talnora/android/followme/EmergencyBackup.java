/*
 * Copies the user database file byte for byte into the app's external files folder. It then opens
 * a share chooser with the copy attached and a subject that names the show's abbreviation.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmergencyBackup {

	/** Copies the user database where a mail app can read it and offers to e-mail it. */
	public static void createEmergencyBackup(Context ctx) {
		File backup = new File(ctx.getExternalFilesDir(null), "userdatabase-backup.db");
		try {
			InputStream in = new FileInputStream(UserDatabase.getDatabase(ctx).getPath());
			OutputStream out = new FileOutputStream(backup);
			// The copy runs in 8 KB chunks and stops once read returns no more bytes.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			// A read or write failure shows a short localized toast and offers no share.
			Toast.makeText(ctx, SyncEngine.localizeString(ctx, "backupFailed", "The backup could not be created."), Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		// The generic binary type lets any app that accepts arbitrary files take the attachment.
		i.setType("application/octet-stream");
		i.putExtra(Intent.EXTRA_SUBJECT, SyncEngine.localizeString(ctx, "Emergency Backup") + " " + SyncEngine.abbreviation(ctx));
		i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backup));
		ctx.startActivity(Intent.createChooser(i, SyncEngine.localizeString(ctx, "Send Backup to Support")));
	}
}
