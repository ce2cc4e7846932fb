/*
 * Shows a translucent, untitled dialog whose WebView displays help HTML rendered from a template
 * on a background task. onCreateView sets up the WebView and then calls init, which starts
 * RenderTemplateTask; if rendering succeeds the HTML is loaded, and if not the Callback hears a
 * close and the dialog dismisses. Links in the app's own URL scheme are caught in
 * shouldOverrideUrl: closeHelp and skipHelp report to the Callback and dismiss, and other hosts go
 * to PanesURILauncher. After each page load a script check runs on the worker 3.5 seconds later,
 * and page script may report a failed load through onLoadCheck on the "Android" bridge.
 * setActivity must be called before the view is created, and the arguments must hold "template"
 * and "force".
 */
package com.talnora.android.followme.ContextualHelp;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.FMTemplateFragment;
import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.WebViewMod;
import com.talnora.android.followme.ila2015.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HelpFragment extends DialogFragment {
	private Activity activity;
	public static final String CAPTION_CONTEXT = "ContextualHelp";

	protected WebViewMod webView;
	protected HelpInterface helpInterface;
	protected Template tpl;

	/**
	 * Single-thread scheduler created in onCreate; it runs only the delayed script-load checks.
	 */
	private ScheduledExecutorService worker;
    protected Callback callback;
	int resourceFailCount = 0;

	public void setActivity(Activity activity){
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Together with the transparent WebView background set below, this lets the activity show
		// through where the page draws nothing.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		worker = Executors.newSingleThreadScheduledExecutor();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets a check already scheduled run, then ends the worker thread.
		worker.shutdown();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contextual_help, container, false);

		// Below API level 19 the layout is drawn with a software layer; from 19 up the default
		// layer type is kept.
		if (Build.VERSION.SDK_INT < 19) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		}

		webView = (WebViewMod)view.findViewById(R.id.webview);

		webView.setBackgroundColor(Color.TRANSPARENT);

		webView.setWebViewClient(new HelpWebViewClient());
		webView.setWebChromeClient(new HelpWebChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		// The page script reaches onLoadCheck through the name "Android".
		webView.addJavascriptInterface(new HelpWebInterface(activity), "Android");

		helpInterface = new HelpInterface(activity, webView);

		// Must run after webView and helpInterface are assigned, because the task's onPostExecute
		// uses both.
		init();

		return view;
	}

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

	public boolean shouldOverrideUrl(WebView view, String url) {
		boolean handled = true;
		Uri u = Uri.parse(url);
		String scheme=u.getScheme();
		if(scheme.equals(SyncEngine.urlscheme(activity))) {
			if("closeHelp".equals(u.getHost())) {
                if(callback != null) {
                    callback.onHelpClose(getArguments().getBoolean("force"));
                }
                this.dismiss();
			}
            else if("skipHelp".equals(u.getHost())) {
                if(callback != null) {
                    callback.onHelpSkip();
                }
                this.dismiss();
            }
			else {
				// Any other host in the app scheme is handed on to the launcher, and the dialog
				// stays open.
				PanesURILauncher.launchUri(activity, u, null);
			}
		}
		else {
			handled = false;
		}
		return handled;
	}

	public void onPageFinished(WebView view, String url) {
		// Give the page time to run its scripts before checking that they loaded
		Runnable task = new Runnable() {
			public void run() {
				helpInterface.jsLoadedCheck();
			}
		};
		worker.schedule(task, 3500, TimeUnit.MILLISECONDS);

		// Gives the page the same closeHelp URL that shouldOverrideUrl handles.
		helpInterface.setCloseCallback(SyncEngine.urlscheme(getActivity()) + "://closeHelp");
	}

	protected void init(){
		String templateName = getArguments().getString("template");
		RenderTemplateTask task = new RenderTemplateTask(templateName);
		task.execute();
	}

	private class HelpWebInterface extends FMTemplateFragment.GenericJavascriptInterface {
		public HelpWebInterface(Activity act) {
			super(act);
		}

		@JavascriptInterface
	    public void onLoadCheck(boolean templateLoaded) {
	        if(!templateLoaded) {
				if(callback != null){
					callback.onHelpClose(getArguments().getBoolean("force"));
				}
	        	HelpFragment.this.dismiss();
	        }
	    }
	}
	
	class RenderTemplateTask extends AsyncTask<Void, Void, String> {
		String templateName;
		
		RenderTemplateTask(String template) {
			templateName=template;
		}
		
		@Override
		protected String doInBackground(Void... voids) {
			String html=null;
			tpl = FMTemplateTheme.getTemplate(getActivity(), CAPTION_CONTEXT, templateName, null, true);
			if(tpl!=null) {

                tpl.assign("SKIPCALLBACK", SyncEngine.urlscheme(activity) + "://skipHelp");

				tpl.parse("main");
				html=tpl.out();
			}
			return html;
		}
		
		@Override
		protected void onPostExecute(String html) {

			
			if (html!=null) {
				webView.addJavascriptInterface(new HelpWebInterface(activity), "Android");
		        // Passing a null base URL loads the HTML without a page origin.
		        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		        helpInterface.setTemplateLoaded(activity);
			}
			else {
				if(callback != null){
					callback.onHelpClose(getArguments().getBoolean("force"));
				}
				HelpFragment.this.dismiss();
			}
		}
	}
	
    private class HelpWebChromeClient extends WebChromeClient { 
        /**
         * Page console output goes to standard output; returning true marks each message as
         * handled.
         */
        public boolean onConsoleMessage(ConsoleMessage cm) {
            System.out.println(cm.message());
        	return true;
        }
    }
    
    public class HelpWebViewClient extends WebViewClient{
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		if (shouldOverrideUrl(view, url))
    			return true;
    		return super.shouldOverrideUrlLoading(view, url);
    	}
    	public void onPageFinished(WebView view, String url) {
            HelpFragment.this.onPageFinished(view, url);
        }
    }

    /**
     * onHelpClose receives the "force" argument of the fragment, and onHelpSkip fires only for the
     * skip link.
     */
    public interface Callback{
		public void onHelpClose(boolean forced);

        public void onHelpSkip();
	}
}
