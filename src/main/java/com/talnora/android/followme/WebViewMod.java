package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the contextual help dialog (layout contextual_help).
 */
public class WebViewMod extends WebView {
	public WebViewMod(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
