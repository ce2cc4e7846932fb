/*
 * Adapts a JSONArray of tweet rows to list rows and reuses each row's views through a
 * ListViewHolder kept in the view's tag. Each tweet's created_at text is converted to a localized
 * date pattern in the database's time zone.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnora.android.followme.ila2015.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Tweets of the twitter.json rows ({"value": {from_user, text, created_at, profile_image_url}}):
 * the user's picture and name, the text and the time. getItem returns the row.
 */
public class TwitterAdapter extends BaseAdapter {
	private Context ctx;
	private JSONArray rows;
	private ImageLoader imageLoader;
	/**
	 * Locale.US lets English day and month abbreviations parse whatever the device language is.
	 */
	private SimpleDateFormat createdFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
	private SimpleDateFormat timeFormat;

	public TwitterAdapter(Context ctx, JSONArray rows, ImageLoader imageLoader) {
		this.ctx = ctx;
		this.rows = rows;
		this.imageLoader = imageLoader;
		// The pattern comes from the localized strings, with the given pattern as the fallback.
		// The time zone set next shows times in FMDatabase's zone instead of the device default.
		timeFormat = new SimpleDateFormat(SyncEngine.localizeString(ctx, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
		timeFormat.setTimeZone(FMDatabase.getTimeZone(ctx));
	}

	@Override
	public int getCount() {
		return rows.length();
	}

	@Override
	public Object getItem(int position) {
		return rows.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id because rows carry no key of their own.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListViewHolder holder;
		// A new row view looks up its child views once and stores them in the holder. A recycled
		// view reuses the holder from its tag.
		if (view == null) {
			view = ListUtils.getListLayout(ctx);
			holder = new ListViewHolder();
			holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
			holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
			holder.listImage = (ImageView) view.findViewById(R.id.button);
			view.setTag(holder);
		} else {
			holder = (ListViewHolder) view.getTag();
		}

		JSONObject tweet = rows.optJSONObject(position).optJSONObject("value");
		String time = tweet.optString("created_at");
		// If created_at does not match the feed format, the raw text stays in the caption.
		try {
			time = timeFormat.format(createdFormat.parse(time));
		} catch (ParseException e) {
			// shown as given
		}
		holder.listTitle.setText(tweet.optString("from_user"));
		holder.listCaption.setText(tweet.optString("text") + "\n" + time);
		holder.listCaption.setVisibility(View.VISIBLE);
		imageLoader.displayImage(tweet.optString("profile_image_url"), holder.listImage);
		holder.listImage.setVisibility(View.VISIBLE);
		return view;
	}
}
