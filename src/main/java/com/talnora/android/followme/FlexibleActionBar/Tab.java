package com.talnora.android.followme.FlexibleActionBar;

/**
 * A tab of a tab bar: id (the name of the page it selects), the name it shows and its icon (a URL
 * or local URI).
 */
public class Tab {
	public final String id;
	public final String name;
	public final String icon;

	public Tab(String id, String name, String icon) {
		this.id = id;
		this.name = name;
		this.icon = icon;
	}
}
