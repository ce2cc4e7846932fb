package com.talnora.android.followme;

public class TimedFragment extends android.support.v4.app.Fragment {
	public java.util.List<android.view.View> actionbarMenuItems;
	public android.support.v4.app.FragmentActivity activity;
	public void addFragment(android.support.v4.app.Fragment a0) { }
	public android.app.ActionBar defaultBar;
	public void disableCustomBackground() { }
	public android.view.View findViewById(int a0) { return null; }
	public String fragmentTag;
	public com.talnora.android.followme.ContextualHelp.HelpManager helpManager;
	public boolean isActiveFragment() { return false; }
	public boolean leftPaneFragment;
	public android.view.View onCreateView(android.view.LayoutInflater a0, android.view.ViewGroup a1, android.os.Bundle a2, int a3) { return null; }
	public android.view.View parentView;
	public void popLastFragment() { }
	protected void populateActionBarMenuItems(java.util.List<android.view.View> a0) { }
	public void removeMenuItems() { }
	public void setActionBarTitle(String a0) { }
	public void setMenuItems() { }
	public void setTimedAction(String a0) { }
	public void setTimedId(String a0) { }
	public void setupBackgroundWebView() { }
	public boolean useActionBar;
	public boolean useCustomBackground;
}
