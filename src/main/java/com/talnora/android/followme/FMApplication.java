package com.talnora.android.followme;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * The app. While proximity notifications are on ("Prefs" proximityAlertsEnabled, default on) it
 * scans for Bluetooth LE advertisements; an iBeacon advertisement of one of the show's beacons
 * triggers that beacon's alerts (IBeaconManger).
 */
public class FMApplication extends Application {

	/** Apple's company id, under which iBeacon advertisements carry their data. */
	private static final int APPLE_COMPANY_ID = 0x004C;

	private static BluetoothLeScanner scanner;
	private static ScanCallback scanCallback;

	@Override
	public void onCreate() {
		super.onCreate();
		// the menu lists show their disclosure icons through the shared ImageLoader
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		startMonitoringBeaconsIfEnabled(this);
	}

	/** Monitors when proximity notifications are on, the device can, Bluetooth is on and the show has beacons. */
	public static void startMonitoringBeaconsIfEnabled(Context ctx) {
		if (ShellUtils.getSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("proximityAlertsEnabled", true)
				&& IBeaconManger.getIncompatibilityReason(ctx) == null && IBeaconManger.isBluetoothEnabled()
				&& IBeaconManger.hasBeacons(ctx)) {
			startMonitoringBeacons(ctx);
		}
	}

	/** True when some activity takes an Intent with this action. */
	public static boolean isIntentAvailable(Context ctx, String action) {
		return ctx.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	public static synchronized void startMonitoringBeacons(Context ctx) {
		stopMonitoringBeacons(ctx);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (!IBeaconManger.beaconApiLevelCheck() || adapter == null || !adapter.isEnabled()
				|| adapter.getBluetoothLeScanner() == null) {
			return;
		}
		final Context app = ctx.getApplicationContext();
		scanner = adapter.getBluetoothLeScanner();
		scanCallback = new ScanCallback() {
			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				advertisementSeen(app, result.getScanRecord());
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				for (ScanResult result : results) {
					advertisementSeen(app, result.getScanRecord());
				}
			}
		};
		scanner.startScan(scanCallback);
	}

	public static synchronized void stopMonitoringBeacons(Context ctx) {
		if (scanCallback != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			scanner.stopScan(scanCallback);
		}
		scanner = null;
		scanCallback = null;
	}

	/**
	 * iBeacon data (manufacturer data of company 0x004C): 0x02 0x15, the 16 bytes of the proximity
	 * UUID, major and minor (2 bytes each, big-endian), the measured power.
	 */
	private static void advertisementSeen(Context ctx, ScanRecord record) {
		byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
		if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
			return;
		}
		StringBuilder uuid = new StringBuilder();
		for (int i = 2; i < 18; i++) {
			if (i == 6 || i == 8 || i == 10 || i == 12) {
				uuid.append('-');
			}
			uuid.append(String.format("%02x", data[i] & 0xff));
		}
		int major = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
		int minor = ((data[20] & 0xff) << 8) | (data[21] & 0xff);
		IBeaconManger.beaconSeen(ctx, uuid.toString(), major, minor);
	}
}
