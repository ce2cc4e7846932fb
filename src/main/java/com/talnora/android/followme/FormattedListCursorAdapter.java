/*
 * Once SimpleCursorAdapter has bound a row, each view whose id is in the to ids is clamped to
 * 12–24 dp by ListUtils.enforceTextSizeLimits.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/** A SimpleCursorAdapter whose texts keep to the app's list text sizes. */
public class FormattedListCursorAdapter extends SimpleCursorAdapter {
	/**
	 * The ids of the bound views, kept so getView can find them again in each row.
	 */
	private final int[] to;

	public FormattedListCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		super(context, layout, c, from, to);
		this.to = to;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		for (int id : to) {
			View text = view.findViewById(id);
			// Ids bound to non-text views, such as images, are skipped.
			if (text instanceof TextView) {
				ListUtils.enforceTextSizeLimits(view.getContext(), (TextView) text);
			}
		}
		return view;
	}
}
