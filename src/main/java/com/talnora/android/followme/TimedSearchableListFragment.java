package com.talnora.android.followme;

public class TimedSearchableListFragment extends TimedFragment {
	public static String defaultProfilePhoto;
	public void filterList() { }
}
