/*
 * Shows news items stored in the local newsItems table, either as one flat list or grouped by
 * feed. update() counts the distinct feed names and picks a mode: a single list when this page has
 * a feed name or there is at most one feed, otherwise a grouped list. Each mode runs an AsyncTask
 * that queries in the background and binds a list adapter on the UI thread. The swipe spinner is
 * turned on by update() and turned off by the task's onPostExecute. Tapping a post opens its
 * permalink in a browser, and tapping a feed's "Read more..." row opens NewsListFragment for that
 * feed.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.ila2015.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SocialRssFeed extends Page implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Filled only by the grouped list, under keys 1 to 3 for the first three posts of a feed; each
	 * feed writes the same keys, so after a load it holds the rowids of the last feed that had
	 * posts.
	 */
	public HashMap<Integer, Long> rowidMap = new HashMap<Integer, Long>();
	/**
	 * When non-empty, update() always shows only this feed's posts, whatever the number of feeds.
	 */
	protected String feedName;
	protected String justNowString = SyncEngine.localizeString(getContext(), "Just Now");
	protected String agoString = SyncEngine.localizeString(getContext(), "ago");
	/**
	 * Sized in the background task and filled in onPostExecute, one entry per distinct feed in
	 * upper-case name order.
	 */
	String[] allFeedNames;
	/**
	 * Set in initView; update() and the tasks check for null because they can run before the view
	 * exists.
	 */
	protected SwipeRefreshLayout swipeView;
	protected ListView postsList;
    String title;
    ImageLoader imageLoader;
    String disclosureIconPath;

    DisplayImageOptions defaultOptions;

	/*
	 * Fields for social items
	 */
	public static final String ITEM_TITLE = "title";
	public static final String ITEM_DATE = "date";
	public static final String ITEM_FEED = "feed";
	public static final String ITEM_URL = "url";

	/**
	 * An empty or null feed means all feeds, shown flat or grouped depending on how many exist.
	 */
	public SocialRssFeed(Page.ParentController controller, String title, String feed) {
		super(controller);
        this.title = title;
		feedName = feed;
        imageLoader = ImageLoader.getInstance();
        // The image loader is a process-wide singleton, so every page calls init on the same
        // instance.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
        disclosureIconPath = SyncEngine.getThemeResourceUrl(getContext(), "img-list-item-disclosure");
        defaultOptions = ListUtils.getListDisplayImageOptions();
	}

	protected View initView(Context ctx) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.social_feed, null);
        Utils.applyBackgroundWebView(ctx, view);
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshView);
		swipeView.setOnRefreshListener(this);
        postsList = (ListView) view.findViewById(R.id.postsList);
		return view;
	}

    public void onShow() {
        if (mParentController != null) mParentController.updateActionBar(title);
    }

	/**
	 * Also the swipe-refresh callback; each call starts a fresh task, and the task that finishes
	 * last sets the adapter.
	 */
	public void update() {
        if (swipeView != null) {
            swipeView.setRefreshing(true);
        }
		Cursor c = FMDatabase.getDatabase(getContext()).rawQuery(
				"SELECT DISTINCT feedName FROM newsItems GROUP BY feedName", null);
		int numberOfFeeds = c.getCount();
		c.close();

		// Example: feedName null with three feeds gives the grouped list; with exactly one feed
		// the flat list is used, so there are no pointless section headers.
		if ((feedName != null && feedName.length() > 0) || numberOfFeeds <= 1) {
			setupSingleNewsList();
		} else {
			setupMultipleNewsList();
		}
	}

	@Override
	public void onRefresh() {
		update();
	}

	private void setupSingleNewsList() {
		new InitSingleNewsListTask().execute();
	}

	private void setupMultipleNewsList() {
		new InitMultipleNewsListTask().execute();
	}

	/**
	 * Builds its rows by hand from the cursor columns (1 = title, 2 = date in seconds), not
	 * through SimpleCursorAdapter's from/to binding.
	 */
	private class SingleNewsListAdapter extends SimpleCursorAdapter {
		Context ctx;

		public SingleNewsListAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.ctx = context;
		}

        public View getView(int position, View view, ViewGroup parent) {
			ListViewHolder holder;
			if (view == null) {
				holder = new ListViewHolder();
				view = ListUtils.getListLayout(ctx);
				holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
				holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);
				holder.arrow = (ImageView) view.findViewById(R.id.arrow);
				// The disclosure arrow is loaded only when a row is first inflated; recycled rows
				// keep the image they already have.
				imageLoader.displayImage(disclosureIconPath, holder.arrow, defaultOptions);
				view.setTag(holder);
			} else {
				holder = (ListViewHolder) view.getTag();
			}

			Cursor c = this.getCursor();
			c.moveToPosition(position);

			// Quoting 'Posted at ' makes it literal text in front of the localized date pattern,
			// with "EEEE, MMMM d 'at' HH:mm" used when no localized pattern exists.
			SimpleDateFormat captionFormat = new SimpleDateFormat("'Posted at '" + SyncEngine.localizeString(ctx, "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
			captionFormat.setTimeZone(FMDatabase.getTimeZone(getContext()));
			// Dates are stored in seconds, so they are multiplied by 1000 for Date; for example
			// 1400000000 becomes 1400000000000 ms.
			Date datePosted = new Date(Long.valueOf(c.getLong(2)) * 1000);

			holder.listTitle.setText(c.getString(1));
			holder.listCaption.setText(captionFormat.format(datePosted));
			holder.listCaption.setVisibility(View.VISIBLE);

			return view;
		}
	}

	/**
	 * Runs the query off the UI thread and keeps the cursor open; the adapter owns it once
	 * onPostExecute binds it.
	 */
	private class InitSingleNewsListTask extends AsyncTask<Void, Void, Void> {
		Cursor news;

		@Override
		protected Void doInBackground(Void... params) {
			if (feedName != null && feedName.length() > 0) {
				// "rowid as _id" is needed because cursor adapters require an _id column, and that
				// value comes back as the id in onItemClick.
				news = FMDatabase
						.getDatabase(getContext())
						.rawQuery(
								"SELECT rowid as _id, title, date FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title)",
								new String[] { feedName });
			} else {
				news = FMDatabase
						.getDatabase(getContext())
						.rawQuery(
								"SELECT rowid as _id, title, date FROM newsItems ORDER BY date DESC, upper(title)", null);
			}
			return null;
		}

		public void onPostExecute(Void v) {
			SimpleCursorAdapter adapter = new SingleNewsListAdapter(getContext(), R.layout.generic_list_row, news,
					new String[] { "title" }, new int[] { R.id.list_complex_title });
			if (postsList != null) {
				// The adapter this one replaces closes its cursor.
				if (postsList.getAdapter() instanceof SimpleCursorAdapter) {
					((SimpleCursorAdapter) postsList.getAdapter()).changeCursor(null);
				}
                postsList.setAdapter(adapter);
				postsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						// The id passed in is the row's rowid, taken from the _id alias, so the
						// permalink lookup needs no position mapping.
						Cursor c = FMDatabase.getDatabase(getContext()).rawQuery(
								"SELECT permalink FROM newsItems WHERE rowid = ?", new String[] { Long.toString(id) });
						c.moveToFirst();

						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(c.getString(0)));
						getContext().startActivity(i);
						c.close();
					}
				});
			} else {
				news.close();
			}
            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }
		}

	}

	/**
	 * Backs one feed section of the grouped list; item ids are just list indexes because rows hold
	 * maps, not database rows.
	 */
	private class NewsAdapter extends BaseAdapter {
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
			if (view == null) {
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
			// The "Read more..." row is recognised only by its localized title text, and its
			// caption is hidden because it has no date.
			if (!item.get(ITEM_TITLE).equals(SyncEngine.localizeString(ctx, "Read more..."))) {
				holder.listCaption.setText(item.get(ITEM_DATE));
				holder.listCaption.setVisibility(View.VISIBLE);
			} else {
				holder.listCaption.setVisibility(View.GONE);
			}

			return view;
		}
	}

	private class InitMultipleNewsListTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Created in the background so onPostExecute can format every post's date with the same
		 * pattern and time zone.
		 */
		SimpleDateFormat captionFormat;
		Cursor feedNames;

		@Override
		protected Void doInBackground(Void... params) {
			captionFormat = new SimpleDateFormat( "'Posted at '"
					+ SyncEngine.localizeString(getContext(), "dateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
			captionFormat.setTimeZone(FMDatabase.getTimeZone(getContext()));

			feedNames = FMDatabase
					.getDatabase(getContext())
					.rawQuery(
							"SELECT DISTINCT feedName FROM newsItems GROUP BY feedName ORDER BY upper(feedName)", null);

			allFeedNames = new String[feedNames.getCount()];

			return null;
		}

		/**
		 * Runs the per-feed queries on the UI thread, building one NewsAdapter section per feed
		 * that has at least one post.
		 */
		public void onPostExecute(Void v) {
			SeparatedListAdapter adapter = new SeparatedListAdapter(getContext());
			while (feedNames.moveToNext()) {
				List<Map<String, String>> tempList = new LinkedList<Map<String, String>>();
				// The cursor position lines up with the array size taken from getCount(), so each
				// index is filled exactly once.
				allFeedNames[feedNames.getPosition()] = feedNames.getString(0);

				Cursor news = FMDatabase
						.getDatabase(getContext())
						.rawQuery(
								"SELECT rowid as _id, title, date, permalink FROM newsItems WHERE feedName = ? ORDER BY date DESC, upper(title) LIMIT 4",
								new String[] { feedNames.getString(0) });

				if (news.moveToFirst()) {
					tempList.add(createItem(news.getString(1), captionFormat.format(
							new Date(Long.valueOf(news.getLong(2)) * 1000)), feedNames.getString(0), news.getString(3)));
					rowidMap.put(1, news.getLong(0));
					int position = 2;
					// moveToNext runs before the position test, so at most rows 2 and 3 are added;
					// with four rows the fourth is read but not shown.
					while (news.moveToNext() && position < 4) {
						tempList.add(createItem(news.getString(1), captionFormat.format(new Date(Long.valueOf(news
								.getLong(2)) * 1000)), feedNames.getString(0), news.getString(3)));
						rowidMap.put(position, news.getLong(0));
						position++;
					}

					// Example: four rows returned gives three posts plus a "Read more..." entry;
					// three or fewer rows give no such entry.
					if (news.getCount() > 3) {
						tempList.add(createItem(SyncEngine.localizeString(getContext(), "Read more..."), null,
                                feedNames.getString(0), null));
					}

					// Feeds whose query returns no rows get no section, so allFeedNames can list
					// feeds that do not show up.
					adapter.addSection(feedNames.getString(0), new NewsAdapter(getContext(), tempList));
				}

				news.close();
                if (postsList != null) {
                    postsList.setAdapter(adapter);

                    postsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                            // Both branches run only after the connectivity check succeeds,
                            // because both open online content.
                            ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener() {
                                @Override
                                public void onConnectionEstablished() {
                                    @SuppressWarnings("unchecked")
                                    Map<String, String> item = (Map<String, String>) postsList
                                            .getItemAtPosition(position);

                                    final String itemTitle = item.get(ITEM_TITLE);
                                    if (itemTitle.equals(SyncEngine.localizeString(getContext(), "Read more..."))) {
                                        Fragment fragment = new NewsListFragment();
                                        Bundle args = new Bundle();
                                        // Only the feed name is passed; NewsListFragment gets it
                                        // from its arguments under "feedName".
                                        args.putString("feedName", item.get(ITEM_FEED));
                                        fragment.setArguments(args);
                                        if (mParentController != null) mParentController.launchFragment(fragment);
                                    } else {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(item.get(ITEM_URL)));
                                        getContext().startActivity(i);
                                    }
                                }
                            });
                        }
                    });
                }
			}

			feedNames.close();
            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }

		}
	}

	/**
	 * Builds a row map for NewsAdapter and the click handler; "Read more..." rows pass null for
	 * date and URL.
	 */
	public Map<String, String> createItem(String title, String date, String feed, String url) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_DATE, date);
		item.put(ITEM_FEED, feed);
		item.put(ITEM_URL, url);

		return item;
	}

}
