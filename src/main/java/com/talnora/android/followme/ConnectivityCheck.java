package com.talnora.android.followme;

public class ConnectivityCheck {
	public static void isConnected(android.content.Context a0, com.talnora.android.followme.ConnectivityCheck.ConnectivityDeterminedListener a1) { }
	public static void isConnected(android.content.Context a0, com.talnora.android.followme.ConnectivityCheck.ConnectivityDeterminedListener2 a1) { }
	public static interface ConnectivityDeterminedListener {
		void onConnectionEstablished();
	}
	public static interface ConnectivityDeterminedListener2 {
		void onConnectionDetermined(boolean a0, boolean a1);
	}
}
