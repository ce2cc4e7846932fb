/*
 * Shows a single product picture in a WebView, with the action bar titled from the "title"
 * argument. It first loads a locally cached copy of the "url" argument, and if that lookup throws,
 * it starts caching the URL and loads the remote address directly.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.ila2015.R;

public class ProductPictureFragment extends TimedFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		disableCustomBackground();
        return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
		WebView webView = (WebView) findViewById(R.id.webview);
		// Requires arguments to be set, since getArguments() is dereferenced without a check.
		String url = getArguments().getString("url");
		defaultBar.setTitle(getArguments().getString("title"));

		try {
			webView.loadUrl(ImageCaching.localURLForURL(activity, url, false)
					.toString());
		} catch (Exception ex) {
			ImageCaching.cacheURL(activity, url, null);
			webView.loadUrl(url);
		}
    }
}
