package com.talnora.android.followme.Pager;

public abstract class Page {
	public Page(com.talnora.android.followme.Pager.Page.ParentController a0) { }
	public android.content.Context getContext() { return null; }
	protected android.view.View initView(android.content.Context a0) { return null; }
	public com.talnora.android.followme.Pager.Page.ParentController mParentController;
	public android.view.View mRootView;
	public void onShow() { }
	protected java.util.List<android.view.View> populateMenuItems() { return null; }
	public void update() { }
	public void updateMenuItems(java.util.List<android.view.View> a0) { }
	public static interface ParentController {
		android.content.Context getContext();
		void handleUrl(String a0);
		void launchActivityForResult(android.content.Intent a0, int a1);
		void launchFragment(android.support.v4.app.Fragment a0);
		void updateActionBar(String a0);
	}
}
