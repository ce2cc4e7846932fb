/*
 * Stand-in for posting a tweet: it posts nothing. It is opened only when a Twitter access token is
 * stored, which the sign-in stand-in (TwitterAuthFragment) never does.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TwitterPostFragment extends TimedFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(activity);
		int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setText(SyncEngine.localizeString(activity, "Posting to Twitter is not available."));
		return text;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle(SyncEngine.localizeString(activity, "Twitter"));
	}
}
