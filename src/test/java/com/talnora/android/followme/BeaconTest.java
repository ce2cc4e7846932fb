/*
 * Checks beacon alerts end to end against the sample show. advertisement builds a scan result for
 * a given beacon, radioOn turns on a simulated Bluetooth LE radio that replays the results added
 * to it, and the tests start and stop monitoring through FMApplication. Outcomes are read back
 * from the notification manager and from triggeredBeaconAlerts in the user database, using the
 * helpers triggers and latest. canBeTriggered is also tested on its own, with rows written by
 * trigger.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.talnora.android.followme.DataTypes.IBeaconAlert;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Date;
import java.util.Map;

/** Beacon alerts: a sighting of the show's beacon, the trigger rules, the notification and opening it. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		TestShow.stopServer();
	}

	/** The iBeacon advertisement (flags, Apple manufacturer data) of uuid/major/minor as the radio delivers it. */
	static ScanResult advertisement(String uuid, int major, int minor) {
		// The 30 bytes are a fixed head, then the 16 uuid bytes at 9..24, major and minor
		// big-endian at 25..28, and one last byte.
		byte[] b = new byte[30];
		byte[] head = { 2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15 };
		System.arraycopy(head, 0, b, 0, head.length);
		String hex = uuid.replace("-", "");
		for (int i = 0; i < 16; i++) {
			// Each hex pair becomes one byte, so upper- and lower-case uuids give the same bytes;
			// the pair F7 gives 0xF7.
			b[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// Major 1 gives b[25] = 0 and b[26] = 1.
		b[25] = (byte) (major >> 8);
		b[26] = (byte) major;
		b[27] = (byte) (minor >> 8);
		b[28] = (byte) minor;
		b[29] = (byte) -59;
		return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
				ScanRecord.parseFromBytes(b), -60, 0);
	}

	static ShadowBluetoothLeScanner radioOn() {
		// Both the LE feature and an enabled adapter are set, so code that checks either one sees
		// a usable radio.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
	}

	/**
	 * Sample show, beacon B1 seen twice: BA1 (URL, no repeat) notifies twice, BA2 (no URL, 15 min)
	 * once, BA3 (outside its window) never; another beacon nothing. BA1's notification opens
	 * IBeaconLauncher, which marks that trigger read and opens the URL; BA2's opens the dashboard with alerturl.
	 */
	@Test
	public void sightingsNotifyAndTheNotificationOpensTheAlert() throws Exception {
		TestShow.startServer();
		assertTrue(TestShow.sync(ctx));
		ShadowBluetoothLeScanner radio = radioOn();
		// Apart from uuid case, the two results differ only in minor (7 and 8); the second is the
		// other beacon, which should notify nothing.
		radio.addScanResult(advertisement("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1, 7));
		radio.addScanResult(advertisement("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 8));
		FMApplication.startMonitoringBeacons(ctx);
		// Starting again a few milliseconds later must still leave a single active scan.
		Thread.sleep(5);
		FMApplication.startMonitoringBeacons(ctx);
		assertEquals(1, radio.getActiveScans().size());
		FMApplication.stopMonitoringBeacons(ctx);
		assertTrue(radio.getActiveScans().isEmpty());

		// A TreeMap keeps the keys sorted, so the text is stable; BA3 has no rows at all.
		assertEquals("{BA1=2, BA2=1}", triggers().toString());
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Three notifications: two for BA1 and one for BA2.
		assertEquals(3, shadowOf(nm).getAllNotifications().size());
		Intent withUrl = null, withoutUrl = null;
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			Intent i = shadowOf(n.contentIntent).getSavedIntent();
			// Notifications are told apart by title; BA1's is the one that carries the URL.
			if ("Welcome to Hall 1".equals(shadowOf(n).getContentTitle().toString())) {
				withUrl = i;
			} else {
				assertEquals("Coffee break", shadowOf(n).getContentTitle().toString());
				assertEquals("Free coffee in Hall 1.", shadowOf(n).getContentText().toString());
				withoutUrl = i;
			}
		}
		long ba2 = latest("BA2");
		assertEquals(ScreenRendererActivity.class.getName(), withoutUrl.getComponent().getClassName());
		// The expected alert id joins the serverId with BA2's trigger time, read back from the
		// database.
		assertEquals("ila2015://alert?alert=BA2_" + ba2 + "&type=beaconAlert&fromNotification=true", withoutUrl.getStringExtra("alerturl"));
		assertEquals(IBeaconLauncher.class.getName(), withUrl.getComponent().getClassName());
		assertEquals("ila2015://exhibitor?exhibitor=EX1", withUrl.getStringExtra("url"));
		String id = withUrl.getStringExtra("id");
		assertTrue(id, id.startsWith("BA1_"));

		Activity launcher = Robolectric.buildActivity(IBeaconLauncher.class, withUrl).create().get();
		assertTrue(launcher.isFinishing());
		Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals(ExhibitorDetail.class.getName(), opened.getComponent().getClassName());
		assertEquals("EX1", opened.getStringExtra("exhibitor"));
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery(
				"SELECT serverId || '_' || triggerDate, read FROM triggeredBeaconAlerts ORDER BY serverId, triggerDate", null);
		int read = 0;
		while (c.moveToNext()) {
			// Each trigger row is identified as serverId_triggerDate; only the row matching BA1's
			// notification id may be read.
			assertEquals(c.getString(0).equals(id) ? 1 : 0, c.getInt(1));
			read += c.getInt(1);
		}
		c.close();
		assertEquals(1, read);
	}

	/** First run: the sync that LaunchScreen starts brings the show's beacons and starts the scan; a sighting notifies. */
	@Test
	public void firstSyncStartsMonitoring() throws Exception {
		// Tasks queue on the paused executor, so the sync that LaunchScreen starts is left to
		// TestShow.settle.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		TestShow.startServer();
		ShadowBluetoothLeScanner radio = radioOn();
		radio.addScanResult(advertisement("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", 1, 7));
		Robolectric.buildActivity(LaunchScreen.class).setup();
		TestShow.settle(tasks);
		assertEquals(1, radio.getActiveScans().size());
		FMApplication.stopMonitoringBeacons(ctx);
		// Drops whatever is still queued after monitoring stops.
		tasks.shutdownNow();
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// One sighting of beacon 7 gives BA1 and BA2 one notification each.
		assertEquals(2, shadowOf(nm).getAllNotifications().size());
	}

	/** Only strictly inside start..end, and with a repeat only when more than that many minutes passed since the latest trigger. */
	@Test
	public void canBeTriggeredWindowAndRepeat() {
		IBeaconAlert alert = new IBeaconAlert();
		alert.serverId = "A";
		alert.startTime = new Date(now(10));
		alert.endTime = new Date(now(20));
		// The window runs from 10 to 20 minutes ahead, so it is not open yet.
		assertFalse(alert.canBeTriggered(ctx));
		alert.startTime = new Date(now(-20));
		alert.endTime = new Date(now(-10));
		// The window ended 10 minutes ago.
		assertFalse(alert.canBeTriggered(ctx));
		alert.endTime = new Date(now(10));
		trigger("A", now(-1));
		// Without a repeat duration, a trigger a minute ago does not block it.
		assertTrue(alert.canBeTriggered(ctx));

		alert.repeatDuration = 15;
		// With a 15-minute repeat, the trigger a minute ago blocks it.
		assertFalse(alert.canBeTriggered(ctx));
		UserDatabase.getDatabase(ctx).execSQL("DELETE FROM triggeredBeaconAlerts");
		assertTrue(alert.canBeTriggered(ctx));
		trigger("A", now(-20));
		trigger("A", now(-14));
		trigger("B", now(0));
		// A's latest trigger is 14 minutes old, under 15; B's row at the current time does not
		// count for A.
		assertFalse(alert.canBeTriggered(ctx));
		// Removes A's row at -14 and B's row at 0, leaving A's row at -20.
		UserDatabase.getDatabase(ctx).execSQL("DELETE FROM triggeredBeaconAlerts WHERE triggerDate > ?", new Object[] { now(-16) });
		trigger("A", now(-16));
		// A's latest trigger is now 16 minutes old, more than 15, so it can fire.
		assertTrue(alert.canBeTriggered(ctx));
	}

	private static long now(int minutes) {
		// The result is in milliseconds; for example, now(-16) is 960000 ms before the current
		// time.
		return System.currentTimeMillis() + minutes * 60000L;
	}

	private void trigger(String serverId, long ms) {
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO triggeredBeaconAlerts (serverId, triggerDate) VALUES (?, ?)", new Object[] { serverId, ms });
	}

	private long latest(String serverId) {
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT max(triggerDate) FROM triggeredBeaconAlerts WHERE serverId = ?", new String[] { serverId });
		c.moveToFirst();
		long ms = c.getLong(0);
		c.close();
		return ms;
	}

	private Map<String, Integer> triggers() {
		Map<String, Integer> counts = new java.util.TreeMap<String, Integer>();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT serverId, count(*) FROM triggeredBeaconAlerts GROUP BY serverId", null);
		while (c.moveToNext()) {
			counts.put(c.getString(0), c.getInt(1));
		}
		c.close();
		return counts;
	}
}
