/*
 * Title bar of a screen shown inside the message-center menu (instead of the action bar), and the
 * way such a screen opens the next one in the same menu.
 */
package com.talnora.android.followme;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MessageCenterNav {
	private Fragment owner;

	/**
	 * Shows title in navbar; with backButton a "Back" control before it returns to the previous
	 * screen of the menu.
	 */
	public MessageCenterNav(Fragment owner, View navbar, String title, boolean backButton) {
		this.owner = owner;
		ViewGroup bar = (ViewGroup) navbar;
		bar.removeAllViews();
		if (backButton) {
			TextView back = makeText(SyncEngine.localizeString(owner.getActivity(), "Back"), Gravity.LEFT);
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MessageCenterNav.this.owner.getFragmentManager().popBackStack();
				}
			});
			bar.addView(back);
		}
		bar.addView(makeText(title, Gravity.CENTER));
		bar.setVisibility(View.VISIBLE);
	}

	private TextView makeText(String text, int gravity) {
		TextView view = new TextView(owner.getActivity());
		view.setText(text);
		view.setTextColor(Color.BLACK);
		view.setTextSize(18);
		view.setGravity(gravity | Gravity.CENTER_VERTICAL);
		view.setPadding(12, 12, 12, 12);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	/** Replaces the menu content (the container that holds the owner) with fragment. */
	public void openInMenu(Fragment fragment) {
		int containerId = ((View) owner.getView().getParent()).getId();
		owner.getFragmentManager().beginTransaction()
				.replace(containerId, fragment)
				.addToBackStack(null)
				.commit();
	}
}
