/*
 * Tests the hit list, which shows places holding bookmarked exhibitors and how many of their
 * booths are still to visit. setUp seeds places, booths, exhibitors and booth links with
 * positional inserts, so column order matters, plus one bookmark flagged as deleted. Tests
 * navigate from the home screen using helpers shared from LocalPlacesTest and read the rows the
 * list adapter builds. A place row opens HitListToVisitFragment for that place, and a link from
 * outside goes through FMUriLauncher to the HitListPlaces activity.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.LocalPlacesTest.click;
import static com.talnora.android.followme.LocalPlacesTest.home;
import static com.talnora.android.followme.LocalPlacesTest.list;
import static com.talnora.android.followme.LocalPlacesTest.open;
import static com.talnora.android.followme.LocalPlacesTest.pane;
import static com.talnora.android.followme.LocalPlacesTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;

/** Hit list: the places holding bookmarked exhibitors, with the booths left to visit. */
@RunWith(RobolectricTestRunner.class)
public class HitListTest {
	private PausedExecutorService tasks;
	private Context ctx;

	@Before
	public void setUp() {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ctx = RuntimeEnvironment.getApplication();
		// places: Hall 2 = rowid 1, Hall 1 = 2, Hall 3 = 3; one booth per exhibitor
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO places VALUES ('Hall 2', 'P2', '2'), ('Hall 1', 'P1', '1'), ('Hall 3', 'P3', '3')");
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO booths VALUES ('1-101', 2), ('1-102', 2), ('2-201', 1), ('3-301', 3)");
		// The doubled quotes are SQL escapes, so the third exhibitor's serverId holds a single
		// quote, which the counts must still match.
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO exhibitors VALUES ('Airbus', 'EX1'), ('Lufthansa', 'EX2'), ('O''Neill', 'EX3''Q'), ('Boeing', 'EX4')");
		// Booth n holds exhibitor n, one booth each.
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO boothExhibitors VALUES (1, 1), (2, 2), (3, 3), (4, 4)");
		// EX4's bookmark has deleted flag 1, so it does not count as a bookmark.
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags VALUES ('EX4', 1)");
	}

	/** Only deleted bookmarks: a dialog explains the hit list and "Hit List No Exhibitors" is logged. */
	@Test
	public void withoutBookmarksItExplains() {
		FragmentActivity home = home(tasks);
		open(tasks, home, "ila2015://hitList");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Only the end of the message is checked.
		assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).endsWith("You must have bookmarked exhibitors in order to use this feature."));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT 1 FROM actionLog WHERE action = 'Hit List No Exhibitors'", null));
		// The dashboard pane stays in place; no hit list opens.
		assertTrue(pane(home) instanceof FMTemplateFragment);
	}

	/** A bookmark whose isDeleted flag is NULL counts: the places list opens. */
	@Test
	public void bookmarkWithoutDeletedFlagOpensThePlaces() {
		// A NULL deleted flag is not taken as deleted, so this bookmark is enough to open the
		// list.
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags VALUES ('EX1', NULL)");
		FragmentActivity home = home(tasks);
		open(tasks, home, "ila2015://hitList");
		assertTrue(pane(home) instanceof HitListPlacesFragment);
	}

	/** Booths left per place (deleted visits do not count, a quoted id does); a place or placeId opens its list. */
	@Test
	public void placesCountTheBoothsLeftToVisit() {
		// Bookmarks EX1 and EX2 (both booths in Hall 1) and the quoted id (Hall 2); EX1 has a
		// visit with flag 0, while EX2's visit has flag 1 and does not count.
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags VALUES ('EX1', 0), ('EX2', 0), ('EX3''Q', 0)");
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorVisits VALUES ('EX1', 1, 0), ('EX2', 1, 1)");
		FragmentActivity home = home(tasks);
		open(tasks, home, "ila2015://hitList");
		ListView places = list(pane(home));
		String rows = "";
		for (int i = 0; i < places.getAdapter().getCount(); i++) {
			View row = places.getAdapter().getView(i, null, places);
			// Row 0 is the explanatory header, which has no caption; the place rows follow it.
			rows += "|" + text(row, R.id.list_complex_title) + (i > 0 ? ": " + text(row, R.id.list_complex_caption) : "");
		}
		// Hall 1: two bookmarked booths, EX1 visited, leaves "1 Out Of 2"; Hall 2: the quoted id,
		// not visited, leaves "1 Out Of 1"; Hall 3 holds only the deleted bookmark and is absent.
		// Hall 1 is listed before Hall 2 although it was inserted after it.
		assertEquals("|Your bookmarked exhibitors can be viewed in an easy-to-follow order. Select a map below to begin."
				+ "|Hall 1: 1 Out Of 2 Booths To Visit|Hall 2: 1 Out Of 1 Booths To Visit", rows);

		// Position 2 is the second place row, Hall 2, whose id is P2.
		click(tasks, places, 2);
		assertTrue(pane(home) instanceof HitListToVisitFragment);
		assertEquals("P2", pane(home).getArguments().getString("placeId"));
		// A placeId in the link skips the places list and opens that place directly.
		open(tasks, home, "ila2015://hitList?placeId=P1");
		assertTrue(pane(home) instanceof HitListToVisitFragment);
		assertEquals("P1", pane(home).getArguments().getString("placeId"));
	}

	/** From another app or a notification: the VIEW link opens HitListPlaces on the places list; Back leaves it. */
	@Test
	public void viewLinkOpensThePlacesList() throws Exception {
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userExhibitorTags VALUES ('EX1', 0)");
		// The syncDate row and theme.json make the show look synced; otherwise, as
		// withoutDatabaseLinksOpenAfterTheSync shows, the link would go to the launch screen.
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO syncInfo VALUES ('syncDate', '1')");
		FileWriter theme = new FileWriter(new File(ctx.getFilesDir(), "theme.json"));
		theme.write("{}");
		theme.close();
		Activity launcher = Robolectric.buildActivity(FMUriLauncher.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("ila2015://hitList"))).setup().get();
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals(HitListPlaces.class.getName(), opened.getComponent().getClassName());
		FragmentActivity screen = Robolectric.buildActivity(HitListPlaces.class, opened).setup().get();
		TestShow.settle(tasks);
		// Row 1 is the first place after the header; with only EX1 bookmarked, Hall 1 has one
		// booth left out of one.
		View row = list(pane(screen)).getAdapter().getView(1, null, list(pane(screen)));
		assertEquals("Hall 1", text(row, R.id.list_complex_title));
		assertEquals("1 Out Of 1 Booths To Visit", text(row, R.id.list_complex_caption));
		screen.onBackPressed();
		// Back on the places screen finishes the activity instead of going to another pane.
		assertTrue(screen.isFinishing());
	}
}
