package com.mapsaurus.paneslayout;

public class PanesActivity extends android.support.v4.app.FragmentActivity implements FragmentLauncher {
	public void addFragment(android.support.v4.app.Fragment a0, android.support.v4.app.Fragment a1) { }
	public void disableSplashScreen() { }
}
