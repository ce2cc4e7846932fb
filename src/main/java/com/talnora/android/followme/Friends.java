package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

public class Friends extends Activity {

	/** The server address that adds the friend with this code to the device's friends; it answers "OK". */
	public static String getFriendCodeSubmitUrl(Context ctx, String code) {
		return SyncEngine.getServerUrl(ctx) + "/" + SyncEngine.abbreviation(ctx) + "/friends/code?code=" + Uri.encode(code)
				+ "&device_id=" + Uri.encode(SyncEngine.getDeviceId(ctx));
	}
}
