/*
 * Shows a target address in a web view inside a pager page, with optional back, reload and forward
 * buttons. initView inflates the layout, attaches a client that sends links starting with the
 * SyncEngine.urlscheme prefix to the parent controller and loads every other link in the same
 * view, then starts loading the target. The navigation bar is shown and wired only when enabled at
 * construction, and onShow puts the stored title in the action bar.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.ila2015.R;

public class SocialUrl extends Page {
	
	protected WebView webview;
	protected View webnav;
	protected String title;
	protected String target;
	/**
	 * Read only inside initView, so changing it after the view is built has no effect.
	 */
	protected boolean enableWebNav;

	public SocialUrl(ParentController parentController, String title, String target, boolean enableWebNav){
		super(parentController);
		this.title = title;
		this.target = target;
		this.enableWebNav = enableWebNav;
	}
	
	@Override
	protected View initView(Context context) {
		View retval = LayoutInflater.from(context).inflate(R.layout.navigable_webview, null);
		webview = (WebView) retval.findViewById(R.id.webview);
		webview.setWebViewClient(new SocialUrlWebViewClient());
		webview.loadUrl(target);
		
		// WebNav
		webnav = retval.findViewById(R.id.webnav);
		// When false, the bar keeps the visibility the layout gives it and its buttons get no
		// listeners.
		if (enableWebNav) {
			webnav.setVisibility(View.VISIBLE);
			initWebNav();
		}
		
		return retval;
	}
	
	public void update(){
		//do nothing
	}
	@Override
	public void onShow() {
		// With no parent controller the title is simply not shown.
		if (this.mParentController != null) {
			mParentController.updateActionBar(title);
		}
	}

	public class SocialUrlWebViewClient extends WebViewClient{
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url){  
			// Both branches return true, so the WebView never navigates on its own; other URLs are
			// loaded explicitly in this same view. With a null controller, scheme URLs are loaded
			// in the view too.
			if(mParentController != null && url.startsWith(SyncEngine.urlscheme(view.getContext()))){
				mParentController.handleUrl(url);
				return true;
			}
			view.loadUrl(url);
			return true;
		}

		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
	    }

		@Override
	    public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	super.onReceivedError(view, errorCode, description, failingUrl);
	    }
	
	}
	
	/**
	 * Needs webnav and webview already assigned, which initView does before calling this.
	 */
	protected void initWebNav() {
		ImageView back = (ImageView) webnav.findViewById(R.id.back);
		back.setImageResource(R.drawable.back_small_white_2x);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back and forward do nothing at either end of the history instead of throwing.
				if (webview.canGoBack()) {
					webview.goBack();
				}
			}
		});
		
		ImageView reload = (ImageView) webnav.findViewById(R.id.reload);
		reload.setImageResource(R.drawable.sync_ab);
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webview.reload();
			}
		});
		
		ImageView forward = (ImageView) webnav.findViewById(R.id.forward);
		forward.setImageResource(R.drawable.forward_small_white_2x);
		forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webview.canGoForward()) {
					webview.goForward();
				}
			}
		});
	}
}
