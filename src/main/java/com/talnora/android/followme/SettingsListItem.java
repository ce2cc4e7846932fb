package com.talnora.android.followme;

public class SettingsListItem {
	public SettingsListItem(String a0) { }
	public SettingsListItem(String a0, boolean a1, String a2, String a3, boolean a4, android.widget.CompoundButton.OnCheckedChangeListener a5) { }
	public String title;
}
