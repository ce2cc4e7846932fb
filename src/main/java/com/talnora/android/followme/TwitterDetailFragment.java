package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.ila2015.R;

/**
 * A tweet's status page: argument "url" in a WebView, argument "title" in the action bar.
 */
public class TwitterDetailFragment extends TimedFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The overload that takes a layout wraps it over the theme background and sets parentView,
		// which the next line searches.
		View view = onCreateView(inflater, container, savedInstanceState, R.layout.webview);
		WebView webView = (WebView) parentView.findViewById(R.id.webview);
		// A plain WebViewClient keeps link navigation inside this WebView instead of opening a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getArguments().getString("url"));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle(getArguments().getString("title"));
	}
}
