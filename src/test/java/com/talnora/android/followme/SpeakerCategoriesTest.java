/*
 * Robolectric tests of the list of speaker types, in both the pane fragment opened by the
 * "speakers" link and the standalone SpeakerCategories activity. No server is used: setup writes
 * five type rows straight into the show database, so their rowids are 1 to 5 in insert order. Both
 * screens share assertRows, which checks the titles and item ids: the NULL type is not listed, and
 * the other types are capitalized and sorted. The row and pane helpers come from LocalPlacesTest.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.LocalPlacesTest.click;
import static com.talnora.android.followme.LocalPlacesTest.home;
import static com.talnora.android.followme.LocalPlacesTest.list;
import static com.talnora.android.followme.LocalPlacesTest.open;
import static com.talnora.android.followme.LocalPlacesTest.pane;
import static com.talnora.android.followme.LocalPlacesTest.rows;
import static com.talnora.android.followme.TestShow.settle;
import static com.talnora.android.followme.LocalPlacesTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.talnora.android.followme.ila2015.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;

/** Speaker types keynote (rowid 1), Panelist (2), panelist (3), "" (4) and a NULL type (5). */
@RunWith(RobolectricTestRunner.class)
public class SpeakerCategoriesTest {
	private PausedExecutorService tasks;
	private Context ctx;

	@Before
	public void setUp() {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ctx = RuntimeEnvironment.getApplication();
		// The five types are inserted in the order that gives the rowids used throughout the
		// assertions.
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO speakerTypes VALUES ('keynote'), ('Panelist'), ('panelist'), (''), (NULL)");
	}

	/** speakers: a capitalized row per type (the empty one too) opens its speakers by id; "All" opens all. */
	@Test
	public void paneListsTypesAndOpensTheirSpeakers() {
		FragmentActivity home = home(tasks);
		open(tasks, home, "ila2015://speakers");
		ListView types = list(pane(home));
		assertRows(types);
		assertEquals("Browse by Speaker Type", text(pane(home).getView(), R.id.list_header_title));
		View all = pane(home).getView().findViewById(R.id.allButton);
		assertEquals("All Speakers", text(all, R.id.list_complex_title));
		// Row 0 is the empty type, rowid 4, so the speakers list receives that id.
		click(tasks, types, 0);
		assertTrue(pane(home) instanceof SpeakersListFragment);
		assertEquals(4, pane(home).getArguments().getLong("speakerTypeId"));
		home.onBackPressed();
		settle(tasks);
		pane(home).getView().findViewById(R.id.allButton).performClick();
		settle(tasks);
		assertTrue(pane(home) instanceof SpeakersListFragment);
		// The All button opens the speakers list with no arguments, so no type filter is applied.
		assertNull(pane(home).getArguments());

		// A type in the link changes the label of the All button to name that type.
		open(tasks, home, "ila2015://speakers?speakerType=Keynote");
		assertEquals("All Speaker Types Keynote", text(pane(home).getView().findViewById(R.id.allButton), R.id.list_complex_title));
	}

	/** FMUriLauncher speakers: SpeakerCategories (Speakers without types); rows and allSpeakersButton start Speakers. */
	@Test
	public void activityListsTypesAndStartsSpeakers() {
		// With an empty parameter map and types present, the handler returns an intent for the
		// categories activity.
		Intent open = Speakers.handleSpeakersAction(ctx, new HashMap<String, String>());
		SpeakerCategories categories = Robolectric.buildActivity(SpeakerCategories.class, open).setup().get();
		assertRows(categories.getListView());
		// Row 1 is Keynote, rowid 1, which is passed as the speakerTypeId extra.
		click(tasks, categories.getListView(), 1);
		Intent keynote = shadowOf(categories).getNextStartedActivity();
		assertEquals(Speakers.class.getName(), keynote.getComponent().getClassName());
		assertEquals(1, keynote.getLongExtra("speakerTypeId", 0));
		categories.findViewById(R.id.allSpeakersButton).performClick();
		Intent all = shadowOf(categories).getNextStartedActivity();
		assertEquals(Speakers.class.getName(), all.getComponent().getClassName());
		assertNull(all.getExtras());

		// Only the NULL type (rowid 5) is left, and it is never listed, so the handler goes
		// straight to Speakers.
		FMDatabase.getDatabase(ctx).execSQL("DELETE FROM speakerTypes WHERE type IS NOT NULL");
		assertEquals(Speakers.class.getName(), Speakers.handleSpeakersAction(ctx, new HashMap<String, String>()).getComponent().getClassName());
	}

	/** "" (4), Keynote (1), then the two Panelist spellings (2, 3) in either order. */
	private static void assertRows(ListView types) {
		assertEquals("[, Keynote, Panelist, Panelist]", rows(types).toString());
		assertEquals(4, types.getAdapter().getItemId(0));
		assertEquals(1, types.getAdapter().getItemId(1));
		// The two Panelist rows are rowids 2 and 3 in either order, so only their sum, 5, is
		// fixed.
		assertEquals(5, types.getAdapter().getItemId(2) + types.getAdapter().getItemId(3));
	}
}
