/*
 * Tests the contextual help dialogs, each a HelpFragment added under its template name as tag.
 * setUp syncs a real show from the test server, builds the dashboard and lets it finish loading.
 * open launches a dashboard link into the content pane, returns the help dialog it brought up,
 * then presses Back, so each call starts from the dashboard. Help is shown once per template, can
 * be reset, and can be turned off entirely by its skip link.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.ContextualHelp.HelpFragment;
import com.talnora.android.followme.ContextualHelp.HelpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Contextual help: shown once per template when a screen finishes loading. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
	/**
	 * Paused AsyncTask executor, drained through TestShow.settle.
	 */
	private PausedExecutorService tasks;
	private ScreenRendererActivity dashboard;

	@Before
	public void setUp() throws Exception {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		TestShow.startServer();
		assertTrue(TestShow.sync(RuntimeEnvironment.getApplication()));
		dashboard = Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
		// Settling lets the dashboard screen finish loading before a test navigates from it.
		TestShow.settle(tasks);
	}

	@After
	public void tearDown() {
		TestShow.stopServer();
		tasks.shutdownNow();
	}

	@Test
	public void helpShowsOnceUntilResetAndSkipTurnsItOff() throws Exception {
		HelpFragment help = open("localPlaces", "ch_tmpl_local_places_menu");
		WebViewMod web = (WebViewMod) help.getView().findViewById(com.talnora.android.followme.ila2015.R.id.webview);
		// The help page is given to the WebView as data with a base URL, so its HTML is read back
		// from the shadow.
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Pick a category") && page.contains("ila2015://skipHelp"));
		// the page's close link
		assertTrue(help.shouldOverrideUrl(null, "ila2015://closeHelp"));
		TestShow.settle(tasks);
		assertFalse(help.isAdded());

		// a second visit shows no help; after the reset it shows again
		assertNull(open("localPlaces", "ch_tmpl_local_places_menu"));
		// After the reset the same template shows its help again.
		HelpManager.resetContextualHelp(dashboard);
		help = open("localPlaces", "ch_tmpl_local_places_menu");
		// skip closes it and keeps every other help page away
		assertTrue(help.shouldOverrideUrl(null, "ila2015://skipHelp"));
		TestShow.settle(tasks);
		assertFalse(help.isAdded());
		// After skip, even a template never shown before brings up no help.
		assertNull(open("speakers", "ch_tmpl_speakers_menu"));
	}

	@Test
	public void missingTemplateShowsNothing() throws Exception {
		// No help appears for a template the synced show does not contain.
		new HelpManager(dashboard).trigger("ch_tmpl_quicklist_initial");
		TestShow.settle(tasks);
		assertNull(dashboard.getFragmentManager().findFragmentByTag("ch_tmpl_quicklist_initial"));

		// a help dialog whose template is missing closes itself
		HelpFragment help = new HelpFragment();
		Bundle args = new Bundle();
		args.putString("template", "ch_tmpl_quicklist_initial");
		help.setArguments(args);
		help.setActivity(dashboard);
		// Shown directly, the dialog finds no template and removes itself once the tasks settle.
		help.show(dashboard.getFragmentManager(), "missing");
		TestShow.settle(tasks);
		assertFalse(help.isAdded());
	}

	/** Opens the screen of a dashboard link and returns the help dialog it brought up, if any. */
	private HelpFragment open(String host, String template) throws Exception {
		PanesURILauncher.launchUri(dashboard, Uri.parse("ila2015://" + host),
				dashboard.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID));
		TestShow.settle(tasks);
		HelpFragment help = (HelpFragment) dashboard.getFragmentManager().findFragmentByTag(template);
		dashboard.onBackPressed();
		TestShow.settle(tasks);
		// A dialog that was found but has already closed counts as none.
		return help != null && help.isAdded() ? help : null;
	}
}
