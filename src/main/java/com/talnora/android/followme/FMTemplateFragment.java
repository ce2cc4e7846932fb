package com.talnora.android.followme;

public class FMTemplateFragment extends TimedFragment {
	public String finishParsingTemplate(com.talnora.android.followme.Template.Template a0) { return null; }
	public void onBackPressed(boolean a0) { }
	public void onLoadFinished(android.webkit.WebView a0, String a1) { }
	public void rebuildActionBarMenuItems() { }
	public void setURLListener(com.talnora.android.followme.FMTemplateFragment.URLListener a0) { }
	public boolean shouldOverrideUrlLoading(android.webkit.WebView a0, String a1) { return false; }
	public void useActiveFragmentMenuOnly() { }
	public android.webkit.WebView webView;
	public static interface URLListener {
		boolean overrideUrl(android.webkit.WebView a0, String a1);
	}
	public static class GenericJavascriptInterface {
		public GenericJavascriptInterface(android.app.Activity a0) { }
	}
}
