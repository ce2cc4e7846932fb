package com.talnora.android.followme;

public class TimedDualPaneActivity extends android.support.v4.app.FragmentActivity {
	public android.app.ActionBar defaultBar;
	public android.widget.ListView getListView() { return null; }
	public void setListAdapter(android.widget.ListAdapter a0) { }
	public void setTimedAction(String a0) { }
	public void setTimedId(String a0) { }
}
