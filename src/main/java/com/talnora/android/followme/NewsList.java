/*
 * Shows synced news items from the newsItems table, either as one flat list or grouped by feed.
 * onCreate counts distinct feeds and picks the flat list when a feedName extra is given or there
 * is at most one feed; otherwise it builds the grouped list, with up to three items per feed and a
 * "Read more..." row. Tapping an item looks up its permalink and opens it with an ACTION_VIEW
 * intent. "Read more..." starts this activity again with that feed's name, which leads to the flat
 * list. Stored dates are in seconds and are multiplied by 1000 before formatting.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.ila2015.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NewsList extends TimedDualPaneActivity {
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_DATE = "date";
	public static final String ITEM_FEED = "feed";
	/**
	 * Filled in setupMultipleNewsList, with one slot per feed in the sorted feed order.
	 */
	String [] allFeedNames;
	/**
	 * Maps list positions in the grouped list to newsItems rowids. It is filled in
	 * setupMultipleNewsList and read by that method's click handler. Positions with no entry, such
	 * as the "Read more..." rows, fall through to the feed launch.
	 */
	public HashMap<Integer, Long> rowidMap = new HashMap<Integer, Long>();

	/**
	 * Builds the intent that opens this list and passes feedName on only when present, so an empty
	 * map opens the default view.
	 */
	public static Intent handleNewsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, NewsList.class);
		if (parameters.containsKey("feedName")) {
			i.putExtra("feedName", parameters.get("feedName"));
		}
		return i;
	}
	
	/**
	 * Item maps are keyed by the ITEM_ constants, which NewsAdapter and the grouped click handler
	 * read back; the date is null for the "Read more..." row.
	 */
	public Map<String, String> createItem(String title, String date, String feed) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_DATE, date);
		item.put(ITEM_FEED, feed);
		return item;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);

		Bundle extras = getIntent().getExtras();
		// Only the row count matters here: zero feeds and one feed both go to the flat list.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName", null);
		int numberOfFeeds = c.getCount();
		c.close();
		
		if((extras != null && extras.containsKey("feedName")) || numberOfFeeds <= 1) {
			setupSingleNewsList();
		} else {
			setupMultipleNewsList();
		}
		
		setTimedAction("News");
	}

	public void setupSingleNewsList() {
		Cursor news;
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("feedName")) {
			// rowid is aliased as _id because CursorAdapter needs an _id column; that value
			// becomes the id passed to onItemClick below.
			news = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, title, date FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title)", new String [] {extras.getString("feedName")});
			
			defaultBar.setTitle(extras.getString("feedName"));
			setTimedId(extras.getString("feedName"));
		} else {
			news = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, title, date FROM newsItems ORDER BY date DESC, upper(title)", null);
			
			defaultBar.setTitle(SyncEngine.localizeString(this, "News"));
		}
		
		SimpleCursorAdapter adapter = new SingleNewsListAdapter(this, R.layout.generic_list_row, news, new String[] {"title"}, new int [] {R.id.list_complex_title});
		setListAdapter(adapter);
		
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// id is the _id of the tapped row, so this query fetches that item's permalink by
				// rowid.
				Cursor c = FMDatabase.getDatabase(NewsList.this).rawQuery("SELECT permalink FROM newsItems WHERE rowid = ?", new String[] {Long.toString(id)});
				c.moveToFirst();
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(c.getString(0)));
				startActivity(i);
				
				c.close();
			}
		});
	}

	public void setupMultipleNewsList() {
		Cursor news;
		// The caption pattern puts the literal 'Posted at ' in front of the localized date format,
		// using the given default when none is localized, and uses the database's time zone.
		SimpleDateFormat captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(NewsList.this, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
		captionFormat.setTimeZone(FMDatabase.getTimeZone(this));
		
		defaultBar.setTitle(SyncEngine.localizeString(NewsList.this, "News"));
		SeparatedListAdapter adapter = new SeparatedListAdapter (NewsList.this);
		// Feeds are sorted ignoring case, and the sections are added in that order.
		Cursor feedNames = FMDatabase.getDatabase(this).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName ORDER BY upper(feedName)", null);
		allFeedNames = new String [feedNames.getCount()];

		while(feedNames.moveToNext()) {
			List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
			allFeedNames[feedNames.getPosition()] = feedNames.getString(0);
			// Returns at most the three newest items of this feed; items with the same date are
			// ordered by title, ignoring case.
			news = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, title, date FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title) LIMIT 3", new String [] {feedNames.getString(0)});
			
			// A feed whose query returns no rows adds no section.
			if(news.moveToFirst()) {
				// Dates are stored in seconds and Date takes milliseconds, so a stored 90 becomes
				// 90000.
				tempList.add(createItem(news.getString(1), captionFormat.format(new Date(news.getLong(2) * 1000)), feedNames.getString(0)));
				// The key is one more than the adapter's count before this section is added. If
				// the empty adapter counts zero, the first feed's items get keys 1, 2 and 3, and
				// its "Read more..." row gets no key.
				rowidMap.put(adapter.getCount() + 1, news.getLong(0));
				int position = adapter.getCount() + 2;
				while(news.moveToNext()) {
					tempList.add(createItem(news.getString(1), captionFormat.format(new Date(news.getLong(2) * 1000)), feedNames.getString(0)));
					rowidMap.put(position, news.getLong(0));
					position++;
				}
				// Every non-empty section ends with a "Read more..." row, even when the feed has
				// three items or fewer.
				tempList.add(createItem(SyncEngine.localizeString(NewsList.this, "Read more..."), null, feedNames.getString(0)));

				adapter.addSection(feedNames.getString(0), new NewsAdapter(NewsList.this, tempList));
			}
			news.close();
		}
		feedNames.close();
		
		setListAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
				// The tap is handled only inside the callback that runs once a connection is
				// established.
				ConnectivityCheck.isConnected(NewsList.this, new ConnectivityCheck.ConnectivityDeterminedListener() {
					@Override
					public void onConnectionEstablished() {
						@SuppressWarnings("unchecked")
						Map<String, String> item = (Map<String, String>) getListView().getItemAtPosition(position);
						String itemTitle = item.get(ITEM_TITLE);
						
						// A row with a stored rowid whose permalink is found opens in a viewer and
						// returns; any other row falls through to the "Read more..." check.
						if(NewsList.this.rowidMap.get(position) != null) {
							Cursor c = FMDatabase.getDatabase(NewsList.this).rawQuery("SELECT permalink FROM newsItems WHERE rowid = ?", new String[] {Long.toString(NewsList.this.rowidMap.get(position))});
							if(c.moveToFirst()) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(c.getString(0)));
								startActivity(i);
				
								c.close();
								return;
							}
							c.close();
						}
						
						// A title matching the localized label reopens this activity for the row's
						// feed, and the feedName extra routes it to setupSingleNewsList.
						if(itemTitle.equals(SyncEngine.localizeString(NewsList.this, "Read more..."))) {
							Intent i = new Intent(NewsList.this, NewsList.class);
							i.putExtra("feedName", item.get(ITEM_FEED));
							startActivity(i);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Draws the flat list straight from the cursor. getView builds its own row through ListUtils
	 * rather than using the layout passed in, and reads column 1 as the title and column 2 as the
	 * date in seconds.
	 */
	private class SingleNewsListAdapter extends SimpleCursorAdapter {
		Context ctx;
		
		public SingleNewsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			ctx = context;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			// A new row gets a ListViewHolder stored as its tag; a recycled row reuses it, which
			// saves the findViewById lookups.
			if(view == null) {
				holder = new ListViewHolder();
				view = ListUtils.getListLayout(ctx);
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			
			Cursor c = getCursor();
			// The shared cursor must be moved to the requested row before its columns are read.
			c.moveToPosition(position);
			
			SimpleDateFormat captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(ctx, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
			captionFormat.setTimeZone(FMDatabase.getTimeZone(ctx));
			Date datePosted = new Date(c.getLong(2) * 1000);
			
			holder.listTitle.setText(c.getString(1));
			holder.listCaption.setText(captionFormat.format(datePosted));
			holder.listCaption.setVisibility(View.VISIBLE);
			
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			
			ListUtils.setTitleViewParams(holder.listTitle);
			return view;
		}
	}

	
	/**
	 * Serves one feed's section from a prepared list of item maps; item ids are simply positions
	 * within the section.
	 */
	private class NewsAdapter extends BaseAdapter{
		Context ctx;
		List<Map<String, String>> items;
		
		public NewsAdapter(Context ctx, List<Map<String, String>> items) {
			this.ctx = ctx;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			if(view == null) {
				holder = new ListViewHolder();
				view = ListUtils.getListLayout(ctx);
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			
			Map<String, String> item = items.get(position);
			holder.listTitle.setText(item.get(ITEM_TITLE));
			holder.listCaption.setText(item.get(ITEM_DATE));
			holder.listCaption.setVisibility(View.VISIBLE);
			
			// The "Read more..." row, found by its localized title, gets no arrow and skips
			// setTitleViewParams.
			if(!item.get(ITEM_TITLE).equals(SyncEngine.localizeString(ctx, "Read more..."))) {
				ListUtils.setTitleViewParams(holder.listTitle);
				view.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.arrow).setVisibility(View.GONE);
			}
			
			ListUtils.enforceTextSizeLimits(ctx, holder.listTitle);
			ListUtils.enforceTextSizeLimits(ctx, holder.listCaption);
			
			return view;
		}
	}
	
}
