package com.talnora.android.followme.Pager;

public class PagerTabController {
	public PagerTabController(android.content.Context a0, android.support.v4.view.ViewPager a1, java.util.Map<String,com.talnora.android.followme.Pager.Page> a2) { }
	public com.talnora.android.followme.Pager.Page getCurrentPage() { return null; }
}
