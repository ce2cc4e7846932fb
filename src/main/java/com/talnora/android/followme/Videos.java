/*
 * Builds, without starting it, an Intent for this activity that carries the video's url, name,
 * exhibitor name, video id and exhibitor id as string extras under those same keys.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Videos extends Activity {

	public static Intent handleVideoAction(Context ctx, String url, String name, String exhibitorName, String videoId, String exhibitorId) {
		Intent i = new Intent(ctx, Videos.class);
		i.putExtra("url", url);
		i.putExtra("name", name);
		i.putExtra("exhibitorName", exhibitorName);
		i.putExtra("videoId", videoId);
		i.putExtra("exhibitorId", exhibitorId);
		return i;
	}
}
