package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class AbstractsList extends Activity {

	/** Abstracts are a licensed feature: locked unless the show record unlocks them. */
	public static boolean areAbstractsUnlocked(Context ctx) {
		return !SyncEngine.isFeatureLocked(ctx, "abstracts", true);
	}

	/** Asks for the unlock code; opens the abstracts when the server accepts it. */
	public static void showUnlockDialog(Context ctx) {
		SyncEngine.handleUnlock(ctx, "abstracts", new SyncEngine.UnlockDelegate() {
			@Override
			public void unlockFinished(Context ctx, Boolean unlocked, String[] featureName) {
				if (unlocked) {
					ctx.startActivity(new Intent(ctx, AbstractsList.class));
				}
			}
		});
	}

	public static Intent handleAbstractsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, AbstractsList.class);
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			i.putExtra(parameter.getKey(), parameter.getValue());
		}
		return i;
	}
}
