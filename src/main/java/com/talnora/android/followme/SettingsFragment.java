package com.talnora.android.followme;

public class SettingsFragment extends TimedFragment {
	protected void handleItemClick(com.talnora.android.followme.SettingsListItem a0) { }
	protected void populateSettings(java.util.ArrayList<com.talnora.android.followme.SettingsListItem> a0) { }
}
