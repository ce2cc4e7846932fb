/*
 * Tests how FMUriLauncher routes links: app links to detail screens, treasure hunt codes, message
 * links, friend codes checked by the server, shell builds, locked features, and links followed
 * before the first sync. setUp builds an Alerts activity that launches links and shows their
 * dialogs; some tests replace it with a ScreenRendererActivity. open launches a link, idles the
 * main looper and returns the next started intent, or null when nothing started. Background work
 * runs on a paused executor, drained by tasks.runAll or TestShow.settle.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.talnora.android.followme.ila2015.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	private Context ctx;
	private Activity activity;

	private PausedExecutorService tasks;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// The launching activity; started intents and dialogs are read from it through Robolectric
		// shadows.
		activity = Robolectric.buildActivity(Alerts.class).setup().get();
	}

	@After
	public void tearDown() {
		TestShow.stopServer();
		tasks.shutdownNow();
	}

	/** A synced show as far as the router asks: show.json (plus extra members), theme.json, syncDate. */
	private void validShow(String extra) throws Exception {
		write("show.json", "{\"name\":\"Test\",\"captions\":{},\"features\":{},\"screens\":[{\"name\":\"venue\"}]" + extra + "}");
		write("theme.json", "{\"header\":\"\",\"footer\":\"\",\"css\":\"\",\"resources\":{},\"variables\":{},\"menu-metrics\":{},\"templates\":{}}");
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO syncInfo (key, value) VALUES ('syncDate', '1')");
	}

	private void write(String name, String text) throws Exception {
		FileWriter w = new FileWriter(new File(ctx.getFilesDir(), name));
		w.write(text);
		w.close();
	}

	/**
	 * Stores a profile in the "FM_Profile" preferences; without one, a hunt code brings up an
	 * error dialog instead of checking in.
	 */
	private void profile() {
		ctx.getSharedPreferences("FM_Profile", 0).edit().putString("first_name", "Ann").putString("last_name", "Lee")
				.putString("email", "ann@example.org").commit();
	}

	/**
	 * Idling runs work the launcher posted to the main thread before the started intent is read.
	 */
	private Intent open(String link) {
		FMUriLauncher.launchUri(activity, Uri.parse(link));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String target(Intent i) {
		return i.getComponent().getClassName().replace("com.talnora.android.followme.", "");
	}

	/**
	 * Checks the exact title of the latest dialog, case included, and returns it.
	 */
	private static AlertDialog dialog(String title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(d).getTitle().toString());
		return d;
	}

	/**
	 * Idles after the click so that the handlers it posts, such as starting a survey, run before
	 * the test checks.
	 */
	private static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts matching rows in the user database, where completed goals and messages are stored.
	 */
	private int count(String sql, String... args) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(sql, args);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void appLinksOpenTheirScreens() throws Exception {
		validShow("");
		Intent i = open("ila2015://exhibitor?exhibitor=42");
		assertEquals("ExhibitorDetail", target(i));
		assertEquals("42", i.getStringExtra("exhibitor"));
		i = open("ila2015://localPlace?localPlace=7");
		assertEquals("LocalPlaceDetail", target(i));
		// The localPlace parameter "7" arrives as a long extra named "id".
		assertEquals(7L, i.getLongExtra("id", 0));
		i = open("ila2015://venue");
		// "venue" is a screen name in show.json, so it opens the screen renderer with that name.
		assertEquals("ScreenRenderer", target(i));
		assertEquals("venue", i.getStringExtra("name"));
		// A tel: link inside the app scheme becomes a dial intent with the number.
		i = open("ila2015://tel:5551234");
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:5551234", i.getDataString());
		assertEquals("VideoPlayer", target(open("http://127.0.0.1/clip.mp4")));
		// An unknown scheme starts nothing and shows a toast instead.
		assertNull(open("nosuchapp://x"));
		assertEquals("Application Not Found", ShadowToast.getTextOfLatestToast());

		// another app opens the link through FMUriLauncher's VIEW filter
		Activity launcher = Robolectric.buildActivity(FMUriLauncher.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("ila2015://videos"))).setup().get();
		assertEquals("Videos", target(shadowOf(launcher).getNextStartedActivity()));
		// The launcher forwards the link and finishes itself.
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void huntCodesCheckInOnceAndFollowThePointsRule() throws Exception {
		validShow("");
		profile();
		// Hunt H1 needs 0 points and has survey S1; H2 needs 20 points and has two goals worth 10
		// each.
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO treasureHunts (rowid, serverId, pointsRequired, surveyServerId) VALUES (1, 'H1', 0, 'S1'), (2, 'H2', 20, 'S2')");
		// Goals hold the hash from computeTreasureHuntSha1 of hunt id and code rather than the
		// code itself.
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO treasureHuntGoals (rowid, treasureHuntId, surveyServerId, codeHash, points) VALUES (1, 1, '', ?, 0), (2, 2, '', ?, 10), (3, 2, '', ?, 10)",
				new String[] { TreasureHuntFragment.computeTreasureHuntSha1("H1", "wing"), TreasureHuntFragment.computeTreasureHuntSha1("H2", "tail"),
						TreasureHuntFragment.computeTreasureHuntSha1("H2", "nose") });

		// a valid code of a hunt with a survey: goal stored (code lower-cased), survey after OK
		open("ila2015://huntCode?hunt=H1&code=WING");
		AlertDialog d = dialog("Success");
		assertEquals("Goal Completed!", shadowOf(d).getMessage().toString());
		assertEquals(1, count("SELECT rowid FROM completedGoals WHERE huntId = 'H1' AND goalCode = 'wing' AND goalId = '1'"));
		// Clicking BUTTON_NEGATIVE on the success dialog starts the survey activity with the
		// hunt's survey ids.
		click(d, AlertDialog.BUTTON_NEGATIVE);
		Intent survey = shadowOf(activity).getNextStartedActivity();
		assertEquals("SurveyTemplateActivity", target(survey));
		assertEquals(new ArrayList<String>(Arrays.asList("S1")), survey.getSerializableExtra("surveys"));

		// the same code again, with or without the hunt
		open("ila2015://huntCode?hunt=H1&code=wing");
		// With a hunt the title is "Already Checked In"; without one, "Already checked in"; dialog
		// compares exactly, so the case matters.
		dialog("Already Checked In");
		open("ila2015://huntCode?code=Wing");
		dialog("Already checked in");
		assertEquals(1, count("SELECT rowid FROM completedGoals"));

		// unknown codes
		open("ila2015://huntCode?hunt=H1&code=nope");
		dialog("Failure");
		open("ila2015://huntCode?code=nope");
		dialog("Failure");

		// hunt H2 needs 20 points: its survey only comes with the second goal
		open("ila2015://huntCode?hunt=H2&code=tail");
		click(dialog("Success"), AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		open("ila2015://huntCode?hunt=H2&code=nose");
		click(dialog("Success"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(new ArrayList<String>(Arrays.asList("S2")), shadowOf(activity).getNextStartedActivity().getSerializableExtra("surveys"));

		// a typed code goes through huntCode without a hunt
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO treasureHuntGoals (rowid, treasureHuntId, codeHash, points) VALUES (4, 1, ?, 0)",
				new String[] { TreasureHuntFragment.computeTreasureHuntSha1("H1", "fin") });
		open("ila2015://enterHuntCode");
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.code)).setText("FIN");
		// The typed "FIN" is lower-cased and checked in for goal 4 of hunt H1 without the link
		// naming a hunt.
		click(d, AlertDialog.BUTTON_POSITIVE);
		dialog("Success");
		assertEquals(1, count("SELECT rowid FROM completedGoals WHERE huntId = 'H1' AND goalCode = 'fin' AND goalId = '4'"));
	}

	@Test
	public void huntCodeWithoutProfileResumesAfterTheProfile() throws Exception {
		validShow("");
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO treasureHunts (rowid, serverId) VALUES (1, 'H1')");
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO treasureHuntGoals (treasureHuntId, codeHash) VALUES (1, ?)",
				new String[] { TreasureHuntFragment.computeTreasureHuntSha1("H1", "wing") });
		// Here the link is launched from a ScreenRendererActivity, which gets the MyProfile result
		// back.
		activity = Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
		open("ila2015://huntCode?hunt=H1&code=wing");
		// The Error dialog's neutral button starts MyProfile for request 1, carrying the hunt and
		// code along.
		click(dialog("Error"), AlertDialog.BUTTON_NEUTRAL);
		ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("MyProfile", target(r.intent));
		assertEquals(1, r.requestCode);
		assertTrue(r.intent.getBooleanExtra("treasureHunt", false));
		assertEquals("H1", r.intent.getStringExtra("hunt"));
		assertEquals("wing", r.intent.getStringExtra("code"));
		// Nothing is checked in while the profile is missing.
		assertEquals(0, count("SELECT rowid FROM completedGoals"));

		// MyProfile, once saved, answers request 1 with the hunt link
		profile();
		// The returned uri makes the launcher follow the hunt link again, now with a profile, and
		// the goal is stored.
		shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("uri", "ila2015://huntCode?hunt=H1&code=wing"));
		shadowOf(Looper.getMainLooper()).idle();
		dialog("Success");
		assertEquals(1, count("SELECT rowid FROM completedGoals"));
	}

	@Test
	public void messageLinksOpenMeetingResponseOrMessage() throws Exception {
		validShow("");
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO userMessages (serverId, meetingId, subject, read) VALUES "
				+ "('m1', '77', 'Meeting declined', 0), ('m2', '78', 'Meeting accepted', 0), ('m3', 'null', 'Hello', 0)");
		// m1's subject marks it declined, so the response screen gets declined=true; m2 gets no
		// declined extra.
		Intent i = open("ila2015://message?message=m1");
		assertEquals("MeetingResponseDetail", target(i));
		assertEquals("77", i.getStringExtra("meetingid"));
		assertTrue(i.getBooleanExtra("declined", false));
		i = open("ila2015://message?message=m2");
		assertEquals("MeetingResponseDetail", target(i));
		assertFalse(i.hasExtra("declined"));
		// A meetingId of the string 'null' counts as no meeting, so a plain message screen opens.
		i = open("ila2015://message?message=m3");
		assertEquals("MessageDetail", target(i));
		assertEquals("m3", i.getStringExtra("serverId"));
		// Opening m1 and m2 marks them read.
		assertEquals(2, count("SELECT rowid FROM userMessages WHERE read = 1 AND serverId IN ('m1', 'm2')"));
	}

	@Test
	public void friendCodesAreCheckedByTheServer() throws Exception {
		TestShow.startServer();
		validShow("");
		profile();
		// The code sits in the host, after "friendCode="; the Friends screen opens at once.
		assertEquals("Friends", target(open("ila2015://friendCode=FRIEND42")));
		// the main thread does not wait for the server: the answer comes from a background task
		assertNull(ShadowToast.getTextOfLatestToast());
		TestShow.settle(tasks);
		assertEquals("Your friend has been added!", ShadowToast.getTextOfLatestToast());
		open("ila2015://friendCode=NOSUCH");
		TestShow.settle(tasks);
		assertEquals("Error adding friend. Please try again", ShadowToast.getTextOfLatestToast());
		// Clearing the toasts means the last assertion can pass only on a fresh error toast.
		ShadowToast.reset();
		TestShow.serverDown();
		open("ila2015://friendCode=FRIEND42");
		TestShow.settle(tasks);
		assertEquals("Error adding friend. Please try again", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inAShellTheShowLinkWithoutPathOpensTheDashboard() throws Exception {
		// The shell wraps the activity so that only show_slug is answered with "ila2015"; every
		// other lookup goes to the activity's resources.
		validShow("");
		// a shell build: the show's slug is the link's scheme, the show's abbreviation its host
		Context shell = new ContextWrapper(activity) {
			@Override
			public Resources getResources() {
				Resources r = activity.getResources();
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.show_slug ? "ila2015" : super.getString(id);
					}
				};
			}
		};
		// Host "ila2015" with no path opens the dashboard; with a path, as below, the path names
		// the screen.
		FMUriLauncher.launchUri(shell, Uri.parse("ila2015://ila2015"));
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals("ScreenRenderer", target(i));
		assertEquals("dashboard", i.getStringExtra("name"));
		FMUriLauncher.launchUri(shell, Uri.parse("ila2015://ila2015/videos"));
		assertEquals("Videos", target(shadowOf(activity).getNextStartedActivity()));
	}

	@Test
	public void lockedFeaturesStayLockedWhenTheServerRefusesTheCode() throws Exception {
		TestShow.startServer();
		validShow(",\"locked_features\":[\"exhibitors\"]");
		// A locked link starts nothing and asks for a code in an "Unlock" dialog.
		assertNull(open("ila2015://exhibitors"));
		unlockWith("1234");
		// The server refuses the code, so a toast says so, nothing opens, and the same link asks
		// again.
		assertEquals("The code could not be verified.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(open("ila2015://exhibitors"));
		dialog("Unlock");
		// abstracts are unlocked only by a list of locked features that leaves them out
		assertEquals("AbstractsList", target(open("ila2015://abstracts")));
		validShow("");
		assertNull(open("ila2015://abstract?abstract=5"));
		unlockWith("1234");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(open("ila2015://abstracts"));
		dialog("Unlock");

		// on the dashboard too: the locked link asks for its code and, refused, opens nothing;
		// an unlocked link opens its pane, a video link the player
		validShow(",\"locked_features\":[\"photos\"]");
		ScreenRendererActivity dashboard = Robolectric.buildActivity(ScreenRendererActivity.class).setup().get();
		TestShow.settle(tasks);
		FMTemplateFragment screen = (FMTemplateFragment) LocalPlacesTest.pane(dashboard);
		WebViewClient links = shadowOf(screen.webView).getWebViewClient();
		// Dashboard links go through the WebView's client, which raises the same Unlock dialog.
		links.shouldOverrideUrlLoading(screen.webView, "ila2015://photos");
		unlockWith("1234");
		assertEquals("The code could not be verified.", ShadowToast.getTextOfLatestToast());
		TestShow.settle(tasks);
		// After a refused code the dashboard keeps the same pane.
		assertSame(screen, LocalPlacesTest.pane(dashboard));
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		links.shouldOverrideUrlLoading(screen.webView, "ila2015://settings");
		TestShow.settle(tasks);
		assertTrue(LocalPlacesTest.pane(dashboard) instanceof SettingsListFragment);
		// A video link leaves the panes and starts the player activity.
		links.shouldOverrideUrlLoading(screen.webView, "http://127.0.0.1/demo.mp4");
		assertEquals("VideoPlayer", target(shadowOf(dashboard).getNextStartedActivity()));
	}

	private void unlockWith(String code) {
		AlertDialog d = dialog("Unlock");
		((EditText) d.findViewById(R.id.unlock_code)).setText(code);
		click(d, AlertDialog.BUTTON_POSITIVE);
		// runAll runs the server check, and the idle that follows delivers its result to the main
		// thread.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutDatabaseLinksOpenAfterTheSync() throws Exception {
		// Without a synced show the link goes to LaunchScreen with force_sync set and the link
		// kept in launch_uri.
		Intent i = open("ila2015://exhibitors");
		assertEquals("LaunchScreen", target(i));
		assertTrue(i.getBooleanExtra("force_sync", false));
		assertEquals("ila2015://exhibitors", i.getStringExtra("launch_uri"));

		TestShow.startServer();
		Activity launch = Robolectric.buildActivity(LaunchScreen.class, i).setup().get();
		// The launch screen syncs from the test server and then starts the dashboard with the kept
		// link.
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dashboard = shadowOf(launch).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(ScreenRendererActivity.class, dashboard).setup().get();
		// The dashboard follows the kept link once it starts.
		assertEquals("Exhibitors", target(shadowOf(screen).getNextStartedActivity()));
	}
}
