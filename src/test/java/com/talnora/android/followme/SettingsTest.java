/*
 * Robolectric tests of the Settings list. Its rows depend on a show.json in the app's files
 * directory, on shared preferences, on device features and on screen size. Each test writes
 * show.json with show() before opening the screen, reads the rows as SettingsListItem titles, and
 * taps them by title. Started intents and dialogs are read back from Robolectric shadows, and
 * main-looper work is idled after each tap. The badge test also sends AsyncTask work to a paused
 * executor, so it can see the dialog both before and after the background check.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen (link host "settings" opens the Settings activity): its rows and their actions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Each call overwrites show.json, so the last call before open() decides the rows.
	 */
	private void show(String json) throws Exception {
		FileWriter out = new FileWriter(ctx.getFilesDir() + "/show.json");
		out.write(json);
		out.close();
	}

	private SharedPreferences prefs(String name) {
		// Mode 0 is MODE_PRIVATE.
		return ctx.getSharedPreferences(name, 0);
	}

	/**
	 * A new Settings activity is built on each call, so the rows reflect the files and preferences
	 * as they are at that moment.
	 */
	private static ListView open() {
		FragmentActivity settings = Robolectric.buildActivity(Settings.class).setup().get();
		return (ListView) settings.findViewById(android.R.id.list);
	}

	private static List<String> rows(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter items are SettingsListItem, and their title field is the text the tests
			// match.
			titles.add(((SettingsListItem) list.getAdapter().getItem(i)).title);
		}
		return titles;
	}

	private static void tap(ListView list, String title) {
		// A title not in the list gives position -1.
		list.performItemClick(null, rows(list).indexOf(title), 0);
		// Idling runs work posted to the main thread, so dialogs and started intents exist before
		// the assertions read them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent started(ListView list) {
		// The list's context is the Settings activity, whose shadow records started intents; it
		// returns null when none was started.
		return shadowOf((FragmentActivity) list.getContext()).getNextStartedActivity();
	}

	/** Bluetooth on, Bluetooth LE present, and a beacon in the show's data. */
	private ShadowBluetoothLeScanner deviceWithBeacons() {
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		FMDatabase.getDatabase(ctx).execSQL("INSERT INTO beacons VALUES ('B1', 'f7826da6-4fa2-4e98-8024-bc5b71e0893e', 1, 7, 'Hall 1')");
		// The scanner shadow is returned so callers can check which scans are active.
		return BeaconTest.radioOn();
	}

	/** Rows follow the show's features, dev mode, the linked staff id, beacons and Bluetooth, the tablet; the debug row checks Bluetooth. */
	@Test
	public void rowsForTheShowAndTheDevice() throws Exception {
		// An empty show record gives the six default rows.
		show("{}");
		assertEquals(Arrays.asList("MyProfile", "Invite your Friends", "Email All Notes", "Send Backup to Support", "PrivacyPolicy",
				"Show Notes on Maps"), rows(open()));

		// captions renames Email All Notes to Mail my notes. myProfile false drops MyProfile and
		// mapsAllowDropNotes false drops Show Notes on Maps. The other flags, the staff id, dev
		// mode, beacons and the large screen add rows, 18 in all.
		show("{locked_features: [], captions: {'Email All Notes': 'Mail my notes'}, features: {onlineProfile: true,"
				+ " leadsAllowBadgeLink: true, myProfile: false, linkExhibitorAccount: true, multidevicesync: true,"
				+ " exhibitorMeetings: true, languageSelector: true, mapsAllowDropNotes: false, calendarsync: true}}");
		prefs("Prefs").edit().putString("linkedStaffId", "S1").putBoolean("devMode", true).commit();
		deviceWithBeacons();
		// The xlarge qualifier is what brings the Tablet Mode row.
		RuntimeEnvironment.setQualifiers("+xlarge");
		ListView list = open();
		assertEquals(Arrays.asList("Online Profile Login", "Link My Badge", "Invite your Friends", "Mail my notes",
				"Link Exhibitor Account", "Multi Device Sync", "Set Availability", "Select Language", "Lead Scanner Settings",
				"Send Backup to Support", "PrivacyPolicy", "Custom URI", "Custom Captions", "Beacon Debug Screen",
				"Reset Contextual Help", "Export All Events to Calendar", "Proximity Notifications", "Tablet Mode"), rows(list));

		// With Bluetooth on, the debug row starts BeaconDebugScreen.
		tap(list, "Beacon Debug Screen");
		assertEquals(BeaconDebugScreen.class.getName(), started(list).getComponent().getClassName());
		// Once the adapter is turned off, the same row shows an alert instead of starting
		// anything.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		tap(list, "Beacon Debug Screen");
		assertEquals("Bluetooth not enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Link in the badge dialog asks the badge server in the background; a failed link shows the mismatch then. */
	@Test
	public void badgeLinkAsksInTheBackground() throws Exception {
		show("{features: {leadsAllowBadgeLink: true}}");
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		tap(open(), "Link My Badge");
		AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing Link only queues the badge check.
		link.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After idling the main looper, the link dialog is still the latest one, so no answer has
		// come yet.
		assertEquals(link, ShadowAlertDialog.getLatestAlertDialog());
		// The mismatch message appears only once the queued check runs.
		TestShow.settle(tasks);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("The badge and last name do not match."));
		tasks.shutdownNow();
	}

	/** Without an app for mailto: links: "Email Account Needed"; else a mail chooser with the show, its link and the profile's name. */
	@Test
	public void inviteYourFriends() throws Exception {
		show("{name: 'ILA 2015'}");
		prefs("FM_Profile").edit().putString("first_name", "Ada").putString("last_name", "Lovelace").commit();
		ListView list = open();
		tap(list, "Invite your Friends");
		// No activity handles a mailto: SENDTO intent yet, so the row shows a dialog and starts
		// nothing.
		assertEquals("Email Account Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(null, started(list));

		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new android.content.pm.ActivityInfo();
		viewer.activityInfo.packageName = "org.example.mail";
		viewer.activityInfo.name = "Mail";
		// Registering a mail activity for exactly that intent lets the check pass. The row then
		// starts a chooser that carries the mail intent in EXTRA_INTENT.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), viewer);
		tap(list, "Invite your Friends");
		Intent mail = started(list).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertEquals("Check out the app for ILA 2015", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body holds the show name, a link line, and after a blank line the first and last
		// name from FM_Profile.
		assertEquals("I'm using the mobile app for ILA 2015 and think you'd like it too. Here is a link: \n"
				+ "http://m.appmaker.example/ila2015\n\nAda Lovelace", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	/** The languages of the show record; the pick goes to "Prefs" language (read by the place and share screens), then the dashboard restarts. */
	@Test
	public void selectLanguage() throws Exception {
		TestShow.serverDown();
		// The dialog expects Deutsch, the full_locales name for de-DE, and not German from
		// locales.
		show("{features: {languageSelector: true, languageSelectorLanguages: {English: 'en', 'Français': 'fr'}},"
				+ " full_locales: [{code: 'de-DE', name: 'Deutsch'}], locales: [{code: 'en', name: 'English'}, {code: 'de-DE', name: 'German'}]}");
		ListView list = open();
		tap(list, "Select Language");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[Deutsch, English, Français]", Arrays.toString(shadowOf(dialog).getItems()));
		shadowOf(dialog).clickOnItem(0);

		// Item 0, Deutsch, stores the full code de-DE in Prefs.
		assertEquals("de-DE", prefs("Prefs").getString("language", null));
		assertFalse(prefs("FM_Profile").contains("language"));
		// FM_Profile gets only the language part, de, in language_code, and no language key.
		assertEquals("de", prefs("FM_Profile").getString("language_code", null));
		Intent dashboard = started(list);
		assertEquals(ScreenRendererActivity.class.getName(), dashboard.getComponent().getClassName());
		assertEquals("dashboard", dashboard.getStringExtra("name"));
		// The dashboard is started again with CLEAR_TOP, and the Settings activity finishes.
		assertTrue((dashboard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(((FragmentActivity) list.getContext()).isFinishing());
	}

	/** Proximity Notifications: switching stores the pref and stops or starts the beacon scan. */
	@Test
	public void proximityToggle() throws Exception {
		show("{}");
		ShadowBluetoothLeScanner radio = deviceWithBeacons();
		ListView list = open();
		int row = rows(list).indexOf("Proximity Notifications");
		// The row index is found by title; child 1 of that row's view is the toggle.
		ToggleButton toggle = (ToggleButton) ((ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(1);
		// With beacons present and no saved preference, the toggle starts on.
		assertTrue(toggle.isChecked());
		assertEquals("On", toggle.getText().toString());

		toggle.performClick();
		// Each default argument is the opposite of the expected value, so an assertion fails if
		// the key was never written. Turning off removes the active scan, turning on starts
		// exactly one, and the third click checks that stopping still works after a restart.
		assertFalse(prefs("Prefs").getBoolean("proximityAlertsEnabled", true));
		assertTrue(radio.getActiveScans().isEmpty());
		toggle.performClick();
		assertTrue(prefs("Prefs").getBoolean("proximityAlertsEnabled", false));
		assertEquals(1, radio.getActiveScans().size());
		toggle.performClick();
		assertFalse(prefs("Prefs").getBoolean("proximityAlertsEnabled", true));
		assertTrue(radio.getActiveScans().isEmpty());
	}
}
