package com.talnora.android.followme;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Base of the single-screen activities: the action bar (defaultBar), a list with the id
 * android.R.id.list in the content layout, and the screen's "timed action" (and id), written to
 * the user database's action log with the seconds it was shown when the screen is left.
 */
public class TimedDualPaneActivity extends FragmentActivity {

	public ActionBar defaultBar;

	private volatile String timedAction;
	private volatile String timedId;
	private long timedStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		defaultBar = getActionBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		timedStart = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (timedAction != null) {
			long seconds = (System.currentTimeMillis() - timedStart) / 1000;
			UserDatabase.logAction(this, timedAction, timedId, String.valueOf(seconds));
		}
	}

	public ListView getListView() {
		return (ListView) findViewById(android.R.id.list);
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	public void setTimedAction(String action) {
		timedAction = action;
	}

	public void setTimedId(String id) {
		timedId = id;
	}
}
