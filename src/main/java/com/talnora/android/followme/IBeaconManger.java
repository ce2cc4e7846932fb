package com.talnora.android.followme;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The show's beacons (FMDatabase beacons, beaconAlerts) and the alerts they set off
 * (UserDatabase triggeredBeaconAlerts), and whether this device can scan for them.
 */
public class IBeaconManger {

	/** BluetoothLeScanner, which FMApplication scans with, came with API level 21. */
	public static boolean beaconApiLevelCheck() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean hasBluetoothLE(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/** Why this device cannot watch for beacons, or null when it can. */
	public static String getIncompatibilityReason(Context ctx) {
		if (!beaconApiLevelCheck()) {
			return "Android " + Build.VERSION.SDK_INT + " cannot scan for beacons (API level 21 needed).";
		}
		if (!hasBluetoothLE(ctx)) {
			return "This device has no Bluetooth LE.";
		}
		return null;
	}

	public static boolean hasBeacons(Context ctx) {
		return FMDatabase.queryHasResults(ctx, "SELECT 1 FROM beacons", null);
	}

	public static IBeacon getBeacon(Context ctx, String serverId) {
		IBeacon beacon = null;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId, uuid, major, minor, name FROM beacons WHERE serverId = ?",
				new String[] { serverId });
		if (c.moveToFirst()) {
			beacon = new IBeacon();
			beacon.serverId = c.getString(0);
			beacon.uuid = c.getString(1);
			beacon.major = c.getInt(2);
			beacon.minor = c.getInt(3);
			beacon.name = c.getString(4);
		}
		c.close();
		return beacon;
	}

	/** The alerts of the beacon with this serverId. */
	static List<IBeaconAlert> getAlerts(Context ctx, String beaconServerId) {
		List<IBeaconAlert> alerts = new ArrayList<IBeaconAlert>();
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid, serverId, beaconServerId, title, description, actionUrl, "
				+ "startTime, endTime, repeatDuration FROM beaconAlerts WHERE beaconServerId = ?", new String[] { beaconServerId });
		while (c.moveToNext()) {
			IBeaconAlert alert = new IBeaconAlert();
			alert.rowId = c.getLong(0);
			alert.serverId = c.getString(1);
			alert.beaconServerId = c.getString(2);
			alert.title = c.getString(3);
			alert.description = c.getString(4);
			alert.actionUrl = c.getString(5);
			alert.startTime = new Date(c.getLong(6));
			alert.endTime = new Date(c.getLong(7));
			alert.repeatDuration = c.getInt(8);
			alerts.add(alert);
		}
		c.close();
		return alerts;
	}

	/** A beacon was seen: every alert of the show's beacon with these ids is triggered (by its rules). */
	static void beaconSeen(Context ctx, String uuid, int major, int minor) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM beacons WHERE lower(uuid) = lower(?) AND major = ? AND minor = ?",
				new String[] { uuid, Integer.toString(major), Integer.toString(minor) });
		List<String> beacons = new ArrayList<String>();
		while (c.moveToNext()) {
			beacons.add(c.getString(0));
		}
		c.close();
		for (String beaconServerId : beacons) {
			for (IBeaconAlert alert : getAlerts(ctx, beaconServerId)) {
				alert.triggerAlert(ctx);
			}
		}
	}

	/** Records that the alert went off now and returns that time. */
	public static Date triggerBeaconAlert(Context ctx, String alertServerId) {
		Date now = new Date();
		UserDatabase.getDatabase(ctx).execSQL("INSERT INTO triggeredBeaconAlerts (serverId, triggerDate, read) VALUES (?, ?, 0)",
				new Object[] { alertServerId, now.getTime() });
		return now;
	}

	/** Marks read the trigger named by the link parameter ibeaconalertid = <alert serverId>_<trigger time ms>. */
	public static void markBeaconAlertRead(Context ctx, HashMap<String, String> parameters) {
		String id = parameters.get("ibeaconalertid");
		int split = id == null ? -1 : id.lastIndexOf('_');
		if (split < 0) {
			return;
		}
		IBeaconAlert alert = new IBeaconAlert();
		alert.serverId = id.substring(0, split);
		alert.date = new Date(Long.parseLong(id.substring(split + 1)));
		alert.markAsRead(ctx);
	}
}
