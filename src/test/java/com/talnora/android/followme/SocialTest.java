/*
 * Robolectric tests of the social screen, which has one tab per feed in the show's social record,
 * each with its own page. Setup syncs with the local show server and opens the "social" app link
 * from a plain activity. It then builds SocialActivity from the intent that link started, so the
 * route through FMUriLauncher is covered as well. AsyncTasks go to a paused executor and run only
 * on TestShow.settle. The tests check tab pages, tweet taps and the post button, the offline
 * cache, cursor closing, which pictures page receives camera results, and upload results sent back
 * to the fragment.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.ila2015.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/** The social screen of the sample show: Twitter, RSS "News" (feed "ILA News"), URL "Website", Pictures "Photos", and an Instagram entry. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	private PausedExecutorService tasks;
	private SocialActivity social;
	private SocialFragment fragment;

	@Before
	public void setUp() throws Exception {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		TestShow.startServer();
		// The sync must succeed, or every tab below would be built from an empty show.
		assertTrue(TestShow.sync(RuntimeEnvironment.getApplication()));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FMUriLauncher.launchUri(host, Uri.parse("ila2015://social"));
		TestShow.settle(tasks);
		// The activity is built from the intent the link launcher started, so it receives the same
		// extras the app would pass.
		social = Robolectric.buildActivity(SocialActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		TestShow.settle(tasks);
		fragment = (SocialFragment) current();
	}

	@After
	public void tearDown() {
		// Pending Crouton messages are cancelled so none stay queued for the next test.
		Crouton.cancelAllCroutons();
		tasks.shutdownNow();
		TestShow.stopServer();
	}

	/** One tab per known service in record order; the first page is shown and loaded; a tab shows its page; app links of the URL page go to the router, not the WebView. */
	@Test
	public void tabsFromTheRecordAndTheirPages() {
		String[] names = { "Twitter", "News", "Website", "Photos" };
		// Four names are checked against the five entries named in the class comment, so the fifth
		// entry produces no tab.
		assertEquals(names.length, fragment.tabWidget.getTabCount());
		for (int i = 0; i < names.length; i++) {
			assertTrue(shows(fragment.tabWidget.getChildTabViewAt(i), names[i]));
		}
		assertEquals("Twitter", social.getActionBar().getTitle());
		SocialTwitterFeed twitter = (SocialTwitterFeed) fragment.tabController.getCurrentPage();
		View row = twitter.postsList.getAdapter().getView(0, null, twitter.postsList);
		assertTrue(shows(row, "ILA_Berlin"));
		// The tweet text and its formatted time are shown in one view, separated by a newline.
		assertTrue(shows(row, "Gates open at 10:00 today! #ILA2015\nWednesday, May 20 at 10:00"));

		fragment.tabWidget.getChildTabViewAt(1).performClick();
		TestShow.settle(tasks);
		assertEquals("News", social.getActionBar().getTitle());
		SocialRssFeed rss = (SocialRssFeed) fragment.tabController.getCurrentPage();
		// The news page lists five posts from the served feed.
		assertEquals(5, rss.postsList.getAdapter().getCount());

		fragment.tabWidget.getChildTabViewAt(2).performClick();
		TestShow.settle(tasks);
		WebView web = (WebView) fragment.tabController.getCurrentPage().getView().findViewById(R.id.webview);
		// The WebViewClient is called directly, as if the page had followed an app link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ila2015://news");
		TestShow.settle(tasks);
		// The last loaded URL is still the site, so the app link never reached the WebView; it
		// opened the news pane instead.
		assertEquals("https://www.ila-berlin.de/en", shadowOf(web).getLastLoadedUrl());
		assertTrue(current() instanceof NewsListFragment);
	}

	/** A tweet opens its status page; without a stored token the post button opens the sign-in stand-in. */
	@Test
	public void tweetTapAndPostButton() {
		SocialTwitterFeed twitter = (SocialTwitterFeed) fragment.tabController.getCurrentPage();
		// Position 1 is the second tweet, whose status URL is built from its author and id.
		twitter.postsList.performItemClick(null, 1, 1);
		TestShow.settle(tasks);
		assertEquals("http://twitter.com/AirbusGroup/status/600000000000000002", current().getArguments().getString("url"));
		assertEquals("Twitter - AirbusGroup", social.getActionBar().getTitle());
		social.onBackPressed();
		TestShow.settle(tasks);
		// The first action bar item is the post button; with no stored token it must open the
		// sign-in fragment.
		fragment.actionbarMenuItems.get(0).performClick();
		TestShow.settle(tasks);
		assertTrue(current() instanceof TwitterAuthFragment);
	}

	/** With the server down the Twitter page shows the cached twitter.json; with no cache, no tweets. */
	@Test
	public void twitterFallsBackToCache() {
		SocialTwitterFeed twitter = (SocialTwitterFeed) fragment.tabController.getCurrentPage();
		ListAdapter online = twitter.postsList.getAdapter();
		assertEquals(2, online.getCount());
		TestShow.serverDown();
		// The refresh runs while the server is down, so the page must load its tweets from the
		// file written by the earlier online load.
		twitter.onRefresh();
		TestShow.settle(tasks);
		// An offline refresh still installs a new adapter, and it holds the same two cached
		// tweets.
		assertNotSame(online, twitter.postsList.getAdapter());
		assertEquals(2, twitter.postsList.getAdapter().getCount());
		// The delete must succeed, which proves the online load wrote twitter.json to the files
		// directory.
		assertTrue(new File(social.getFilesDir(), "twitter.json").delete());
		twitter.onRefresh();
		TestShow.settle(tasks);
		assertEquals(0, twitter.postsList.getAdapter().getCount());
	}

	/** A refresh of the news page closes the cursor of the list it replaces. */
	@Test
	public void newsRefreshClosesOldCursor() {
		fragment.tabWidget.getChildTabViewAt(1).performClick();
		TestShow.settle(tasks);
		SocialRssFeed rss = (SocialRssFeed) fragment.tabController.getCurrentPage();
		CursorAdapter old = (CursorAdapter) rss.postsList.getAdapter();
		rss.onRefresh();
		TestShow.settle(tasks);
		// Either a cursor that was detached or one that was closed is accepted; an open cursor
		// left on the old adapter fails.
		assertTrue(old.getCursor() == null || old.getCursor().isClosed());
		assertEquals(5, rss.postsList.getAdapter().getCount());
	}

	/** A camera result without an image, before any photo was taken, does nothing; after the screen's view is rebuilt only its new pictures page opens a caption dialog. */
	@Test
	public void pictureBroadcastsReachOnlyTheLivePage() {
		// Page index 3 is the Photos tab. This reference becomes stale once the view is rebuilt
		// below.
		SocialPictures old = (SocialPictures) fragment.tabController.getPages().get(3);
		// A null image stands for a camera result with no picture, which must not open a caption
		// dialog.
		SocialPictures.onTakePicture(social, null);
		TestShow.settle(tasks);
		assertEquals(null, old.captionPictureDialog);
		((SocialTwitterFeed) fragment.tabController.getCurrentPage()).postsList.performItemClick(null, 1, 1);
		TestShow.settle(tasks);
		social.onBackPressed();
		TestShow.settle(tasks);
		// The file does not exist; only delivery of the result to a page is checked here, not the
		// image.
		SocialPictures.onChoosePicture(social, Uri.parse("file:///none.jpg"));
		TestShow.settle(tasks);
		assertEquals(null, old.captionPictureDialog);
		// The pages are read again, so this is the new Photos page, and only it opened the dialog.
		assertTrue(((SocialPictures) fragment.tabController.getPages().get(3)).captionPictureDialog.isShowing());
	}

	/** Upload results (request 1009) come back to the fragment: Crouton, log, and a pictures refresh when online. */
	@Test
	public void uploadResultForwarding() {
		// A one-element array lets the anonymous receiver increase a counter the test can read.
		final int[] refreshes = { 0 };
		LocalBroadcastManager.getInstance(social).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshes[0]++;
			}
		}, new IntentFilter("updateSocialPictures"));
		Intent upload = new Intent(social, UploadPicture.class);
		// Request code 1009 routes the result back to the fragment instead of to the activity
		// alone.
		fragment.launchActivityForResult(upload, 1009);
		shadowOf(social).receiveResult(upload, Activity.RESULT_OK, null);
		TestShow.settle(tasks);
		assertTrue(shows(social.getWindow().getDecorView(), "Your picture has been uploaded."));
		// A successful upload while online sends exactly one updateSocialPictures broadcast.
		assertEquals(1, refreshes[0]);
		// The success message is removed so that the failure message is checked on its own.
		Crouton.cancelAllCroutons();
		fragment.launchActivityForResult(upload, 1009);
		shadowOf(social).receiveResult(upload, Activity.RESULT_CANCELED, null);
		TestShow.settle(tasks);
		assertTrue(shows(social.getWindow().getDecorView(), "There was an error uploading this picture. Please try again later."));
		// Both results are written to the action log, one row per outcome.
		assertTrue(UserDatabase.queryHasResults(social, "SELECT 1 FROM actionLog WHERE action = ?", new String[] { "Photo Upload Successful" }));
		assertTrue(UserDatabase.queryHasResults(social, "SELECT 1 FROM actionLog WHERE action = ?", new String[] { "Photo Upload Failed" }));
	}

	private Fragment current() {
		return social.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID);
	}

	/**
	 * Searches v and its children depth first and returns true at the first TextView whose whole
	 * text equals text. The loop condition stops at once for views that are not groups.
	 */
	static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
