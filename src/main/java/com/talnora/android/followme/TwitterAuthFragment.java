/*
 * Stand-in for the Twitter sign-in: it signs nobody in and stores no token. It names the
 * "FM_Profile" key of the access token (the secret goes under SocialTwitterFeed.SECRET) and gives
 * an OAuth consumer built without the app's consumer key and secret, which this build does not
 * have, so nothing it signs is accepted by Twitter.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class TwitterAuthFragment extends TimedFragment {
	public static final String ACCESS_TOKEN = "ACCESS_TOKEN";

	public static CommonsHttpOAuthConsumer getConsumer(Context ctx) {
		return new CommonsHttpOAuthConsumer("", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(activity);
		int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setText(SyncEngine.localizeString(activity, "Twitter sign-in is not available."));
		return text;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle(SyncEngine.localizeString(activity, "Twitter"));
	}
}
