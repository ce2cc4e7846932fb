package com.talnora.android.followme.FlexibleActionBar;

import android.support.v4.app.Fragment;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.FMTemplateFragment;

/**
 * Pane activity of the app. Subclasses show their screen with setFirstFragment in onCreate. Back
 * is first offered to a template fragment, which may ask before it leaves.
 */
public class FlexibleActionBarActivity extends PanesActivity {

	/** Shows fragment as the first pane (not on the back stack) unless a pane is already shown. */
	public void setFirstFragment(Fragment fragment) {
		if (getSupportFragmentManager().findFragmentById(CONTENT_ID) == null) {
			getSupportFragmentManager().beginTransaction().add(CONTENT_ID, fragment).commit();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment current = getSupportFragmentManager().findFragmentById(CONTENT_ID);
		if (current instanceof FMTemplateFragment) {
			((FMTemplateFragment) current).onBackPressed(true);
		} else {
			super.onBackPressed();
		}
	}
}
