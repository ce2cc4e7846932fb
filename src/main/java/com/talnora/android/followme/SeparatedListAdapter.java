/*
 * Shows several adapters as one list, with a header row holding each section's title before its
 * rows. The position methods walk the sections in order and subtract each section's size (its
 * count plus one for the header) until the position falls inside one section. Offset zero in a
 * section is its header; any other offset is a row of that section's adapter. Header rows share
 * view type 0. Each section's own view types are shifted past those of earlier sections, so
 * recycled rows never cross sections.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of sections: each section is a header row followed by the rows of its adapter.
 * getItem gives the section adapter's item; header rows cannot be selected.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;

	private final Context context;
	private final List<String> headers = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public SeparatedListAdapter(Context context) {
		this.context = context;
	}

	public void addSection(String header, Adapter adapter) {
		headers.add(header);
		sections.add(adapter);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter section : sections) {
			count += section.getCount() + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		for (int i = 0; i < sections.size(); i++) {
			// Example: with sections of 2 and 3 rows the sizes are 3 and 4, so position 4 skips
			// the first section (4 - 3 = 1) and becomes row 0 of the second.
			int size = sections.get(i).getCount() + 1;
			if (position == 0) {
				return headers.get(i);
			}
			if (position < size) {
				return sections.get(i).getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int count = 1;
		for (Adapter section : sections) {
			count += section.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 1;
		for (Adapter section : sections) {
			int size = section.getCount() + 1;
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position < size) {
				// Example: if the first section has 1 view type and the second has 2, the second
				// section's types become 2 and 3, and type 1 stays with the first.
				return typeOffset + section.getItemViewType(position - 1);
			}
			position -= size;
			typeOffset += section.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// This checks the view type instead of redoing the position walk, so a position past the
		// end (IGNORE_ITEM_VIEW_TYPE) counts as enabled.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			if (position == 0) {
				// A recycled view of the header type always comes from an earlier header, because
				// header rows have their own type.
				TextView header = convertView instanceof TextView ? (TextView) convertView : newHeader();
				header.setText(headers.get(i));
				return header;
			}
			if (position < size) {
				return sections.get(i).getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}

	private TextView newHeader() {
		TextView header = new TextView(context);
		int padding = Utils.dpToPx(context, 6);
		header.setPadding(padding * 2, padding, padding * 2, padding);
		header.setTypeface(Typeface.DEFAULT_BOLD);
		header.setBackgroundDrawable(ListUtils.getListSeparatorImage(context));
		return header;
	}
}
