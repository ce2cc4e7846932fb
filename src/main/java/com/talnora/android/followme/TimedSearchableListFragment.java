/*
 * A TimedFragment showing a list with a search bar (R.id.search_bar in its layout): every change
 * of the search text calls filterList(). It also provides the theme's default profile photo for
 * list rows of people.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnora.android.followme.ila2015.R;

public abstract class TimedSearchableListFragment extends TimedFragment {
	/** Image URL of the theme's "user-icon-dark", for people without a photo. */
	public static String defaultProfilePhoto;

	/** Re-filters the list after the search text has changed. */
	public abstract void filterList();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		View view = super.onCreateView(inflater, container, savedInstanceState, layoutId);
		((TextView) view.findViewById(R.id.search_bar)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				filterList();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		defaultProfilePhoto = SyncEngine.getThemeResourceUrl(activity, "user-icon-dark");
	}
}
