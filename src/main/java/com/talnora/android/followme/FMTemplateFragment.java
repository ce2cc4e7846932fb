package com.talnora.android.followme;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.ila2015.R;

import java.io.File;

/**
 * A fragment that shows HTML in its web view. With the argument "name" it shows that screen of the
 * `screens` table (the dashboard, for one); subclasses render their own templates into webView.
 * Links go to the URLListener first, then to shouldOverrideUrlLoading: links in the app's scheme
 * and http(s) links go to PanesURILauncher. Pages reach the app through the object "Android".
 */
public class FMTemplateFragment extends TimedFragment {

	public WebView webView;
	private URLListener urlListener;

	public interface URLListener {
		boolean overrideUrl(WebView view, String url);
	}

	/** Object exposed to the pages as "Android"; subclasses add the page-callable methods. */
	public static class GenericJavascriptInterface {
		protected final Activity activity;

		public GenericJavascriptInterface(Activity activity) {
			this.activity = activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		View view = super.onCreateView(inflater, container, savedInstanceState, layoutId);
		webView = (WebView) parentView.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new TemplateWebViewClient());
		webView.addJavascriptInterface(new GenericJavascriptInterface(activity), "Android");
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null && args.containsKey("name")) {
			loadScreen(args.getString("name"));
		}
	}

	private void loadScreen(String name) {
		setActionBarTitle("dashboard".equals(name) ? SyncEngine.getShowName(activity) : SyncEngine.localizeString(activity, name));
		setTimedAction("Screen");
		setTimedId(name);
		String html = "";
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT html FROM screens WHERE name = ?", new String[] { name });
		if (c.moveToFirst() && c.getString(0) != null) {
			html = c.getString(0);
		}
		c.close();
		String baseUrl = Uri.fromFile(new File(activity.getFilesDir(), "theme")).toString() + "/";
		webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
	}

	public void setURLListener(URLListener listener) {
		urlListener = listener;
	}

	public String finishParsingTemplate(Template tpl) {
		tpl.parse("main");
		return tpl.out();
	}

	/** Opens links of the app's scheme and web links through PanesURILauncher. */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (SyncEngine.urlscheme(activity).equals(scheme) || "http".equals(scheme) || "https".equals(scheme)) {
			PanesURILauncher.launchUri(activity, uri, this);
			return true;
		}
		return false;
	}

	/** Called when a page has been loaded into webView. */
	public void onLoadFinished(WebView view, String url) {
	}

	/** Back on a template screen leaves it; subclasses may ask first. */
	public void onBackPressed(boolean hardwareButton) {
		popLastFragment();
	}

	private class TemplateWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (urlListener != null && urlListener.overrideUrl(view, url)) {
				return true;
			}
			return FMTemplateFragment.this.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (isAdded()) {
				onLoadFinished(view, url);
			}
		}
	}
}
