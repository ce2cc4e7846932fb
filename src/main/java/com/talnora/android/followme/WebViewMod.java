package com.talnora.android.followme;

public class WebViewMod extends android.webkit.WebView {
	public WebViewMod(android.content.Context ctx, android.util.AttributeSet attrs) { super(ctx, attrs); }
}
