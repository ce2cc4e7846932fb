/*
 * Robolectric tests of the screen for sharing an exhibitor, product or session with friends,
 * opened through app links inside the dashboard activity. Before each test a local show server is
 * started and synced, and AsyncTasks are sent to a paused executor, so queued work runs only when
 * TestShow.settle is called after each step that loads data. The helpers always look up the
 * fragment in the content pane again, because each navigation replaces it. The tests cover the
 * case with no friends, where sharing goes through the system chooser, and the case with friends,
 * where a selection becomes the arguments of SendMessageFragment.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.ila2015.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ShareFriendsTest {
	/**
	 * AsyncTask work is collected here instead of running at once; it runs only in TestShow.settle
	 * or when shut down.
	 */
	private PausedExecutorService tasks;
	private FragmentActivity activity;

	@Before
	public void setUp() throws Exception {
		tasks = new PausedExecutorService();
		// This must come before the activity is built, or tasks started during its creation would
		// use the real executor and slip past settle.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		TestShow.startServer();
		// The sync fills the show database before the activity is built, so the first screen has
		// data to render.
		TestShow.sync(RuntimeEnvironment.getApplication());
		activity = Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
		TestShow.settle(tasks);
	}

	@After
	public void tearDown() {
		TestShow.stopServer();
		tasks.shutdownNow();
	}

	@Test
	public void noFriendsSharesThroughOtherApps() {
		ShareFriendsListFragment share = open("share?exhibitor=EX1");
		TextView noFriends = (TextView) activity.findViewById(R.id.noFriendsTv);
		assertEquals(View.VISIBLE, noFriends.getVisibility());
		assertTrue(noFriends.getText().toString().startsWith("You don't currently have any friends at ILA Berlin Air Show 2015 to share"));
		// With no friends there is nothing to select, so both the next button and the search bar
		// are hidden.
		assertEquals(View.GONE, share.next.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.search_bar).getVisibility());
		// The shared text is the item's name, a space, then its web link. The same format is
		// checked for the product below.
		assertEquals("Airbus Group http://links.example/ila2015/exhibitor?exhibitor=EX1", sharedElsewhere());

		open("share?product=PR1");
		assertEquals("Cordless Rivet Drill http://links.example/ila2015/product?product=PR1", sharedElsewhere());

		// A link naming no exhibitor, product or session still opens the list
		open("share?from=menu");
		// With no friends the adapter holds exactly one row, which is the row that sharedElsewhere
		// taps at position 0.
		assertEquals(1, list().getAdapter().getCount());
	}

	@Test
	public void friendsAreToggledAndSentTheSession() {
		// The three friends store a missing thumbnail as SQL NULL, as the text 'null' and as an
		// empty string, so rows must render with each.
		UserDatabase.getDatabase(activity).execSQL("INSERT INTO friends (serverId, firstName, lastName, profileThumbUrl) VALUES "
				+ "('F1', 'Eva', 'Zimmer', NULL), ('F2', 'Anna', 'Adams', 'null'), ('F3', 'Max', 'Meyer', '')");
		ShareFriendsListFragment share = open("share?session=S1");
		assertEquals(View.GONE, activity.findViewById(R.id.noFriendsTv).getVisibility());
		assertEquals(View.VISIBLE, share.next.getVisibility());
		// Friends start at position 1 and are ordered by last name (Adams, Meyer, Zimmer).
		// Ordering by first name would put Max, not Eva, at position 3.
		assertEquals("Anna Adams", title(1));
		assertEquals("Eva Zimmer", title(3));

		// The next button is pressed with nothing selected, so a titled warning dialog must appear
		// instead of navigation.
		share.next.performClick();
		TestShow.settle(tasks);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No friends selected", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();

		click(1);
		assertEquals(View.VISIBLE, checkMark(1));
		assertEquals(View.INVISIBLE, checkMark(2));
		// A single selected friend is passed as "id", and no "ids" list is passed.
		Bundle args = next(share);
		assertEquals("F2", args.getString("id"));
		assertFalse(args.containsKey("ids"));
		assertEquals("Opening Keynote http://links.example/ila2015/event?event=S1", args.getString("message"));
		// The default of true makes this pass only if "inSidebar" is present and false.
		assertFalse(args.getBoolean("inSidebar", true));
		assertEquals(0, args.getInt("initialFragmentIndex"));

		// Going back builds a new share fragment, so the reference is fetched again and the
		// earlier selection is gone.
		activity.onBackPressed();
		TestShow.settle(tasks);
		share = (ShareFriendsListFragment) current();
		// Taps toggle rows: 2 turns F3 on, 3 turns F1 on, 1 turns F2 on (the old selection was
		// cleared), and the second tap on 3 turns F1 off, which leaves {F2, F3}.
		click(2);
		click(3);
		click(1);
		click(3);
		assertEquals(View.INVISIBLE, checkMark(3));
		args = next(share);
		assertFalse(args.containsKey("id"));
		// Several friends go in "ids" and no "id" is set; the values are compared as sets because
		// their order is not fixed.
		assertEquals(new HashSet<String>(Arrays.asList("F2", "F3")), new HashSet<String>(args.getStringArrayList("ids")));
	}

	private ShareFriendsListFragment open(String link) {
		// The current pane is passed as the fragment the link is opened from; settle then runs any
		// loading the new pane starts.
		PanesURILauncher.launchUri(activity, Uri.parse("ila2015://" + link), current());
		TestShow.settle(tasks);
		return (ShareFriendsListFragment) current();
	}

	private String sharedElsewhere() {
		// Row 0 is tapped with an id of -1 and no view, the same as a list tap on the
		// share-elsewhere row.
		list().performItemClick(null, 0, -1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent in EXTRA_INTENT, and the shared text is read
		// from that inner intent.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	private Bundle next(ShareFriendsListFragment share) {
		share.next.performClick();
		TestShow.settle(tasks);
		// This fails fast if the next button did not open the message screen, before its arguments
		// are read.
		assertEquals(SendMessageFragment.class, current().getClass());
		return current().getArguments();
	}

	private void click(int position) {
		list().performItemClick(null, position, 0);
		TestShow.settle(tasks);
	}

	private int checkMark(int position) {
		// A new row view is built with no view to reuse, so the arrow's visibility shows only the
		// adapter's current selection.
		return list().getAdapter().getView(position, null, list()).findViewById(R.id.arrow).getVisibility();
	}

	private String title(int position) {
		View row = list().getAdapter().getView(position, null, list());
		return ((TextView) row.findViewById(R.id.list_complex_title)).getText().toString();
	}

	private ListView list() {
		return (ListView) current().getView().findViewById(android.R.id.list);
	}

	private Fragment current() {
		// The pane layout shows its current content fragment in the container with this id.
		return activity.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID);
	}
}
