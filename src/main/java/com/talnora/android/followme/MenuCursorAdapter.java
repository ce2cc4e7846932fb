/*
 * Backs a menu list with a Cursor whose column 0 is the row id and column 1 the title text. Rows
 * come from ListUtils' menu layout and get an optional disclosure icon loaded through Universal
 * Image Loader. Every accessor moves the one shared cursor to the requested position before
 * reading, so its position is never stable between calls.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.ila2015.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MenuCursorAdapter extends BaseAdapter  {
	Context context;
	Cursor c;
	String disclosureIconPath;
	ImageLoader imageLoader;
	DisplayImageOptions displayImageOptions;

	public MenuCursorAdapter(Context context, Cursor cursor, String disclosureIconPath) {
		this.context = context;
		c = cursor;
		this.disclosureIconPath = disclosureIconPath;
		imageLoader = ImageLoader.getInstance();
		displayImageOptions = ListUtils.getListDisplayImageOptions();
	}
	
	@Override
	public int getCount() {
		return c.getCount();
	}

	@Override
	public Object getItem(int position) {
		// The item returned is the title string from column 1, not a row object.
		c.moveToPosition(position);
		return c.getString(1);

	}

	@Override
	public long getItemId(int position) {
		c.moveToPosition(position);
		return c.getLong(0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			 view = ListUtils.getMenuLayout(context);
			// The icon is loaded only when a row is inflated; recycled rows keep the icon they
			// already show.
			if (disclosureIconPath != null)  {
				ImageView disclosureIcon = (ImageView) view.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, disclosureIcon, displayImageOptions);
			}
		} else {
			view = convertView;				
		}
		
		
		// Only the title is rebound on each call, which is enough because the icon is the same for
		// every row.
		c.moveToPosition(position);
		TextView text = ((TextView) view.findViewById(R.id.list_complex_title));
		text.setText(c.getString(1));
		
		return view;
	}

}
