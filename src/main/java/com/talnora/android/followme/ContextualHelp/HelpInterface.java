package com.talnora.android.followme.ContextualHelp;

public class HelpInterface {
	public HelpInterface(android.app.Activity a0, com.talnora.android.followme.WebViewMod a1) { }
	public void jsLoadedCheck() { }
	public void setCloseCallback(String a0) { }
	public void setTemplateLoaded(android.app.Activity a0) { }
}
