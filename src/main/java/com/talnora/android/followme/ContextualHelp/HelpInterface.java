package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;

import com.talnora.android.followme.WebViewMod;

/**
 * Talks to the help page's script: once the template is in the WebView, asks whether the page's
 * script loaded (it defines Template; the answer comes back through Android.onLoadCheck) and
 * hands the page its close link.
 */
public class HelpInterface {
	private final Activity activity;
	private final WebViewMod webView;
	private boolean templateLoaded;

	public HelpInterface(Activity activity, WebViewMod webView) {
		this.activity = activity;
		this.webView = webView;
	}

	/** Runs off the UI thread, some seconds after the page finished. */
	public void jsLoadedCheck() {
		if (templateLoaded) {
			executeUiJavascript("Android.onLoadCheck(typeof Template !== 'undefined');");
		}
	}

	public void setCloseCallback(String url) {
		executeUiJavascript("if (typeof Template !== 'undefined') { Template.closeCallback = '" + url.replace("'", "\\'") + "'; }");
	}

	public void setTemplateLoaded(Activity activity) {
		templateLoaded = true;
	}

	private void executeUiJavascript(final String js) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl("javascript:" + js);
			}
		});
	}
}
