/*
 * Shows one local place, looked up by the "id" extra. The name, website, phone, address and
 * description are rendered into an HTML theme template inside a WebView, and the location is shown
 * as a pin on an osmdroid map. The database row is read once in onCreate and kept open in place
 * until onDestroy; onResume reuses it for the map. Links tapped in the page are routed through
 * shouldOverrideUrlLoading: "location" links open a map search for the stored address, and all
 * other links go to FMUriLauncher.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.ila2015.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class LocalPlaceDetail extends TimedDualPaneActivity 
	implements TranslationInterface {

	public static final String CAPTION_CONTEXT = "LocalPlaces";
	
	/**
	 * Keeps the activity as a Context for the map pin's dialog builder inside the anonymous
	 * listener.
	 */
	Context ctx = this;

	long id;
	Cursor place;
	Template tpl;
	/**
	 * Set in onCreate only when the place has a non-empty address, and read later when a
	 * "location" link is tapped.
	 */
	static String address;

	static String placeTitle;

	static String language;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.local_place);
		setTimedAction("Local Place");
		
		defaultBar.setTitle(SyncEngine.localizeString(this, "Local Place", "Local Place", CAPTION_CONTEXT));
		
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new LocalPlaceWebViewClient());
		
		Bundle extras = getIntent().getExtras();
		// Also used as the rowid filter in the query, in the "location" link, and as the
		// translation key.
		id = extras.getLong("id");
		
		SharedPreferences sharedPrefs = ShellUtils.getSharedPreferences(this, "Prefs", Context.MODE_PRIVATE);
		language = sharedPrefs.getString("language", null);
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);

		// The column order matters because later reads use indexes: 0 name, 1 description, 2
		// website, 3 address, 4 latitude, 5 longitude, 6 rowid, 7 serverId, 8 phone.
		place = db.query("localPlaces",
			new String[] {
				"name",
				"description",
				"website",
				"address",
				"latitude",
				"longitude",
				"rowid",
				"serverId",
				"phone",
			},
			"rowid = ?",
			new String[] {
				Long.toString(id)
			}, null, null, null
		);
		
		// Moves to the single row matched by rowid; every later column read depends on this
		// position.
		place.moveToNext();
		setTimedId(place.getString(7));

		try{
			// The theme data must provide header, css, resources and templates.localPlace; if any
			// is missing, a JSONException skips the rest, and the WebView gets no content.
			JSONObject tplSource = new JSONObject(SyncEngine.getThemeData(this, CAPTION_CONTEXT));
			String footer = tplSource.getString("footer");
			String css = tplSource.getString("css");
			JSONObject templates = tplSource.getJSONObject("templates");
			String header = tplSource.getString("header");
			String body = templates.getString("localPlace");
			String src = header + body + footer;

			Iterator<String> iter = tplSource.getJSONObject("resources").keys();
			while(iter.hasNext()){
				String key = iter.next();
				String newUrl = "file:///" + SyncEngine.getThemeResourceUrlLegacy(this, key);
				src = src.replace("[[" + key + "]]", newUrl);
				css = css.replace("[[" + key + "]]", newUrl);
			}
			
			// On platform versions below 14, icon classes and the icon-right rule are removed, and
			// extra CSS hides every icon pseudo-element.
			if (Build.VERSION.SDK_INT < 14) {
				src = src.replaceAll("(class=\"icon.*\")", "");
				css = css.replaceAll("(\\.icon-right:before.*)", "");
				css += ".table a:after, .list a:after, .btn-accordion:after, [class*=\" icon-\"]:before, [class*=\" icon-\"], [class^=\"icon-\"]:before {display: none;}";
			}
			
			tpl = new Template(src);
			tpl.assign("CSS", css);

			// The localized name is stored statically so that onResume can use it as the map pin's
			// snippet.
			placeTitle = getTranslation("name", place.getString(0));
			assignAttribute("Title", TextUtils.htmlEncode(placeTitle));
			
			if (!place.isNull(2) && place.getString(2).length() > 0) {
				String url = place.getString(2);
				if (!url.contains("://")) {
					url = "http://" + url;
				}
				String encodedUrl = TextUtils.htmlEncode(url);
				assignAttribute("Website", "<a href=\"" + encodedUrl + "\">" + encodedUrl + "</a>");
			}
			
			if (!place.isNull(8) && place.getString(8).length() > 0) {
				String phone = TextUtils.htmlEncode(place.getString(8).trim());
				assignAttribute("Phone", "<a href=\"tel://" + phone + "\">" + phone + "</a>");
			}
			
			// The link carries only the rowid; the address text itself is taken from the static
			// field when the link is tapped.
			if (!place.isNull(3) && place.getString(3).length() > 0) {
				address = place.getString(3);
				assignAttribute("Address", "<a href=\"location://" + Long.toString(id) + "\">" + TextUtils.htmlEncode(address) + "</a>");
			}
			
			// Plain text is converted to HTML with email addresses turned into links; the
			// description block is parsed only when text exists.
			if (!place.isNull(1) && place.getString(1).length() > 0) {
				tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, place.getString(1), Linkify.EMAIL_ADDRESSES));
				tpl.parse("main.description");
			}
			
			// Nested blocks must be parsed before their parents: rows through assignAttribute,
			// then attributes, then main. A row parsed afterwards would not appear in the output.
			tpl.parse("main.attributes");
			tpl.parse("main");

			webView.getSettings().setJavaScriptEnabled(true);
			
			webView.loadDataWithBaseURL(null, tpl.out(), "text/html", "UTF-8", null);
		} catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		ResourceProxy mResourceProxy = new DefaultResourceProxyImpl(this);
		final MapView mapView = (MapView) findViewById(R.id.mapview);

		// The map is set up only when both coordinate columns are non-null; otherwise it is
		// hidden.
		if (!place.isNull(4) && !place.isNull(5)) {
			// The check reports back through a callback, so the map below is configured at once
			// and only hidden later if there is no connection or a captive portal is detected.
			ConnectivityCheck.isConnected(this, new ConnectivityCheck.ConnectivityDeterminedListener2() {
				@Override
				public void onConnectionDetermined(boolean result, boolean captivePortal) {
					if (!result || captivePortal) {
						mapView.setVisibility(View.GONE);
		
						TextView noConnectivityLabel = (TextView) findViewById(R.id.no_connectivity_label);
						noConnectivityLabel.setText(SyncEngine.localizeString(LocalPlaceDetail.this, 
							"An internet connection is required to view %%Local Places%% on a map",
							"An internet connection is required to view %%Local Places%% on a map",
							CAPTION_CONTEXT));
						noConnectivityLabel.setVisibility(View.VISIBLE);
					}
				}
			});
		
			mapView.setBuiltInZoomControls(true);
			mapView.getController().setZoom(15);
			
			mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
			ArrayList<OverlayItem> mapOverlayItems = new ArrayList<OverlayItem>();
			Drawable drawable = getResources().getDrawable(R.drawable.androidmarker);
			
			// Coordinates are scaled by 1E6 into integer microdegrees, so 52.5 becomes 52500000.
			GeoPoint point = new GeoPoint((int)(place.getFloat(4) * 1E6), (int)(place.getFloat(5) * 1E6));
			mapView.getController().setCenter(point);
			// The OverlayItem title holds the description and its snippet holds the place name;
			// the tap dialog swaps them back, showing the name as the title and the description as
			// the message.
			OverlayItem pin = new OverlayItem(place.getString(1), placeTitle, point);
			mapOverlayItems.add(pin);
			
			ItemizedIconOverlay<OverlayItem> itemizedOverlay =
				new ItemizedIconOverlay<OverlayItem>(
				mapOverlayItems,
				drawable, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					
					@Override
					public boolean onItemSingleTapUp(final int index, 
						final OverlayItem item) {
			
						AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
						builder.setTitle(item.getSnippet());
						builder.setMessage(item.getTitle());
						builder.show();
			
						return true;
					}
					
					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						// Returning false leaves long presses unconsumed.
						return false;
					}
			
			}, mResourceProxy);
		
			mapView.getOverlays().add(itemizedOverlay);
			mapView.invalidate();
		} else {
			mapView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		place.close();
	}

	/**
	 * Each call fills one attribute row with a localized label and its value and appends it to the
	 * attributes block, so all calls must come before the block itself is parsed.
	 */
	private void assignAttribute(String attrName, String attrValue) {
		tpl.assign("ATTRIBUTENAME", SyncEngine.localizeString(this, attrName, attrName, CAPTION_CONTEXT));
		tpl.assign("ATTRIBUTEVALUE", attrValue);
		tpl.parse("main.attributes.row");
	}
	
	public class LocalPlaceWebViewClient extends WebViewClient {	  
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The activity's handler always returns true, so every link is handled by the app
			// rather than loaded in the WebView.
			if (LocalPlaceDetail.this.shouldOverrideUrlLoading(view, url)) {
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (uri.getScheme().equals("location"))
		{
			// The stored address is encoded for the query and its spaces become '+', so "12 Main St"
			// is sent as "12+Main+St".
			uri = Uri.parse( "http://maps.google.com/maps?q=" + Uri.encode(address, " ").replace(" ", "+") );
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} else {
			FMUriLauncher.launchUri(this, Uri.parse(url));
		}
		return true;
	}
	
	@Override
	public String getTranslation(String fieldName, String defaultValue) {
		// Looks up a translated field value for this place using the language read from
		// preferences and the rowid, with defaultValue as the fallback.
		return Utils.getPlaceTranslation(this, fieldName, defaultValue,
				this.language, Long.toString(this.id));
	}
}
