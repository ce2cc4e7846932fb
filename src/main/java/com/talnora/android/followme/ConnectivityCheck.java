package com.talnora.android.followme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks ConnectivityManager whether the device is online (no request of its own) and answers on
 * the UI thread.
 */
public class ConnectivityCheck {

	public static interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}

	public static interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean isConnected, boolean isCaptivePortal);
	}

	/** Calls the listener only when the device is online and not held by a captive portal. */
	public static void isConnected(Context ctx, final ConnectivityDeterminedListener listener) {
		final boolean[] state = determine(ctx);
		post(new Runnable() {
			public void run() {
				if (state[0] && !state[1]) {
					listener.onConnectionEstablished();
				}
			}
		});
	}

	/** Always calls the listener, with (connected, behind a captive portal). */
	public static void isConnected(Context ctx, final ConnectivityDeterminedListener2 listener) {
		final boolean[] state = determine(ctx);
		post(new Runnable() {
			public void run() {
				listener.onConnectionDetermined(state[0], state[1]);
			}
		});
	}

	private static boolean[] determine(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean connected = info != null && info.isConnected();
		boolean captive = false;
		if (connected && Build.VERSION.SDK_INT >= 23) {
			Network network = cm.getActiveNetwork();
			NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
			captive = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
		}
		return new boolean[] { connected, captive };
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
