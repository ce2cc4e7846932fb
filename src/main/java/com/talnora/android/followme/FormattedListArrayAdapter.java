/*
 * Routes row and drop-down views from ArrayAdapter through one check that clamps their text to
 * 12–24 dp with ListUtils.enforceTextSizeLimits.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** An ArrayAdapter whose texts keep to the app's list text sizes. */
public class FormattedListArrayAdapter<T> extends ArrayAdapter<T> {

	public FormattedListArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return format(super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return format(super.getDropDownView(position, convertView, parent));
	}

	/**
	 * Only a row view that is itself a TextView is clamped; a layout holding text views comes back
	 * unchanged.
	 */
	private View format(View view) {
		if (view instanceof TextView) {
			ListUtils.enforceTextSizeLimits(getContext(), (TextView) view);
		}
		return view;
	}
}
