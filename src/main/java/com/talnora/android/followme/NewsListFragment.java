/*
 * Fragment version of the news list, shown inside a panes layout. After the activity is created,
 * it sets up the image loader and the themed disclosure icon, counts feeds, and starts one of two
 * AsyncTasks. Each task runs its queries and title setup in doInBackground, then builds the
 * adapter and click listener in onPostExecute, passing its cursors across in task fields. The
 * grouped view shows up to three items per feed, plus a "Read more..." row when more exist, which
 * adds a new fragment for that feed. Other taps open the item's permalink with an ACTION_VIEW
 * intent.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.ila2015.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NewsListFragment extends TimedFragment {
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_DATE = "date";
	public static final String ITEM_FEED = "feed";
	/**
	 * Holds each grouped item's permalink so that a tap needs no further query; it is null on the
	 * "Read more..." row.
	 */
	public static final String ITEM_URL = "url";
	public static final String TAG = "NewsListFragment";
	String [] allFeedNames;
	public HashMap<Integer, Long> rowidMap = new HashMap<Integer, Long>();
	ImageLoader imageLoader;
	DisplayImageOptions defaultOptions;
	/**
	 * Set by both tasks and reused in the empty-list message.
	 */
	String title;
	String disclosureIconPath;
	
	/**
	 * Tags this fragment with TAG through the inherited fragmentTag field.
	 */
	public NewsListFragment() {
		fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.news_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("News");
		
		init();
	}
	
	private void init() {
		// Uses the shared ImageLoader singleton, set up with the default configuration for the
		// host activity. disclosureIconPath is the themed arrow image that both adapters load into
		// each new row.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, "img-list-item-disclosure");
		defaultOptions = ListUtils.getListDisplayImageOptions();
		
		Bundle extras = getArguments();
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName", null);
		int numberOfFeeds = c.getCount();
		c.close();
		
		// Same choice as the activity makes: a feedName argument, or at most one feed, gives the
		// flat list.
		if((extras != null && extras.containsKey("feedName")) || numberOfFeeds <= 1) {
			setupSingleNewsList();
		} else {
			setupMultipleNewsList();
		}
	}

	private void setupSingleNewsList() {
		InitSingleNewsListTask task = new InitSingleNewsListTask();
		task.execute();
	}

	private void setupMultipleNewsList() {
		InitMultipleNewsListTask task = new InitMultipleNewsListTask();
		task.execute();
	}
	
	public Map<String, String> createItem(String title, String date, String feed, String url) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_DATE, date);
		item.put(ITEM_FEED, feed);
		item.put(ITEM_URL, url);
		return item;
	}

	/**
	 * Returns a fragment with a feedName argument only when one is given; without it, getArguments
	 * is null and init counts feeds instead.
	 */
	public static TimedFragment handleNewsAction(Context ctx, HashMap<String, String> parameters) {
		NewsListFragment f = new NewsListFragment();
		if (parameters.containsKey("feedName")) {
			Bundle b = new Bundle();
			b.putString("feedName", parameters.get("feedName"));
			f.setArguments(b);
		}
		
		return f;
	}
	
	/**
	 * Flat-list adapter. Each new row's arrow is loaded once with the disclosure icon, and
	 * recycled rows keep it.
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
			if(view == null) {
				holder = new ListViewHolder();
				view = ListUtils.getListLayout(ctx);
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			
			Cursor c = getCursor();
			c.moveToPosition(position);
			
			SimpleDateFormat captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(ctx, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
			captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));
			// Stored seconds become milliseconds, so 90 becomes 90000.
			Date datePosted = new Date(c.getLong(2) * 1000);
			
			holder.listTitle.setText(c.getString(1));
			holder.listCaption.setText(captionFormat.format(datePosted));
			holder.listCaption.setVisibility(View.VISIBLE);

			return view;
		}
	}

	/**
	 * Section adapter for the grouped list; item ids are positions within the section.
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
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}
			
			Map<String, String> item = items.get(position);
			holder.listTitle.setText(item.get(ITEM_TITLE));
			// The "Read more..." row hides its caption, since it has no date.
			if(!item.get(ITEM_TITLE).equals(SyncEngine.localizeString(ctx, "Read more..."))) {
				holder.listCaption.setText(item.get(ITEM_DATE));
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}

			return view;
		}
	}
	
	/**
	 * Splits setup of the grouped list. doInBackground prepares the caption format and the sorted
	 * feed cursor. onPostExecute, which runs on the main thread, reads that cursor, builds the
	 * sections and attaches them.
	 */
	private class InitMultipleNewsListTask extends AsyncTask<Void, Void, Void> {
		SimpleDateFormat captionFormat;
		Cursor feedNames;
		
		@Override
		protected Void doInBackground(Void... params) {
			title = SyncEngine.localizeString(activity, "News");
			setActionBarTitle(title);
			captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(activity, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
			captionFormat.setTimeZone(FMDatabase.getTimeZone(activity));
			feedNames = FMDatabase.getDatabase(activity).rawQuery("SELECT DISTINCT feedName FROM newsItems GROUP BY feedName ORDER BY upper(feedName)", null);
			// Sized to the feed count; onPostExecute fills one slot for each cursor position.
			allFeedNames = new String [feedNames.getCount()];
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			SeparatedListAdapter adapter = new SeparatedListAdapter (activity);
			while(feedNames.moveToNext()) {
				List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
				allFeedNames[feedNames.getPosition()] = feedNames.getString(0);
				// Four rows are fetched but at most three are shown; the fourth only tells whether
				// a "Read more..." row is needed.
				Cursor news = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, title, date, permalink FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title) LIMIT 4", new String [] {feedNames.getString(0)});
				
				if(news.moveToFirst()) {
					tempList.add(createItem(news.getString(1), captionFormat.format(new Date(news.getLong(2) * 1000)), feedNames.getString(0), news.getString(3)));
					rowidMap.put(1, news.getLong(0));
					int position = 2;
					// Positions 2 and 3 take at most two more rows, so a section holds at most
					// three news rows. For a feed of ten items, three rows are shown, and since
					// the count of 4 is above 3, "Read more..." is added. A feed with exactly
					// three items gets no such row.
					while(news.moveToNext() && position < 4) {
						tempList.add(createItem(news.getString(1), captionFormat.format(new Date(news.getLong(2) * 1000)), feedNames.getString(0), news.getString(3)));
						rowidMap.put(position, news.getLong(0));
						position++;
					}
					if(news.getCount() > 3) {
						tempList.add(createItem(SyncEngine.localizeString(activity, "Read more..."), null, feedNames.getString(0), null));
					}

					adapter.addSection(feedNames.getString(0), new NewsAdapter(activity, tempList));
				}
				news.close();
				
				// This runs inside the feed loop, so the list is given the shared adapter and
				// listener after each feed; once the loop ends, it shows every section that was
				// built.
				final ListView lv = (ListView) parentView.findViewById(android.R.id.list);
				lv.setAdapter(adapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
						// The tap is handled only in the callback that runs once a connection is
						// established.
						ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
								@SuppressWarnings("unchecked")
								Map<String, String> item = (Map<String, String>) lv.getItemAtPosition(position);
								String itemTitle = item.get(ITEM_TITLE);
								
								// "Read more..." builds a fragment whose feedName argument routes
								// it to the flat list. It is added through
								// PanesActivity.addFragment only when the activity is a
								// FragmentLauncher.
								if(itemTitle.equals(SyncEngine.localizeString(activity, "Read more..."))) {
									Fragment f = new NewsListFragment();
									Bundle b = new Bundle();
									b.putString("feedName", item.get(ITEM_FEED));
									f.setArguments(b);
									if(activity != null && activity instanceof FragmentLauncher) {
										((PanesActivity) activity).addFragment(NewsListFragment.this, f);
									}
								} else if(item.get(ITEM_URL) != null) {
									// Any other row that has a permalink opens it in a viewer.
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(item.get(ITEM_URL)));
									startActivity(i);
								}
							}
						});
					}
				});
			}
			// Closed only after the loop, since every pass reads feed names from it.
			feedNames.close();
		}
	}
	
	/**
	 * doInBackground runs the flat query and sets the title. onPostExecute wraps the cursor in the
	 * adapter, which keeps reading from it while the list is shown.
	 */
	private class InitSingleNewsListTask extends AsyncTask<Void, Void, Void> {
		Cursor news;
		
		@Override
		protected Void doInBackground(Void... params) {
			Bundle extras = getArguments();
			if(extras != null && extras.containsKey("feedName")) {
				// rowid is aliased as _id because CursorAdapter needs an _id column; it comes back
				// as the id in onItemClick.
				news = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, title, date FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title)", new String [] {extras.getString("feedName")});
				setActionBarTitle(title = extras.getString("feedName"));
				setTimedId(extras.getString("feedName"));
			} else {
				news = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid as _id, title, date FROM newsItems ORDER BY date DESC, upper(title)", null);
				setActionBarTitle(title = SyncEngine.localizeString(activity, "News"));
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void v) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			SimpleCursorAdapter  adapter = new SingleNewsListAdapter(activity, R.layout.generic_list_row, news, new String[] {"title"}, new int [] {R.id.list_complex_title});
			
			TextView nothing = (TextView)parentView.findViewById(android.R.id.empty);
			// With no rows, the empty view shows a localized message built from the title; with no
			// feed given, the key passed is "There are currently no News items."
			if(adapter.getCount() > 0) {
				nothing.setVisibility(View.GONE);
			} else {
				nothing.setText(SyncEngine.localizeString(activity, "There are currently no " + title + " items."));
				nothing.setVisibility(View.VISIBLE);
			}
			
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// id is the tapped row's _id, which is its newsItems rowid, so this query
					// fetches that row's permalink.
					Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT permalink FROM newsItems WHERE rowid = ?", new String[] {Long.toString(id)});
					c.moveToFirst();
					
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(c.getString(0)));
					startActivity(i);
					
					c.close();
				}
			});
		}
	}
}
