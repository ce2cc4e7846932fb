package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * The speaker list (extra "speakerTypeId", a speakerTypes rowid; all speakers when absent). Its own
 * list is not implemented here. handleSpeakersAction (host "speakers") opens the type browser
 * SpeakerCategories when the show has speaker types.
 */
public class Speakers extends Activity {

	public static Intent handleSpeakersAction(Context ctx, HashMap<String, String> parameters) {
		Intent i;
		if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM speakerTypes WHERE type IS NOT NULL", null)) {
			i = new Intent(ctx, SpeakerCategories.class);
		} else {
			i = new Intent(ctx, Speakers.class);
		}
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			i.putExtra(parameter.getKey(), parameter.getValue());
		}
		return i;
	}
}
