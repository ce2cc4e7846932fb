/*
 * Shows one row of the localPlaces table as an HTML detail page in a WebView, with a map pin when
 * the row has coordinates. On activity creation or a configuration change, init starts
 * InitializeLocalPlaceTask, which looks up the row by the "id" argument off the UI thread, fills a
 * template with the title, a website/phone/address table and the description, and hands the HTML
 * to onPostExecute for loading. When the page finishes loading, LocalPlaceWebViewClient calls
 * initMapView, which reads coordinates from the same open cursor. Link taps go through
 * shouldOverrideUrlLoading, and the static fields address, language and placeTitle are shared by
 * every instance of this class.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.ila2015.R;
import com.rollbar.android.Rollbar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocalPlaceDetailFragment extends TimedFragment implements TranslationInterface{

	public static final String TAG = "LocalPlaceDetailFragment";
	public static final String CAPTION_CONTEXT = "LocalPlaces";

	/**
	 * Row id taken from the fragment arguments by the background task; it is used both as the
	 * rowid in the query and as the key for place translations.
	 */
	long id;
	static String address;
	static String language;
	static String placeTitle;
	/**
	 * Left open after the query so that initMapView can read it later; its column indexes follow
	 * the projection order in doInBackground.
	 */
	Cursor place;

	
	public LocalPlaceDetailFragment() {
		super();
		this.fragmentTag = TAG;
		this.leftPaneFragment = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The timed action is named here, while its id (the row's serverId, column 7) is only set
		// later by the background task.
		setTimedAction("Local Place");
		init();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		// The root view is cast to FrameLayout, so the layout must keep a FrameLayout root; the
		// local_place layout is inflated again and the whole task reruns, which runs a new query
		// and replaces the cursor.
		FrameLayout parent = (FrameLayout)getView();
		parent.removeAllViews();
		parentView = ((LayoutInflater)getActivity().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.local_place, null);
		parentView.setBackgroundColor(Color.WHITE);
		
		if(useCustomBackground)
			setupBackgroundWebView();
		
		parent.addView(parentView);
		init();
	}
	
	private void init(){
		new InitializeLocalPlaceTask().execute();
	}
	
	private void initMapView(){
		ResourceProxy mResourceProxy = new DefaultResourceProxyImpl(activity);
		final FixedPointMapView mapView = (FixedPointMapView) parentView.findViewById(R.id.mapview);
        
        // Columns 4 and 5 are latitude and longitude; if either is null the map stays hidden and
        // the cursor is not read further.
        if(place.isNull(4) || place.isNull(5)){
        	mapView.setVisibility(View.GONE);
        }
        else{	// Show the map centered on the place; hide it again if there is no connection
        	mapView.setVisibility(View.VISIBLE);
        	
        	// The check reports back through the listener, so the map below is set up straight
        	// away and is hidden again only if connected turns out false or captive true.
        	ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2() {    			
    			@Override
    			public void onConnectionDetermined(boolean connected, boolean captive) {
    				if (!connected || captive){
    					mapView.setVisibility(View.GONE);
    					TextView noConnectivityLabel = (TextView)findViewById(R.id.no_connectivity_label);
    					noConnectivityLabel.setText(SyncEngine.localizeString(activity,
    													"An internet connection is required to view %%Local Places%% on a map",
    													"An internet connection is required to view %%Local Places%% on a map",
    													CAPTION_CONTEXT));
    					noConnectivityLabel.setVisibility(View.VISIBLE);
    				}
    			}
    		});
       	
        	mapView.setBuiltInZoomControls(true);

        	// Zoom level 15 is applied before the center is set; the center comes from the place's
        	// own coordinates below.
        	mapView.getController().setZoom(15);
        	
        	mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        	
        	ArrayList<OverlayItem> mapOverlayItems = new ArrayList<OverlayItem>();
        	
        	Drawable drawable = this.getResources().getDrawable(R.drawable.androidmarker);
    		
        	// The coordinates are stored as floats and scaled by 1E6 to the integer microdegrees
        	// this GeoPoint constructor takes, so 52.5 becomes 52500000. Latitude (column 4) is
        	// passed first and longitude (column 5) second.
        	GeoPoint point = new GeoPoint(
	                        (int)(place.getFloat(4)*1E6),
	                        (int)(place.getFloat(5)*1E6));
        	mapView.getController().setCenter(point);
    		// The pin's title is the description (column 1) and its snippet is the translated
    		// name, so a tap shows a dialog titled with the name whose message is the description.
    		OverlayItem pin = new OverlayItem(place.getString(1),placeTitle,point); 
    		mapOverlayItems.add(pin);
    		
    		// Define method of handling mapview touch events
    		ItemizedIconOverlay<OverlayItem> itemizedOverlay = new ItemizedIconOverlay<OverlayItem>(mapOverlayItems, drawable, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
    			@Override
    			public boolean onItemLongPress(int index, OverlayItem item) {
    				// Returning false leaves long presses unhandled by this overlay.
    				return false;
    			}
    			@Override
    			public boolean onItemSingleTapUp(int index, OverlayItem item) {
    				
    				AlertDialog.Builder alert = new AlertDialog.Builder(activity);
    				alert.setTitle(item.getSnippet());
    				alert.setMessage(item.getTitle());
    				
    				alert.show();
    				
    				return true;
    			}
    			
    		}, mResourceProxy);
    		
    		mapView.getOverlays().add(itemizedOverlay);
    		// Forces a redraw so the newly added overlay and center appear.
    		mapView.invalidate();
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.local_place);
	}

	@Override
	public String getTranslation(String key, String defaultValue) {
		// Depends on id and language, which the background task sets before its first call here
		// (the name lookup).
		return Utils.getPlaceTranslation(activity, key, defaultValue, language, Long.toString(id));
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		// Address links open the address in Google Maps
		if (uri.getScheme().equals("location")) {
			// The address is encoded for the query string and its spaces become '+', so "1 Main St"
			// becomes "q=1+Main+St".
			uri = Uri.parse("http://maps.google.com/maps?q=" + Uri.encode(address, " ").replace(" ", "+"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else {
			PanesURILauncher.launchUri(activity, Uri.parse(url), this);
		}
		return true;
	}

	public class LocalPlaceWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (LocalPlaceDetailFragment.this.shouldOverrideUrlLoading(view,url))
				return true;
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			// Map setup waits until the HTML has been loaded, by which time the task has filled
			// the cursor; it runs again for every finished page load.
			initMapView();
		}
	}
	
	protected String finishParsingTemplate(Template tpl) {		
		// The outer "main" block is parsed last so that it includes every nested block parsed
		// before it; out() then yields the finished HTML.
		tpl.parse("main");
		return tpl.out();
	}
	
	/**
	 * Adds the show's theme block only when features has a themeBlock with content and a non-empty
	 * themeSettings; a JSONException is printed and the template is returned with whatever was
	 * assigned so far.
	 */
	private Template parseTheme(Template tpl)
	{
		JSONObject showThemeSettings = null;
		try {
			JSONObject showFeatures = SyncEngine.getShowRecord(activity).getJSONObject("features");
			if(showFeatures.has("themeSettings"))
				showThemeSettings = showFeatures.getJSONObject("themeSettings");
			
			if(showFeatures.has("themeBlock") && showThemeSettings != null && showThemeSettings.length() > 0){
				JSONObject showThemeData = showFeatures.getJSONObject("themeBlock");
				if (showThemeData.has("content")) {
					tpl.assign("SHOWTHEMEBLOCK", showThemeData.getString("content"));
					tpl.parse("main.showthemeblock");
				}
			}
		} catch (JSONException ex) { ex.printStackTrace(); }
		return tpl;
	}
	
	private class InitializeLocalPlaceTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... args) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Local Place", "Local Place", CAPTION_CONTEXT));
			Bundle extras = getArguments();
			id = extras.getLong("id");

			language = ShellUtils.getSharedPreferences(activity,"Prefs", Context.MODE_PRIVATE).getString("language", null);
			
			SQLiteDatabase db = FMDatabase.getDatabase(activity);

			// Projection order fixes the indexes used throughout: 0 name, 1 description, 2
			// website, 3 address, 4 latitude, 5 longitude, 6 rowid, 7 serverId, 8 phone.
			place = db.query("localPlaces", new String[] {"name", "description", "website", "address", "latitude", "longitude", "rowid", "serverId", "phone"},
					   "rowid = ?", new String[] { Long.toString(id) }, null, null, null);

			// Moves to the single matching row; if no row matches, the cursor sits past the end
			// and the getString call below throws.
			place.moveToNext();
			
			setTimedId(place.getString(7));
			
			Template tpl = FMTemplateTheme.getTemplate(activity, "LocalPlaces");
			tpl.assign("DETAILTYPE", "local-place");
			
			// Business Name
			try{
					// Each section has its own try so that a failure is printed and reported to
					// Rollbar while the remaining sections still render.
					placeTitle = getTranslation("name",place.getString(0));
					tpl.assign("TEXT",TextUtils.htmlEncode(placeTitle));
					// A nested block is parsed before its enclosing item so that the item includes
					// it.
					tpl.parse("main.content.section.item.title");
					tpl.parse("main.content.section.item");
			}
			catch(Exception e){
				e.printStackTrace();
				Rollbar.reportException(e);
			}
			
			// Basic Info Table
			boolean hasAttributes = false;
			// Website
				try{
						if (place.isNull(2) == false && place.getString(2).length()>0 ) {
							String url = place.getString(2);
							if(url.contains("://") == false){
								url = "http://" + url;
							}
							
							String value = "<a href=\""+TextUtils.htmlEncode(url)+"\">"+TextUtils.htmlEncode(url)+"</a>";
							tpl.assign("NAME", SyncEngine.localizeString(activity, "Website", "Website", CAPTION_CONTEXT));
							tpl.assign("VALUE",value);
							// Rows accumulate in the order website, phone, address; NAME and VALUE
							// are reassigned before each table_row parse.
							tpl.parse("main.content.section.item.table.table_row");

							hasAttributes = true;
						}
						
				}
				catch(Exception e){
					e.printStackTrace();
					Rollbar.reportException(e);
				}

			// Phone Number
			try {
				if (place.isNull(8) == false && place.getString(8).length() > 0) {
					tpl.assign("NAME", SyncEngine.localizeString(activity, "Phone", "Phone", CAPTION_CONTEXT));
					String processedNumber = "<a href=\"tel://"+TextUtils.htmlEncode(place.getString(8).trim())+"\">" + TextUtils.htmlEncode(place.getString(8).trim()) + "</a>";
					tpl.assign("VALUE", processedNumber);
					tpl.parse("main.content.section.item.table.table_row");

					hasAttributes = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Rollbar.reportException(e);
			}

			// Address
				try{
						if (place.isNull(3) == false && place.getString(3).length() > 0) {
							address = place.getString(3);
							tpl.assign("NAME", SyncEngine.localizeString(activity, "Address", "Address", CAPTION_CONTEXT));
							tpl.assign("VALUE", "<a href=\"location://"+Long.toString(id)+"\">"+TextUtils.htmlEncode(address)+"</a>");
							tpl.parse("main.content.section.item.table.table_row");
							
							hasAttributes = true;
						}
				}
				catch(Exception e){
					e.printStackTrace();
					Rollbar.reportException(e);
				}
				
			// The table and its enclosing item are emitted only if at least one row was added, so
			// a place with no website, phone or address gets no empty table.
			if (hasAttributes==true) {
				tpl.parse("main.content.section.item.table");
				tpl.parse("main.content.section.item");
			}

			
			// Business Description
			try{			
					if (place.isNull(1) == false && place.getString(1).length()>0) {
						// Unlike the name, the description is not translated; it is converted to
						// HTML with email addresses linkified.
						tpl.assign("TEXT",Utils.convertPlainTextToHtml(activity,place.getString(1),Linkify.EMAIL_ADDRESSES));
						tpl.parse("main.content.section.item.paragraph");
						tpl.parse("main.content.section.item");
					}
			}
			catch(Exception e){
				e.printStackTrace();
				Rollbar.reportException(e);
			}

			tpl.assign("SECTIONCLASS", "header");
			tpl.parse("main.content.section");
			tpl.parse("main.content");

			return finishParsingTemplate(parseTheme(tpl));
		}
			
			@Override
			public void onPostExecute(String html) {
				// The fragment may have been detached while the task ran, so nothing is touched
				// unless it is still added and HTML was produced.
				if (!isAdded() || (html == null)) return;
				
				WebView webView = (WebView)parentView.findViewById(R.id.webview);
			
				webView.getSettings().setAllowFileAccess(true);
				webView.setBackgroundColor(Color.TRANSPARENT);
			
				webView.setWebViewClient(new LocalPlaceWebViewClient());
				webView.getSettings().setJavaScriptEnabled(true);
				// Pages can reach the GenericJavascriptInterface under the name "Android" because
				// JavaScript is enabled just before.
				webView.addJavascriptInterface(new FMTemplateFragment.GenericJavascriptInterface(activity), "Android");

				// The page is loaded with a null base URL as UTF-8 HTML; its finished event
				// triggers the map setup.
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				
				helpManager.trigger("ch_tmpl_local_place");
			}
		
	}
		
}
