/*
 * Robolectric tests for the show data layer: captions and feature flags read from show.json in the
 * app's files dir, the block template engine, a full sync against the local test server, and the
 * unlock flow. AsyncTask work goes to a paused executor, so queued background work runs only when
 * a test calls runTasks. tearDown stops the executor and the test server after every test, so no
 * task or server outlives the test that started it.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.ila2015.R;

@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {
	/**
	 * The Robolectric application; tests write show.json into its files dir and expect SyncEngine
	 * to read captions, features and locks from that file.
	 */
	private Context ctx;
	/**
	 * Stands in as the AsyncTask executor, holding every queued task until runAll.
	 */
	private PausedExecutorService tasks;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@After
	public void tearDown() {
		// shutdownNow drops any task a test queued but never ran, so it cannot run during a later
		// test.
		tasks.shutdownNow();
		TestShow.stopServer();
	}

	/**
	 * Replaces the whole file each time, which unlockNeedsTheServersYes relies on when it swaps
	 * show.json between lock lists.
	 */
	private static void write(File file, String text) throws IOException {
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	/**
	 * The first idle runs main-thread work that queues tasks, runAll runs their background part,
	 * and the second idle delivers their results; without the last idle, callbacks such as
	 * syncDone or unlockFinished would never fire.
	 */
	private void runTasks() {
		shadowOf(Looper.getMainLooper()).idle();
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void localizeStringAndFeatures() throws Exception {
		write(new File(ctx.getFilesDir(), "show.json"), "{\"captions\":{"
				+ "\"Speakers\":\"Redner\",\"Category\":\"Kategorie\",\"Local Places\":\"Orte\","
				+ "\"Browse\":\"Nach %%Category%% in %%Local Places%%\",\"Loop\":\"%%Loop%%!\","
				+ "\"LocalPlaces\":{\"Speakers\":\"Vortragende\"}},"
				+ "\"features\":{\"a\":true,\"b\":\"1\",\"c\":\"false\",\"d\":0}}");
		// context, then plain caption, then default, then key
		assertEquals("Vortragende", SyncEngine.localizeString(ctx, "Speakers", "x", "LocalPlaces"));
		// The "Other" context has no block in captions, so the lookup falls through to the plain
		// caption.
		assertEquals("Redner", SyncEngine.localizeString(ctx, "Speakers", "x", "Other"));
		assertEquals("Redner", SyncEngine.localizeString(ctx, "Speakers"));
		// The key is in no block, so the given default is returned; with no default, as on the
		// next line, the key itself comes back.
		assertEquals("Fallback", SyncEngine.localizeString(ctx, "Missing", "Fallback", "LocalPlaces"));
		assertEquals("Missing", SyncEngine.localizeString(ctx, "Missing"));
		// a caption context is not a caption
		assertEquals("LocalPlaces", SyncEngine.localizeString(ctx, "LocalPlaces"));
		// %%Word%% in captions and defaults, words with spaces; self reference ends
		assertEquals("Nach Kategorie in Orte", SyncEngine.localizeString(ctx, "Browse"));
		// The key is not a caption, so the default is used and its %%Speakers%% takes the plain
		// caption "Redner" rather than the LocalPlaces one "Vortragende".
		assertEquals("All Redner", SyncEngine.localizeString(ctx, "All %%Speakers%%", "All %%Speakers%%", "LocalPlaces"));
		// "Loop" refers to itself; the call must still return, with the trailing "!" kept.
		assertTrue(SyncEngine.localizeString(ctx, "Loop").endsWith("!"));

		// Boolean true and the string "1" enable a feature, the string "false" and the number 0
		// disable it, and an absent key returns the given default.
		assertTrue(SyncEngine.isFeatureEnabled(ctx, "a", false));
		assertTrue(SyncEngine.isFeatureEnabled(ctx, "b", false));
		assertFalse(SyncEngine.isFeatureEnabled(ctx, "c", true));
		assertFalse(SyncEngine.isFeatureEnabled(ctx, "d", true));
		assertTrue(SyncEngine.isFeatureEnabled(ctx, "absent", true));
	}

	@Test
	public void templateBlocksNestAndReset() {
		// Blocks nest as main > list > row and are addressed by dot paths; text outside main, such
		// as the head and foot, is kept in the output.
		Template tpl = new Template("<head>{CSS}</head><!-- BEGIN: main --><ul><!-- BEGIN: list -->"
				+ "<!-- BEGIN: row --><li>{NAME}{UNSET}</li><!-- END: row -->[{TITLE}]<!-- END: list --></ul>"
				+ "<!-- BEGIN: extra -->never<!-- END: extra --><!-- END: main --><foot>");
		// The "$1" must come out literally, so assigned values are not treated as replacement
		// patterns.
		tpl.assign("CSS", "a{b:$1}");
		tpl.assign("TITLE", "T1");
		for (String name : new String[] { "a", "b" }) {
			tpl.assign("NAME", name);
			// Each parse of a row appends one rendered row using the values assigned at that
			// moment; {UNSET} renders as nothing.
			tpl.parse("main.list.row");
		}
		// Parsing the list takes in the rows parsed so far, so a second list parse gets none of
		// them and renders only "[T2]".
		tpl.parse("main.list");
		tpl.assign("TITLE", "T2");
		tpl.parse("main.list"); // rows were used up by the first list
		// "main.row" skips the list level, so this parse adds nothing to the output.
		tpl.parse("main.row"); // not a block path
		// The "extra" block was never parsed, so "never" does not appear.
		tpl.parse("main");
		assertEquals("<head>a{b:$1}</head><ul><li>a</li><li>b</li>[T1][T2]</ul><foot>", tpl.out());

		// a row parsed after its parent does not appear
		Template late = new Template("<!-- BEGIN: main -->(<!-- BEGIN: row -->x<!-- END: row -->)<!-- END: main -->");
		// main is rendered before its row is parsed, so the row parsed next is lost and the output
		// is just "()".
		late.parse("main");
		late.parse("main.row");
		assertEquals("()", late.out());
	}

	@Test
	public void syncLoadsShowAndKeepsItWhenServerFails() throws Exception {
		TestShow.startServer();
		// Before any sync there is no valid database or theme, yet getMenuMetrics still returns
		// metrics with item padding.
		assertFalse(FMDatabase.isValidDatabase(ctx));
		assertFalse(SyncEngine.hasValidThemeJson(ctx));
		assertNotNull(SyncEngine.getMenuMetrics(ctx, "default").getJSONObject("item-container").getJSONObject("padding"));
		// These rows exist before the sync: the exhibitors table is rebuilt from data.json, so
		// "Stale" goes, while products, which data.json does not list, keeps "Kept".
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO exhibitors (name, serverId) VALUES ('Stale', 'X')");
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO products (name, serverId) VALUES ('Kept', 'K')");
		// data.json mixes quotes in a name, an unknown column, an unknown table, an explicit rowid
		// with a null name, and userAssets, which lands in UserDatabase.
		write(new File(TestShow.showDir, "ila2015/data/data.json"), "{\"exhibitors\":["
				+ "{\"name\":\"O'Brien \\\"Aero\\\"\",\"serverId\":\"EX1\",\"noSuchColumn\":1},"
				+ "{\"rowid\":7,\"name\":null,\"serverId\":\"EX7\"}],"
				+ "\"noSuchTable\":[{\"a\":1}],\"userAssets\":[{\"serverId\":\"A1\",\"name\":\"Badge\"}]}");

		assertTrue(TestShow.sync(ctx));

		assertTrue(FMDatabase.isValidDatabase(ctx));
		assertTrue(SyncEngine.hasValidThemeJson(ctx));
		assertEquals("ILA Berlin Air Show 2015", SyncEngine.getShowName(ctx));
		assertEquals("Europe/Berlin", FMDatabase.getTimeZone(ctx).getID());
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, serverId FROM exhibitors ORDER BY rowid", null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getLong(0) + ":" + c.getString(1) + ":" + c.getString(2));
		}
		c.close();
		// The first exhibitor gets rowid 1 and the second keeps its explicit rowid 7; the unknown
		// column is dropped and the quotes survive.
		assertEquals("[1:O'Brien \"Aero\":EX1, 7:null:EX7]", rows.toString());
		assertTrue(FMDatabase.queryHasResults(ctx, "SELECT 1 FROM products WHERE name = 'Kept'", null));
		assertTrue(UserDatabase.queryHasResults(ctx, "SELECT 1 FROM userAssets WHERE serverId = 'A1'", null));
		// theme resources are files; templates come wrapped in the theme page
		String icon = SyncEngine.getThemeResourceUrl(ctx, "img-list-item-disclosure");
		assertTrue(new File(icon.substring("file://".length())).isFile());
		Template tpl = FMTemplateTheme.getTemplate(ctx, "LocalPlaces");
		tpl.assign("TEXT", "Hotel");
		// Blocks are parsed from the innermost outward; in any other order an inner block would be
		// lost, as shown in templateBlocksNestAndReset.
		tpl.parse("main.content.section.item.title");
		tpl.parse("main.content.section.item");
		tpl.parse("main.content.section");
		tpl.parse("main.content");
		tpl.parse("main");
		String page = tpl.out();
		assertTrue(page, page.startsWith("<html>") && page.contains("<h1>Hotel</h1>") && page.contains("url(" + icon + ")"));
		// Asking for a template the theme lacks, with these arguments, yields null.
		assertEquals(null, FMTemplateTheme.getTemplate(ctx, "ContextualHelp", "missing", null, true));

		// a failed sync keeps the loaded show, and the delegate still hears of it
		TestShow.serverDown();
		// With the server down, syncNow reports failure while leaving the data from the first sync
		// in place.
		assertFalse(SyncEngine.syncNow(ctx));
		final boolean[] done = new boolean[1];
		SyncEngine.sync(ctx, new SyncEngine.Delegate() {
			public void syncDone() {
				done[0] = true;
			}
		}, true);
		// The delegate is called only once the queued sync task and its main-thread result have
		// run.
		runTasks();
		assertTrue(done[0]);
		assertTrue(FMDatabase.isValidDatabase(ctx));
		assertTrue(FMDatabase.queryHasResults(ctx, "SELECT 1 FROM exhibitors WHERE serverId = 'EX7'", null));
	}

	@Test
	public void unlockNeedsTheServersYes() throws Exception {
		TestShow.startServer();
		write(new File(ctx.getFilesDir(), "show.json"), "{\"locked_features\":[\"abstracts\"]}");
		// A feature in locked_features is locked; "news" is unlocked because a lock list exists
		// and leaves it out, even though the default passed is true.
		assertTrue(SyncEngine.isFeatureLocked(ctx, "abstracts", false));
		assertFalse(SyncEngine.isFeatureLocked(ctx, "news", true));
		write(new File(ctx.getFilesDir(), "show.json"), "{}");
		// With no locked_features at all, the default passed in decides.
		assertTrue(SyncEngine.isFeatureLocked(ctx, "exhibitorModuleMeetings", true));
		write(new File(ctx.getFilesDir(), "show.json"), "{\"locked_features\":[\"abstracts\"]}");

		// The unlock dialog needs a running activity to show on.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Object> results = new ArrayList<Object>();
		SyncEngine.handleUnlock(activity, "abstracts", new SyncEngine.UnlockDelegate() {
			public void unlockFinished(Context c, Boolean unlocked, String[] featureName) {
				results.add(unlocked);
				results.add(featureName[0]);
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.unlock_code)).setText("1234");
		// The positive button sends the code; runTasks lets the server check finish and the
		// delegate be called.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runTasks();
		// The server refuses "1234", so the delegate hears false together with the requested
		// feature name.
		assertEquals("[false, abstracts]", results.toString());
		assertTrue(SyncEngine.isFeatureLocked(ctx, "abstracts", false));
	}
}
