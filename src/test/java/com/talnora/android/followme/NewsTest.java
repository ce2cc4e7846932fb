/*
 * Robolectric tests of the news screens, reached through the app's link launchers. Each test
 * starts the local show server and must sync the show first, because every count and title below
 * comes from that synced sample data. AsyncTask work goes to a paused executor, so background
 * loads only finish when the test passes that executor to TestShow.settle. The first test drives
 * the standalone NewsList activity. The second drives NewsListFragment inside a panes activity and
 * deletes newsItems rows to reach the flat-list and empty cases.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** News lists on the sample show: feeds "Aerospace Blog" (1 post), "ILA News" (5), "Press" (2). */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	/**
	 * Holds queued AsyncTask work until a test lets it run through TestShow.settle, so each test
	 * decides when loads and clicks take effect.
	 */
	private PausedExecutorService tasks;

	@Before
	public void setUp() throws Exception {
		tasks = new PausedExecutorService();
		// This must happen before anything starts an AsyncTask; a task started earlier would not
		// go to this queue.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		TestShow.startServer();
		assertTrue(TestShow.sync(RuntimeEnvironment.getApplication()));
	}

	@After
	public void tearDown() {
		// Discards tasks still queued so none of them runs into the next test.
		tasks.shutdownNow();
		TestShow.stopServer();
	}

	/** ila2015://news groups three feeds (newest first, time in the show's zone); a post of a later feed opens its own permalink, "Read more..." its feed alone. */
	@Test
	public void newsLinkGroupsFeedsAndOpensTheTappedPost() {
		// The plain activity only serves as a context for FMUriLauncher; the intent it started is
		// read back from its shadow and used to build NewsList.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FMUriLauncher.launchUri(host, Uri.parse("ila2015://news"));
		NewsList news = Robolectric.buildActivity(NewsList.class, shadowOf(host).getNextStartedActivity()).setup().get();
		ListView list = news.getListView();
		// 3 headers, 1 + 3 + 2 posts, a "Read more..." row per feed
		assertEquals(12, list.getCount());
		// Rows run as header, posts, then "Read more..." for each feed. The first feed fills 0-2,
		// the second 3-7 with its three posts at 4-6, and Press fills 8-11. So position 4 is the
		// newest post of the second feed and 9 is the first Press post.
		Map<?, ?> newest = (Map<?, ?>) list.getItemAtPosition(4);
		assertEquals("Flight display schedule", newest.get("title"));
		assertEquals("Posted at Wednesday, May 20 at 10:00", newest.get("date"));

		// Position 9 is a post row, so after settling it starts an intent whose data is that
		// post's own permalink rather than a feed list.
		list.performItemClick(null, 9, 9);
		TestShow.settle(tasks);
		assertEquals("https://www.ila-berlin.de/en/press/opening", shadowOf(news).getNextStartedActivity().getDataString());
		// Position 2 is the first feed's "Read more..." row. Its intent names the feed in
		// feedName, and a NewsList built from it lists only that feed's single post.
		list.performItemClick(null, 2, 2);
		TestShow.settle(tasks);
		Intent more = shadowOf(news).getNextStartedActivity();
		assertEquals("Aerospace Blog", more.getStringExtra("feedName"));
		assertEquals(1, Robolectric.buildActivity(NewsList.class, more).setup().get().getListView().getCount());
	}

	/** In panes "Read more..." follows only a feed with more than three posts; one feed gives the flat list, no items the empty text. */
	@Test
	public void newsPaneReadMoreRuleFlatListAndEmptyText() {
		FragmentActivity panes = Robolectric.buildActivity(FlexibleActionBarActivity.class).setup().get();
		ListView list = openNews(panes);
		List<Integer> readMore = new ArrayList<Integer>();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Map && "Read more...".equals(((Map<?, ?>) item).get("title"))) {
				readMore.add(i);
			}
		}
		// Only the five-post feed gets the row. The first feed takes 0-1, the second feed's header
		// is at 2 with three posts at 3-5, so its "Read more..." lands at 6. The feeds with one
		// and two posts get none.
		assertEquals(Arrays.asList(6), readMore);
		list.performItemClick(null, 6, 6);
		TestShow.settle(tasks);
		// In panes the tap replaces the content fragment instead of starting an activity, so the
		// feed name is read from the new fragment's arguments, and its list shows all five posts.
		assertEquals("ILA News", current(panes).getArguments().getString("feedName"));
		assertEquals(5, ((ListView) current(panes).parentView.findViewById(android.R.id.list)).getCount());

		// With only Press left there is a single feed, so the fragment shows a flat cursor list
		// with no headers or "Read more..." row: 2 rows, each a Cursor whose column 1 is the
		// title.
		FMDatabase.getDatabase(panes).execSQL("DELETE FROM newsItems WHERE feedName <> 'Press'");
		list = openNews(panes);
		assertEquals(2, list.getCount());
		assertEquals("Opening press conference", ((Cursor) list.getItemAtPosition(0)).getString(1));

		// With no rows left the list is empty, and the fragment's empty view shows the fixed
		// message.
		FMDatabase.getDatabase(panes).execSQL("DELETE FROM newsItems");
		list = openNews(panes);
		TextView empty = (TextView) current(panes).parentView.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("There are currently no News items.", empty.getText().toString());
	}

	/**
	 * Launches the news link from whatever fragment is in the content pane, settles the load, and
	 * returns the list of the fragment shown afterwards. Callers reopen the screen after each
	 * database change to see the new rows.
	 */
	private ListView openNews(FragmentActivity panes) {
		PanesURILauncher.launchUri(panes, Uri.parse("ila2015://news"), current(panes));
		TestShow.settle(tasks);
		return (ListView) current(panes).parentView.findViewById(android.R.id.list);
	}

	/**
	 * Casting throws ClassCastException if a fragment of another type holds the content pane.
	 */
	private static NewsListFragment current(FragmentActivity panes) {
		return (NewsListFragment) panes.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID);
	}
}
