package com.talnora.android.followme;

import android.widget.CompoundButton;

/**
 * A row of a SettingsFragment: a title, or a title with an On/Off toggle that starts checked as
 * given and tells listener when it is switched.
 */
public class SettingsListItem {
	public String title;
	public boolean isToggle;
	public String onText, offText;
	public boolean checked;
	public CompoundButton.OnCheckedChangeListener listener;

	public SettingsListItem(String title) {
		this.title = title;
	}

	public SettingsListItem(String title, boolean isToggle, String onText, String offText, boolean checked,
			CompoundButton.OnCheckedChangeListener listener) {
		this.title = title;
		this.isToggle = isToggle;
		this.onText = onText;
		this.offText = offText;
		this.checked = checked;
		this.listener = listener;
	}
}
