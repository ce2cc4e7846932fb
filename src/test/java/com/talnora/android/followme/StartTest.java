/*
 * Robolectric tests of app start-up. LaunchScreen syncs the show and hands over to the dashboard
 * (ScreenRendererActivity), which renders template HTML in a WebView. Links in that page open
 * panes through the WebViewClient. The tests follow back navigation through the panes, and check a
 * link passed to LaunchScreen as launch_uri, how PanesURILauncher chooses between a pane and a new
 * activity, and what a failed sync does with and without an existing show. Each test starts the
 * server it needs, and tearDown stops it and the paused task executor.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.mapsaurus.paneslayout.PanesActivity;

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
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/** The start of the app: LaunchScreen, the dashboard, its links, and the failed first sync. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private PausedExecutorService tasks;
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@After
	public void tearDown() {
		TestShow.stopServer();
		tasks.shutdownNow();
	}

	@Test
	public void launchSyncsAndOpensTheDashboardAndItsLinks() throws Exception {
		TestShow.startServer();
		// No sync comes before this, so LaunchScreen has to run the first sync itself before it
		// starts the dashboard.
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		TestShow.settle(tasks);
		Intent next = shadowOf(launch).getNextStartedActivity();
		assertEquals(ScreenRendererActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("dashboard", next.getStringExtra("name"));
		assertTrue(launch.isFinishing());

		ScreenRendererActivity dashboard = Robolectric.buildActivity(ScreenRendererActivity.class, next).setup().get();
		TestShow.settle(tasks);
		FMTemplateFragment screen = (FMTemplateFragment) pane(dashboard);
		// The HTML is loaded with a base URL, and that base must be a file: URL so the page's
		// relative assets load from local storage.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(screen.webView).getLastLoadDataWithBaseURL();
		assertTrue(page.data.contains("href=\"ila2015://news\""));
		assertTrue(page.baseUrl.startsWith("file:"));
		assertEquals("ILA Berlin Air Show 2015", dashboard.getActionBar().getTitle());

		// the dashboard's news link opens the news pane: three feeds, one section (header) each
		assertTrue(shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, "ila2015://news"));
		TestShow.settle(tasks);
		NewsListFragment news = (NewsListFragment) pane(dashboard);
		ListView list = (ListView) news.parentView.findViewById(android.R.id.list);
		assertEquals(10, list.getAdapter().getCount());
		// Position 2 is disabled because it is a section header and not a post.
		assertFalse(list.getAdapter().isEnabled(2));
		assertEquals("Why drones need new rules", ((Map<?, ?>) list.getItemAtPosition(1)).get("title"));
		// "Read more..." under "ILA News" opens that feed alone
		list.performItemClick(null, 6, 6);
		TestShow.settle(tasks);
		assertEquals("ILA News", pane(dashboard).getArguments().getString("feedName"));

		// back goes through the panes, then leaves the dashboard
		dashboard.onBackPressed();
		dashboard.onBackPressed();
		TestShow.settle(tasks);
		assertTrue(pane(dashboard) instanceof FMTemplateFragment);
		assertFalse(dashboard.isFinishing());
		dashboard.onBackPressed();
		assertTrue(dashboard.isFinishing());

		// a link handed to the launcher is opened by the dashboard, without a new sync
		launch = Robolectric.buildActivity(LaunchScreen.class,
				new Intent(ctx, LaunchScreen.class).putExtra("launch_uri", "ila2015://aboutShow")).setup().get();
		next = shadowOf(launch).getNextStartedActivity();
		// No task was queued, which proves a launch with a link skips the sync.
		assertEquals(0, tasks.runAll());
		ScreenRendererActivity second = Robolectric.buildActivity(ScreenRendererActivity.class, next).setup().get();
		// The new dashboard starts the linked screen as soon as it is created, with no settle.
		Intent about = shadowOf(second).getNextStartedActivity();
		assertEquals(ScreenRenderer.class.getName(), about.getComponent().getClassName());
		assertEquals("aboutShow", about.getStringExtra("name"));
	}

	@Test
	public void panesOpenWhereTheyCanAndOtherLinksGoToFMUriLauncher() throws Exception {
		TestShow.startServer();
		assertTrue(TestShow.sync(ctx));
		ScreenRendererActivity dashboard = Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
		TestShow.settle(tasks);
		Fragment screen = pane(dashboard);
		// The picture is served by the local test server on its current port.
		String picture = "http://127.0.0.1:" + TestShow.server.getPort() + "/ila2015/pictures/stage.jpg";
		// The picture URL is encoded so its own ':' and '/' do not break the query, and %20 in the
		// title decodes to a space.
		PanesURILauncher.launchUri(dashboard, Uri.parse("ila2015://productPicture?url=" + Uri.encode(picture)
				+ "&title=Main%20Stage"), screen);
		TestShow.settle(tasks);
		Fragment pane = pane(dashboard);
		assertTrue(pane instanceof ProductPictureFragment);
		assertEquals(picture, pane.getArguments().getString("url"));
		assertEquals("Main Stage", dashboard.getActionBar().getTitle());
		// The picture pane is pushed over the dashboard screen as the only back stack entry.
		assertEquals(1, dashboard.getSupportFragmentManager().getBackStackEntryCount());

		// a host without a pane
		PanesURILauncher.launchUri(dashboard, Uri.parse("ila2015://aboutShow"), pane);
		// aboutShow has no pane, so a ScreenRenderer activity is started instead.
		Intent about = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(ScreenRenderer.class.getName(), about.getComponent().getClassName());
		// an activity that shows no panes
		FragmentActivity plain = Robolectric.buildActivity(FMUriLauncher.class).setup().get();
		// The activity has no panes and no fragment is given as origin, so the link falls back to
		// the NewsList activity.
		PanesURILauncher.launchUri(plain, Uri.parse("ila2015://news"), null);
		assertEquals(NewsList.class.getName(), shadowOf(plain).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedSyncShowsAnErrorOnlyWhenThereIsNoShow() throws Exception {
		TestShow.startServer();
		// A good sync first leaves a valid show on disk; the server is then stopped and marked
		// down, so later syncs fail.
		assertTrue(TestShow.sync(ctx));
		TestShow.stopServer();
		TestShow.serverDown();

		// forced sync fails, the show already there opens
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class,
				new Intent(ctx, LaunchScreen.class).putExtra("force_sync", true)).setup().get();
		TestShow.settle(tasks);
		// The forced sync fails, but a show is already stored, so the dashboard still opens.
		assertEquals(ScreenRendererActivity.class.getName(),
				shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

		// without a show the failure is said, and OK closes the app
		Utils.deactivateShow(ctx);
		// After deactivation no valid show exists, so the next failed sync has nothing to fall
		// back to.
		assertFalse(FMDatabase.isValidDatabase(ctx));
		launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		TestShow.settle(tasks);
		// No activity is started; an error dialog is shown instead.
		assertNull(shadowOf(launch).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so the work posted by the OK click runs before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launch.isFinishing());
	}

	private static Fragment pane(FragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID);
	}
}
