/*
 * Builds a plain-text report of whether the device can scan for beacons, then lists each stored
 * beacon with its alerts, and shows the report in a scrolling text view. The report is assembled
 * once in onCreate, so it reflects the state at the moment the screen opened.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.IBeacon;
import com.talnora.android.followme.DataTypes.IBeaconAlert;

/**
 * Developer screen (settings "Beacon Debug Screen"): the device checks for beacon scanning and the
 * show's beacons with their alerts.
 */
public class BeaconDebugScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringBuilder text = new StringBuilder();
		text.append("API level ").append(Build.VERSION.SDK_INT).append(": ")
				.append(IBeaconManger.beaconApiLevelCheck() ? "OK" : "too old").append('\n');
		text.append("Bluetooth LE: ").append(IBeaconManger.hasBluetoothLE(this) ? "yes" : "no").append('\n');
		text.append("Bluetooth on: ").append(IBeaconManger.isBluetoothEnabled() ? "yes" : "no").append('\n');
		// The preference defaults to true, so a device that never set it reports "on".
		text.append("Proximity notifications: ").append(ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE)
				.getBoolean("proximityAlertsEnabled", true) ? "on" : "off").append("\n\n");

		// Each serverId in the beacons table is resolved through IBeaconManger to get its name and
		// iBeacon ids. That beacon's alerts follow on their own lines, indented by two spaces.
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT serverId FROM beacons", null);
		while (c.moveToNext()) {
			IBeacon beacon = IBeaconManger.getBeacon(this, c.getString(0));
			text.append(beacon.name).append(" (").append(beacon.uuid).append(' ').append(beacon.major)
					.append('/').append(beacon.minor).append(")\n");
			for (IBeaconAlert alert : IBeaconManger.getAlerts(this, beacon.serverId)) {
				text.append("  ").append(alert.title).append(": ").append(alert.startTime).append(" - ")
						.append(alert.endTime).append(", every ").append(alert.repeatDuration).append(" min")
						.append(alert.canBeTriggered(this) ? ", can trigger now" : "").append('\n');
			}
		}
		c.close();

		// The ScrollView wrapper lets a report taller than the screen be read in full.
		TextView view = new TextView(this);
		view.setText(text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(view);
		setContentView(scroll);
	}
}
