/*
 * Shows the local place categories as a tappable list, with an "All Places" row above it and a
 * localized "Browse by Category" header. A background task loads theme resources and queries one
 * row per distinct place type; its result feeds a cursor-backed adapter on the UI thread. Tapping
 * a category opens the place list filtered by that type, and the "All Places" row opens it
 * unfiltered. The list's scroll position is saved when paused and restored when the list is
 * rebuilt.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ila2015.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONObject;

public class LocalPlaceCategoriesFragment extends TimedFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Context key passed to every localizeString call here, so all captions are looked up under
	 * the same group as the detail screen.
	 */
	public static final String CAPTION_CONTEXT = "LocalPlaces";
	public static final String TAG = "LocalPlaceCategoriesFragment";
	
	/**
	 * First visible list row, captured in onPause and reapplied after the next load; 0 means no
	 * restore is attempted.
	 */
	int scrollPosition = 0;
	
	public LocalPlaceCategoriesFragment() {
		this.fragmentTag = TAG;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The shared menu layout must contain android.R.id.list, allButton, groupsHeader and
		// list_header_title, because the load task looks all of them up.
		return onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Local Places Categories");
		init();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Only the row index is kept, not the pixel offset, so a restore aligns that row with the
		// top of the list.
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		
		this.scrollPosition = lv.getFirstVisiblePosition();
	}

	/**
	 * These fields are filled by initResources and then read both by the adapter's getView and by
	 * onPostExecute, so they must be set before either runs.
	 */
	String disclosureIconPath;
	JSONObject menuMetrics, rowMetrics;
	Map<String, ThemeVariable> variables;

	private ImageLoader imageLoader;

	private DisplayImageOptions imageDisplayOptions;

	/**
	 * Reads the theme variables and the "default" menu metrics, takes their "row" object, and
	 * resolves the disclosure arrow image URL from that row's "disclosure-icon-variable".
	 */
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(this.activity);
		menuMetrics = SyncEngine.getMenuMetrics(this.activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
		disclosureIconPath = SyncEngine.getThemeResourceUrl(this.activity, rowMetrics.optString("disclosure-icon-variable"));
	}
	
	private void init() {
		// The task both prepares resources and queries categories, so everything that depends on
		// them happens in its onPostExecute.
		new InitializeCategoriesTask().execute();
	}

	@Override
	public void onClick(View v) {
		// Handles taps on the "All Places" row; the list fragment is created with no "type"
		// argument.
		if (this.activity != null && this.activity instanceof FragmentLauncher) {
			((PanesActivity) this.activity).addFragment(this, new LocalPlacesListFragment());
		}
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {

		// The category is read back from the row's visible title, so the "type" argument is
		// whichever spelling of that type the query returned.
		TextView text = (TextView) view.findViewById(R.id.list_complex_title);
		String clickedType = text.getText().toString();
		TimedFragment fragment = new LocalPlacesListFragment();
		Bundle args = new Bundle();
		args.putString("type", clickedType);
		
		fragment.setArguments(args);
		
		if (this.activity != null && this.activity instanceof FragmentLauncher) {
			((PanesActivity) this.activity).addFragment(this, fragment);
		}		
	}
	
	/**
	 * Serves rows straight from the category cursor: column 0 is the rowid and column 1 is the
	 * type text. Every call repositions the shared cursor before reading it.
	 */
	private class LocalPlaceAdapter extends BaseAdapter {

		Cursor c;
		
		public LocalPlaceAdapter(Cursor c) {
			this.c = c;
		}
		
		@Override
		public int getCount() {
			return c.getCount();
		}

		@Override
		public Object getItem(int position) {
			c.moveToPosition(position);
			return c.getString(1);
		}

		@Override
		public long getItemId(int position) {
			c.moveToPosition(position);
			return c.getLong(0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			View view;
			
			// The disclosure icon is loaded only when a row view is first inflated; recycled views
			// keep their icon, and only the title is rebound.
			if (convertView == null) {
				view = ListUtils.getMenuLayout(activity);
				
				ImageView disclosure = (ImageView) view.findViewById(R.id.arrow);
				imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
			} else {
				view = convertView;
			}
			c.moveToPosition(position);
			
			TextView text = (TextView) view.findViewById(R.id.list_complex_title);
			text.setText(c.getString(1));
			
			return view;
		}

	}


	/**
	 * The cursor produced off the UI thread is handed to onPostExecute, which binds it and styles
	 * the surrounding header rows.
	 */
	private class InitializeCategoriesTask extends
		AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "Local Places", "Local Places", CAPTION_CONTEXT));
			
			// Must run before onPostExecute and before any getView call, which use imageLoader,
			// disclosureIconPath, menuMetrics and rowMetrics.
			initResources();
			
			SQLiteDatabase db = FMDatabase.getDatabase(activity);
			// Empty types are skipped, and grouping on upper(type) collapses spellings that differ
			// only in case, so "Hotel" and "HOTEL" yield one row. Categories come out in
			// case-insensitive alphabetical order.
			return db.rawQuery("SELECT rowid as _id, type FROM localPlaces "
					+ "WHERE length(type) > 0 "
					+ "GROUP BY upper(type) "
					+ "ORDER BY upper(type)", null);
		}

		@Override
		public void onPostExecute(Cursor categoriesCursor) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
	
			LocalPlaceAdapter adapter = new LocalPlaceAdapter(categoriesCursor);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(LocalPlaceCategoriesFragment.this);
			
			// No restore happens on the first load, because scrollPosition starts at 0.
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
			}
			
			LinearLayout all = (LinearLayout) parentView.findViewById(R.id.allButton);
			
			LinearLayout.LayoutParams menuLayoutParams;
			
			// Existing layout params are reused when present; otherwise full-width, wrap-height
			// params are created before applying the menu styling.
			if (all.getLayoutParams() != null) {
				menuLayoutParams = (LinearLayout.LayoutParams) all.getLayoutParams();
			} else {
				menuLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		
			ListUtils.applyMenuLayout(activity, all, menuLayoutParams);
			TextView title = (TextView) all.findViewById(R.id.list_complex_title);
			title.setText(SyncEngine.localizeString(
					LocalPlaceCategoriesFragment.this.activity, "All Places", "All Places", CAPTION_CONTEXT));
			all.setOnClickListener(LocalPlaceCategoriesFragment.this);

			ImageView disclosure = (ImageView) all.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
			
			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			
			LinearLayout.LayoutParams layoutParams;
			
			if (groupsHeader.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) groupsHeader.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader, layoutParams);
			
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			
			// Horizontal margins come from the theme's item-container padding, while vertical
			// margins use the shared menu value, so the header lines up with the menu items.
			JSONObject padding = menuMetrics.optJSONObject("item-container")
				.optJSONObject("padding");

			layoutParams.setMargins(
				padding.optInt("left"), verticalPadding, 
				padding.optInt("right"), verticalPadding);
			
			groupsHeader.setLayoutParams(layoutParams);
			
			TextView browse = (TextView) findViewById(R.id.list_header_title);
			browse.setText(SyncEngine.localizeString(
					activity, "Browse by %%Category%%", "Browse by %%Category%%", 
					CAPTION_CONTEXT));
			
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			
			// Runs last, once the list and header have their content.
			helpManager.trigger("ch_tmpl_local_places_menu");
		}

	}

	

	
}
