/*
 * Stand-in for the com.mapsaurus.paneslayout library (not available to this build): the marker
 * interface of an activity that can add fragments as panes. PanesActivity implements it.
 */
package com.mapsaurus.paneslayout;

import android.support.v4.app.Fragment;

public interface FragmentLauncher {
	void addFragment(Fragment previous, Fragment fragment);
}
