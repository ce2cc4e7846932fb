/*
 * Robolectric tests of the local-places screens. setUp writes a show record and a block-structured
 * theme into the app's files directory and inserts four places. Each test then opens a screen by
 * link and reads back the list rows, the HTML handed to the web view and the map view. AsyncTasks
 * go to a paused executor, so every step that can start background work is followed by a settle
 * that drains it. The static helpers at the end take that executor as an argument instead of
 * reading the field.
 */
package com.talnora.android.followme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.ila2015.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Local places: categories, the places of one, a place's page and map (pane and activity). */
@RunWith(RobolectricTestRunner.class)
public class LocalPlacesTest {
	/**
	 * Collects the AsyncTasks queued during a test. None of them runs until a settle drains the
	 * executor, which keeps the order of background work fixed.
	 */
	private PausedExecutorService tasks;
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		tasks = new PausedExecutorService();
		// This runs before any activity is built, so the activity's startup work also lands on the
		// paused executor.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ctx = RuntimeEnvironment.getApplication();
		// The Category caption 'Kind' becomes the 'Browse by Kind' header. The theme block's
		// content is appended to the pane page, as the end of place 3's page shows.
		write("show.json", new JSONObject("{captions: {Category: 'Kind'}, features: {themeSettings: {a: 1},"
				+ " themeBlock: {content: '<i>Air Show</i>'}}}"));
		// Two templates are nested with b(). 'detail' renders the pane page as an h1 title,
		// [NAME=VALUE] attribute rows, a description paragraph and the theme block. 'localPlace'
		// renders the activity page as [ATTRIBUTENAME=ATTRIBUTEVALUE] rows plus the description.
		// The bracket markup keeps the asserted HTML short.
		write("theme.json", new JSONObject().put("templates", new JSONObject().put("LocalPlaces", new JSONObject()
				.put("detail", b("main", b("content", b("section", b("item", b("title", "<h1>{TEXT}</h1>")
						+ b("table", b("table_row", "[{NAME}={VALUE}]")) + b("paragraph", "<p>{TEXT}</p>"))))
						+ b("showthemeblock", "{SHOWTHEMEBLOCK}")))
				.put("localPlace", b("main", b("attributes", b("row", "[{ATTRIBUTENAME}={ATTRIBUTEVALUE}]"))
						+ b("description", "<p>{DESCRIPTION}</p>"))))));
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO syncInfo VALUES ('syncDate', '1')");
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO localPlaces VALUES "
				+ "('Harbour Hotel', 'Desk: desk@harbour.example', 'harbour.example', '1 Quay St', 52.5, 13.25, 'LP1', '+49 30 1', 'Hotel'),"
				+ "('Grand Inn', NULL, 'http://grand.example', '2 Main St', 52.25, 13.5, 'LP2', NULL, 'HOTEL'),"
				+ "('Airport Desk', 'Shuttles', NULL, 'Terminal A', NULL, NULL, 'LP3', '+49 30 5', 'Transport'),"
				+ "('Kiosk', NULL, NULL, NULL, NULL, NULL, 'LP4', NULL, '')");
	}

	/** localPlaces: a row per type (case folded, empty left out); a type or "All Places" lists places by name; a place shows page and pin. */
	@Test
	public void categoriesListPlacesAndAPlacePage() {
		FragmentActivity home = home(tasks);
		open(tasks, home, "ila2015://localPlaces");
		// Only two categories appear, because the two case variants merge and the empty type adds
		// none. The list is upper-cased because the test does not check which spelling the merged
		// row shows.
		assertEquals("[HOTEL, TRANSPORT]", rows(list(pane(home))).toString().toUpperCase());
		assertEquals("Browse by Kind", text(pane(home).getView(), R.id.list_header_title));
		// Row 0 is the hotel category. Its places are sorted by name, so place 2 comes before
		// place 1 even though it was inserted later.
		click(tasks, list(pane(home)), 0);
		assertEquals("[Grand Inn, Harbour Hotel]", rows(list(pane(home))).toString());

		// Back returns to the category list, which holds the All Places button.
		home.onBackPressed();
		TestShow.settle(tasks);
		View all = pane(home).getView().findViewById(R.id.allButton);
		assertEquals("All Places", text(all, R.id.list_complex_title));
		all.performClick();
		TestShow.settle(tasks);
		// All Places also lists place 4, whose type is empty, and place 3, which has no
		// coordinates, all sorted by name. Position 2 is therefore place 1.
		assertEquals("[Airport Desk, Grand Inn, Harbour Hotel, Kiosk]", rows(list(pane(home))).toString());
		click(tasks, list(pane(home)), 2);
		String html = page(pane(home).getView());
		assertTrue(html, html.startsWith("<h1>Harbour Hotel</h1>[Website=<a href=\"http://harbour.example\">http://harbour.example</a>]"
				+ "[Phone=<a href=\"tel://+49 30 1\">+49 30 1</a>][Address=<a href=\"location://1\">1 Quay St</a>]<p>Desk: "
				+ "<a href=\"mailto:desk@harbour.example\">desk@harbour.example</a>"));
		// Both checks go through map(), which fires the page-finished callback first, so the pin
		// and the address link are tested on a fully set-up pane.
		assertPin(pane(home).getView());
		assertOpensMapSearch(home, pane(home).getView());
	}

	/** No coordinates: no map; no website: no row; offline: no_connectivity_label instead of the map. */
	@Test
	public void mapNeedsBothCoordinatesAndAConnection() {
		FragmentActivity home = home(tasks);
		// Place 3 has no website, so its Website row is missing. The whole page is compared, and
		// it ends with the show's theme block.
		open(tasks, home, "ila2015://localPlace?localPlace=3");
		assertEquals("<h1>Airport Desk</h1>[Phone=<a href=\"tel://+49 30 5\">+49 30 5</a>][Address=<a href=\"location://3\">"
				+ "Terminal A</a>]<p>Shuttles</p><i>Air Show</i>", page(pane(home).getView()));
		// The map stays GONE even after the page has finished loading, because the place's
		// latitude and longitude are NULL.
		assertEquals(View.GONE, map(pane(home).getView()).getVisibility());

		// With no active network the device looks offline for the pages opened next.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Place 2 has both coordinates, so here the missing connection alone hides the map and
		// shows the label.
		open(tasks, home, "ila2015://localPlace?localPlace=2");
		View inn = pane(home).getView();
		assertEquals(View.GONE, map(inn).getVisibility());
		assertEquals(View.VISIBLE, inn.findViewById(R.id.no_connectivity_label).getVisibility());
		assertEquals("An internet connection is required to view Local Places on a map", text(inn, R.id.no_connectivity_label));
	}

	/** FMUriLauncher localPlace?localPlace=ROWID: the activity's rows (theme template localPlace), pin and map search. */
	@Test
	public void placeActivityFromTheLink() {
		FragmentActivity home = home(tasks);
		// FMUriLauncher starts a LocalPlaceDetail activity rather than changing the pane. The
		// recorded intent is built into a real activity so that its content can be read.
		FMUriLauncher.launchUri(home, Uri.parse("ila2015://localPlace?localPlace=1"));
		FragmentActivity place = Robolectric.buildActivity(LocalPlaceDetail.class, shadowOf(home).getNextStartedActivity()).setup().get();
		View content = place.findViewById(android.R.id.content);
		// The activity uses the localPlace template, so the name appears as a Title row instead of
		// an h1.
		assertTrue(page(content).startsWith("[Title=Harbour Hotel][Website=<a href=\"http://harbour.example\">"));
		assertPin(content);
		assertOpensMapSearch(place, content);

		FMUriLauncher.launchUri(home, Uri.parse("ila2015://localPlace?localPlace=3"));
		content = Robolectric.buildActivity(LocalPlaceDetail.class, shadowOf(home).getNextStartedActivity()).setup().get()
				.findViewById(android.R.id.content);
		// This activity page, unlike the pane page of the same place, does not end with the theme
		// block.
		assertEquals("[Title=Airport Desk][Phone=<a href=\"tel://+49 30 5\">+49 30 5</a>][Address=<a href=\"location://3\">"
				+ "Terminal A</a>]<p>Shuttles</p>", page(content));
		assertEquals(View.GONE, map(content).getVisibility());
	}

	/**
	 * Wraps content in the comment markers that delimit a named template block. Nested calls build
	 * a tree: b("a", "x") gives <!-- BEGIN: a -->x<!-- END: a -->.
	 */
	private static String b(String block, String content) {
		return "<!-- BEGIN: " + block + " -->" + content + "<!-- END: " + block + " -->";
	}

	private void write(String name, JSONObject json) throws Exception {
		// The theme and the show record are read from the files directory, as MyProfileTest's
		// show() also relies on. The JSON is written as UTF-8.
		Files.write(new File(ctx.getFilesDir(), name).toPath(), json.toString().getBytes("UTF-8"));
	}

	private static String page(View root) {
		// Returns only the HTML of the last loadDataWithBaseURL call. Call it after the page under
		// test has been opened.
		return shadowOf((WebView) root.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	/** The map once the page has loaded (the pane sets it up then). */
	private MapView map(View root) {
		WebView web = (WebView) root.findViewById(R.id.webview);
		// The pane sets up the map in its page-finished callback. The callback is therefore fired
		// by hand with a null URL, and its work is drained before the view is looked up.
		shadowOf(web).getWebViewClient().onPageFinished(web, null);
		TestShow.settle(tasks);
		return (MapView) root.findViewById(R.id.mapview);
	}

	/** The pin of place 1 (latitude 52.5, longitude 13.25). */
	@SuppressWarnings("unchecked")
	private void assertPin(View root) {
		MapView map = map(root);
		assertEquals(View.VISIBLE, map.getVisibility());
		// The first overlay is expected to be the icon overlay that holds the single pin.
		OverlayItem pin = ((ItemizedIconOverlay<OverlayItem>) map.getOverlays().get(0)).getItem(0);
		// Coordinates are stored in millionths of a degree: 52.5 becomes 52500000 and 13.25
		// becomes 13250000.
		assertEquals(52500000, pin.getPoint().getLatitudeE6());
		assertEquals(13250000, pin.getPoint().getLongitudeE6());
	}

	private static void assertOpensMapSearch(FragmentActivity activity, View root) {
		WebView web = (WebView) root.findViewById(R.id.webview);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "location://1"));
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("http://maps.google.com/maps?q=1+Quay+St", map.getDataString());
	}

	// also used by HitListTest, ProductCategoriesTest, SpeakerCategoriesTest

	static FragmentActivity home(PausedExecutorService tasks) {
		// Drains the startup tasks so that the first pane exists before any test uses it.
		FragmentActivity home = Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
		TestShow.settle(tasks);
		return home;
	}

	static Fragment pane(FragmentActivity activity) {
		// Returns the fragment that fills the content pane at the moment of the call. A launch or
		// a back press replaces it, so callers fetch it again each time.
		return activity.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID);
	}

	static void open(PausedExecutorService tasks, FragmentActivity home, String uri) {
		// The current pane is passed as the origin of the launch. The settle afterwards lets the
		// new pane finish building.
		PanesURILauncher.launchUri(home, Uri.parse(uri), pane(home));
		TestShow.settle(tasks);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static ListView list(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(android.R.id.list);
	}

	/** The title of every row, as its adapter makes it. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is made fresh by the adapter with no convertView. The titles therefore do
			// not depend on which rows the list has laid out.
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.list_complex_title);
			// Complex rows carry list_complex_title. Other rows fall back to the platform text1
			// id.
			rows.add((title == null ? (TextView) row.findViewById(android.R.id.text1) : title).getText().toString());
		}
		return rows;
	}

	static void click(PausedExecutorService tasks, ListView list, int position) {
		// Passes a fresh row view and the adapter's item id, as a real tap would. The settle then
		// completes the pane change the click starts.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		TestShow.settle(tasks);
	}
}
