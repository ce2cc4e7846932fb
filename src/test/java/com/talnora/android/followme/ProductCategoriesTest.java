/*
 * Robolectric tests of the product category browser over the productCategories table. setUp fills
 * that table with five rows across three levels, where NULL marks a missing deeper level. One test
 * calls both getCategoriesCursor methods directly. The others drive the pane layout through
 * helpers shared from LocalPlacesTest, or the standalone ProductCategories and Products
 * activities, with paths passed as the categories list. A value with deeper levels opens the next
 * level and a leaf opens the products list. The last test checks how the productPicture link loads
 * and caches its image.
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
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.webkit.WebView;

import com.talnora.android.followme.ila2015.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** Product categories (Avionics stops at level 1, Tools has a NULL level 2) and the product picture. */
@RunWith(RobolectricTestRunner.class)
public class ProductCategoriesTest {
	private PausedExecutorService tasks;
	private Context ctx;

	@Before
	public void setUp() {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ctx = RuntimeEnvironment.getApplication();
		// Saws has no level 3 and Avionics no level 2, so both are leaves. The Tools row with two
		// NULLs adds nothing below Tools.
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO productCategories VALUES ('Tools', 'Drills', 'Cordless'),"
				+ " ('Tools', 'Drills', 'Corded'), ('Tools', 'Saws', NULL), ('Tools', NULL, NULL), ('Avionics', NULL, NULL)");
	}

	@After
	public void tearDown() {
		TestShow.stopServer();
	}

	/** Both getCategoriesCursor list the distinct non-NULL values of the level below the path. */
	@Test
	public void categoriesCursorPerLevel() {
		// Paths of length 0 to 2 each list the level just below. The root gives Avionics Tools,
		// Tools gives Drills Saws (its NULL row dropped), Tools/Drills gives Corded Cordless, and
		// Tools/Saws gives nothing.
		String[][] paths = { {}, { "Tools" }, { "Tools", "Drills" }, { "Tools", "Saws" } };
		// Pass 0 checks the activity's static method and pass 1 the fragment's; both must build
		// the same string.
		for (int fragment = 0; fragment < 2; fragment++) {
			String levels = "";
			for (String[] path : paths) {
				ArrayList<String> categories = new ArrayList<String>(Arrays.asList(path));
				Cursor c = fragment == 1 ? ProductCategoryFragment.getCategoriesCursor(ctx, categories)
						: ProductCategories.getCategoriesCursor(ctx, categories);
				// A bar opens each path, so the empty Saws level shows as the final bar with
				// nothing after it.
				levels += "|";
				while (c.moveToNext()) {
					// Column 1 is the category name; the expected text also fixes the order,
					// Corded before Cordless.
					levels += c.getString(1) + " ";
				}
			}
			assertEquals("|Avionics Tools |Drills Saws |Corded Cordless |", levels);
		}
	}

	/** products: a value with deeper levels opens its level, the deepest the products; "All", the path label; back keeps each level. */
	@Test
	public void paneDrillsDownToTheProducts() {
		FragmentActivity home = home(tasks);
		open(tasks, home, "ila2015://products");
		assertEquals("[Avionics, Tools]", rows(list(pane(home))).toString());
		// At the root the all button is labelled for every product.
		assertEquals("All Products", text(pane(home).getView().findViewById(R.id.allButton), R.id.list_complex_title));
		// Avionics has no level 2, so tapping it opens the products pane at once with the path
		// [Avionics].
		click(tasks, list(pane(home)), 0);
		assertEquals("[Avionics]", products(home));
		back(home);

		click(tasks, list(pane(home)), 1);
		assertEquals("[Drills, Saws]", rows(list(pane(home))).toString());
		// At level 2 the all button's label names the path.
		assertEquals("All Tools", text(pane(home).getView(), R.id.allExhibitorsButton));
		click(tasks, list(pane(home)), 0);
		assertEquals("[Corded, Cordless]", rows(list(pane(home))).toString());
		assertEquals(View.VISIBLE, pane(home).getView().findViewById(R.id.allExhibitorsButton).getVisibility());
		click(tasks, list(pane(home)), 1);
		// Cordless is a leaf at level 3, so the products pane gets the full three-part path.
		assertEquals("[Tools, Drills, Cordless]", products(home));
		back(home);
		assertEquals("[Corded, Cordless]", rows(list(pane(home))).toString());
		// Back restores level 3 with its rows, and the label joins both path parts with a comma.
		assertEquals("All Tools, Drills", text(pane(home).getView(), R.id.allExhibitorsButton));
		back(home);
		// The second back leads to the Tools level, so its all button opens products for the path
		// [Tools].
		pane(home).getView().findViewById(R.id.allButton).performClick();
		settle(tasks);
		assertEquals("[Tools]", products(home));
	}

	/** products pane: a second tap on the level still shown goes from that level's own path. */
	@Test
	public void paneSecondTapKeepsTheLevelsPath() {
		FragmentActivity home = home(tasks);
		open(tasks, home, "ila2015://products");
		ListView root = list(pane(home));
		// This first tap is not settled, so the Avionics work is still queued when Tools is tapped
		// on the same root list. The second tap must use the root's own path and give [Drills,
		// Saws].
		root.performItemClick(null, 0, root.getAdapter().getItemId(0));
		click(tasks, root, 1);
		assertTrue(pane(home) instanceof ProductCategoryFragment);
		assertEquals("[Drills, Saws]", rows(list(pane(home))).toString());
		back(home);
		// Back then reveals the products pane from the first, unsettled tap.
		assertEquals("[Avionics]", products(home));
	}

	/** FMUriLauncher products: ProductCategories (Products when a product is named); rows open the next level or Products; back keeps each level. */
	@Test
	public void activityDrillsDownToTheProducts() {
		// handleProductAction sends a map that names a product to Products; an empty map gives the
		// ProductCategories root.
		assertEquals(Products.class.getName(), Products.handleProductAction(ctx,
				new HashMap<String, String>(Collections.singletonMap("product", "PR1"))).getComponent().getClassName());
		Intent open = Products.handleProductAction(ctx, new HashMap<String, String>());
		ProductCategories root = Robolectric.buildActivity(ProductCategories.class, open).setup().get();
		assertEquals("[Avionics, Tools]", rows(root.getListView()).toString());
		click(tasks, root.getListView(), 1);
		// Tools has deeper levels, so the tap starts another ProductCategories, which the test
		// builds from the started intent.
		ActivityController<ProductCategories> toolsScreen = Robolectric.buildActivity(ProductCategories.class, shadowOf(root).getNextStartedActivity()).setup();
		ProductCategories tools = toolsScreen.get();
		assertEquals("All Tools", text(tools.getWindow().getDecorView(), R.id.allExhibitorsButton));
		assertEquals("[Drills, Saws]", rows(tools.getListView()).toString());
		// The all button passes only the current path, [Tools], in the categories extra.
		tools.findViewById(R.id.allExhibitorsButton).performClick();
		assertEquals("[Tools]", shadowOf(tools).getNextStartedActivity().getStringArrayListExtra("categories").toString());
		// Saws is a leaf, so it starts Products with the path [Tools, Saws].
		click(tasks, tools.getListView(), 1);
		Intent saws = shadowOf(tools).getNextStartedActivity();
		assertEquals(Products.class.getName(), saws.getComponent().getClassName());
		assertEquals("[Tools, Saws]", saws.getStringArrayListExtra("categories").toString());

		// Back after picks at two levels: each level shows its own label and rows again
		toolsScreen.pause().stop().restart().start().resume();
		// After the lifecycle round trip that stands for coming back from Products, tapping Drills
		// must still start from [Tools].
		click(tasks, tools.getListView(), 0);
		ActivityController<ProductCategories> drillsScreen = Robolectric.buildActivity(ProductCategories.class, shadowOf(tools).getNextStartedActivity()).setup();
		click(tasks, drillsScreen.get().getListView(), 1);
		assertEquals("[Tools, Drills, Cordless]", shadowOf(drillsScreen.get()).getNextStartedActivity().getStringArrayListExtra("categories").toString());
		// Each screen brought back must show its own label and rows, not those of the deeper
		// screen opened from it.
		drillsScreen.pause().stop().restart().start().resume();
		assertEquals("All Tools, Drills", text(drillsScreen.get().getWindow().getDecorView(), R.id.allExhibitorsButton));
		assertEquals("[Corded, Cordless]", rows(drillsScreen.get().getListView()).toString());
		toolsScreen.pause().stop().restart().start().resume();
		assertEquals("All Tools", text(tools.getWindow().getDecorView(), R.id.allExhibitorsButton));
		assertEquals("[Drills, Saws]", rows(tools.getListView()).toString());
	}

	/** productPicture: without a local copy the URL (cached meanwhile), then the local copy. */
	@Test
	public void pictureFromTheCacheElseCachedFirst() throws Exception {
		// Only this test starts the show server, which serves the picture.
		TestShow.startServer();
		String url = "http://127.0.0.1:" + TestShow.server.getPort() + "/ila2015/pictures/stage.jpg";
		FragmentActivity home = home(tasks);
		// The URL is encoded so its colons and slashes stay inside the url parameter.
		String link = "ila2015://productPicture?title=Stage&url=" + Uri.encode(url);
		open(tasks, home, link);
		// On the first open there is no local copy, so the WebView loads the remote URL while the
		// image is cached.
		assertEquals(url, shadowOf((WebView) pane(home).getView().findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals("Stage", home.getActionBar().getTitle().toString());
		// A non-empty file at the path localURLForURL gives shows that the first open stored the
		// download.
		Uri local = ImageCaching.localURLForURL(ctx, url, false);
		assertTrue(new java.io.File(local.getPath()).length() > 0);

		open(tasks, home, link);
		// The second open finds that copy and loads its local URI instead of the remote one.
		assertEquals(local.toString(), shadowOf((WebView) pane(home).getView().findViewById(R.id.webview)).getLastLoadedUrl());
	}

	private void back(FragmentActivity home) {
		home.onBackPressed();
		settle(tasks);
	}

	/** The category path of the products pane now shown. */
	private static String products(FragmentActivity home) {
		// The pane type is checked first, so a wrong screen fails here rather than on a missing
		// argument.
		assertTrue(pane(home) instanceof ProductsListFragment);
		// String.valueOf gives the list's text, such as [Tools, Drills, Cordless], and turns a
		// missing argument into "null".
		return String.valueOf(pane(home).getArguments().get("categories"));
	}
}
