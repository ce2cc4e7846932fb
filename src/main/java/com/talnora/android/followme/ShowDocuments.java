/*
 * Starts ShowDocuments with the given URL in the intent extra "url".
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ShowDocuments extends Activity {

	public static void handleDocumentAction(Context ctx, String url) {
		Intent i = new Intent(ctx, ShowDocuments.class);
		i.putExtra("url", url);
		ctx.startActivity(i);
	}
}
