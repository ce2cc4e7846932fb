package com.talnora.android.followme.Pager;

public class PagerTabBar {
	public PagerTabBar(android.content.Context a0, com.talnora.android.followme.Pager.PagerTabController a1, java.util.List<com.talnora.android.followme.FlexibleActionBar.Tab> a2) { }
	public void load() { }
	public void setMoreButton(android.widget.ImageView a0) { }
	public void setTabWidget(android.widget.TabWidget a0) { }
}
