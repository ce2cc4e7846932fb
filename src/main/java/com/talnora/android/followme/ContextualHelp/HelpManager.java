package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.ShellUtils;

/**
 * Shows a screen's contextual help (a ContextualHelp template of the theme) the first time the
 * screen triggers it. "Skip" on a help page turns all further help off until the reset.
 */
public class HelpManager implements HelpFragment.Callback {
	private static final String PREFS = "ContextualHelp";
	private static final String SKIP_ALL = "skipAll";
	private final Activity activity;

	public HelpManager(Activity activity) {
		this.activity = activity;
	}

	public void trigger(String template) {
		SharedPreferences shown = ShellUtils.getSharedPreferences(activity, PREFS, Context.MODE_PRIVATE);
		if (activity.isFinishing() || shown.getBoolean(SKIP_ALL, false) || shown.getBoolean(template, false)
				|| FMTemplateTheme.getTemplate(activity, HelpFragment.CAPTION_CONTEXT, template, null, true) == null) {
			return;
		}
		shown.edit().putBoolean(template, true).commit();

		HelpFragment help = new HelpFragment();
		Bundle args = new Bundle();
		args.putString("template", template);
		help.setArguments(args);
		help.setActivity(activity);
		help.setCallback(this);
		help.show(activity.getFragmentManager(), template);
	}

	/** Every help page shows again once. */
	public static void resetContextualHelp(Context ctx) {
		ShellUtils.getSharedPreferences(ctx, PREFS, Context.MODE_PRIVATE).edit().clear().commit();
	}

	@Override
	public void onHelpClose(boolean forced) {
		// The template was marked as shown when it opened.
	}

	@Override
	public void onHelpSkip() {
		ShellUtils.getSharedPreferences(activity, PREFS, Context.MODE_PRIVATE).edit().putBoolean(SKIP_ALL, true).commit();
	}
}
