package com.talnora.android.followme;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;

/**
 * The message center's header: it shows the user's own profile name.
 */
public class MessageCenterFragment extends TimedFragment {
	public static final String TAG = "MessageCenterFragment";

	private TextView profileName;

	public MessageCenterFragment() {
		fragmentTag = TAG;
	}

	/**
	 * The message center held by the activity's fragment manager, or a detached one when the
	 * activity has none (its loadProfileData then has no view to update).
	 */
	public static MessageCenterFragment getInstance(PanesActivity activity) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag(TAG);
		return f instanceof MessageCenterFragment ? (MessageCenterFragment) f : new MessageCenterFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		profileName = new TextView(getActivity());
		loadProfileData();
		return profileName;
	}

	/**
	 * Shows the saved profile's name again; may be called from any thread.
	 */
	public void loadProfileData() {
		final TextView view = profileName;
		if (view == null) { return; }
		view.post(new Runnable() {
			public void run() {
				SharedPreferences prefs = MyProfileFragment.getProfileData(view.getContext(), false);
				view.setText((prefs.getString(MyProfileFragment.FNAME, "") + " " + prefs.getString(MyProfileFragment.LNAME, "")).trim());
			}
		});
	}
}
