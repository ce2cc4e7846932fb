/*
 * Stand-in for the com.mapsaurus.paneslayout library (not available to this build): a single-pane
 * FragmentActivity. Its content is one FrameLayout; addFragment replaces the fragment shown in it
 * and puts the change on the back stack, so Back returns to the previous pane. disableSplashScreen
 * only records that the next onResume comes back from an outside activity (a picker or login).
 */
package com.mapsaurus.paneslayout;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

public class PanesActivity extends FragmentActivity implements FragmentLauncher {

	/** Id of the FrameLayout that holds the pane. */
	public static final int CONTENT_ID = 0x00fa0001;

	protected boolean splashScreenDisabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout content = new FrameLayout(this);
		content.setId(CONTENT_ID);
		setContentView(content);
	}

	@Override
	protected void onResume() {
		super.onResume();
		splashScreenDisabled = false;
	}

	@Override
	public void addFragment(Fragment previous, Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
				.replace(CONTENT_ID, fragment)
				.addToBackStack(null)
				.commit();
	}

	public void disableSplashScreen() {
		splashScreenDisabled = true;
	}
}
