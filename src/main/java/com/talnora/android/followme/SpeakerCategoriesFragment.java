/*
 * Fragment form of the speaker type menu for a pane layout. onActivityCreated reads an optional
 * speakerType string and starts a background task that loads theme metrics, localized strings and
 * the distinct types. Its onPostExecute binds the list, styles the all button and the header from
 * the menu metrics, and restores the scroll position saved in onPause. Row taps and the all button
 * push a SpeakersListFragment through the pane activity, row taps with the row id as
 * speakerTypeId. The image loader, icon path and metrics fields are set by initResources in the
 * background and read afterwards by onPostExecute and the adapter.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ila2015.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.json.JSONObject;

public class SpeakerCategoriesFragment extends TimedFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private static final String CAPTION_CONTEXT = "Speakers";
	public static final String TAG = "SpeakerCategoriesFragment";
	/**
	 * When present, it is appended to the all button label.
	 */
	String speakerType;

	/**
	 * Saved in onPause and used once by onPostExecute, which resets it to 0; 0 means the top, so
	 * no restore is done.
	 */
	int scrollPosition = 0;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions imageDisplayOptions;
	
	String disclosureIconPath;
	/**
	 * Pixel size from the table's disclosure-icon-size, given in dp.
	 */
	int disclosureSize;
	
	JSONObject menuMetrics;
	Map<String, ThemeVariable> variables;
	JSONObject rowMetrics;
	JSONObject tableMetrics;
	
	public SpeakerCategoriesFragment() {
		super();
		fragmentTag = TAG;
	}

	@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	    	return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_layout);
	    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Speaker Categories");

		Bundle args = getArguments();
		if(args != null && args.containsKey("speakerType")){
			speakerType = args.getString("speakerType");
		}
		// Runs on each activity creation, so every creation starts a new task and a new query.
		init();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		/* Store the last scroll position */
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		scrollPosition = lv.getFirstVisiblePosition();
	}

	private void init() {
		new InitializeSpeakerCategoriesTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> aView, View view, int position,
			long id) {
		Fragment f = new SpeakersListFragment();
		Bundle args = new Bundle();
		args.putLong("speakerTypeId", id);
		f.setArguments(args);
		// Without an attached launcher activity the tap does nothing.
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, f);
		}
	}
	
	@Override
	public void onClick(View v) {
		// No arguments are passed, so the list gets no speakerTypeId.
		Fragment f = new SpeakersListFragment();
		if (activity != null && activity instanceof FragmentLauncher) {
			((PanesActivity) activity).addFragment(this, f);
		}
	}
	
	private class SpeakerCategoryAdapter extends SimpleCursorAdapter {
		private LayoutInflater inflater;
		private Context context;

		public SpeakerCategoryAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			inflater = LayoutInflater.from(context);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			View v;
			if (convertView == null) {
				// The arrow icon is loaded only when a row view is created; recycled rows keep it,
				// since every row uses the same icon path.
				v = ListUtils.getMenuLayout(activity);
				ImageView disclosure = (ImageView) v.findViewById(R.id.arrow); 
				imageLoader.displayImage(disclosureIconPath, disclosure, imageDisplayOptions);
			} else {
				v = convertView;
			}
			// Same capitalization as SpeakerCategories: an empty type string stays empty.
			TextView title = (TextView) v.findViewById(R.id.list_complex_title);
			// Capitalizing first letter.
			title.setText(c.getString(1).isEmpty() ? "" : c.getString(1).substring(0, 1).toUpperCase()
					.concat(c.getString(1).substring(1, c.getString(1).length())));
			return v;
		}

	}
		
	/**
	 * doInBackground fills the label strings and the shared resources, then returns the cursor;
	 * onPostExecute consumes them on the UI thread, so initResources must finish before the cursor
	 * is returned.
	 */
	private class InitializeSpeakerCategoriesTask extends AsyncTask<Void, Void, Cursor> {
		String allSpeakersString;
		String browseSpeakersString;
		Drawable browseBackgroundDrawable;
		
		@Override
		protected Cursor doInBackground(Void... params) {
			SpeakerCategoriesFragment.this.setActionBarTitle(SyncEngine.localizeString(activity, CAPTION_CONTEXT, CAPTION_CONTEXT, "Speakers"));

			// For example, a speakerType of "Keynote" gives the localized "All Speaker Types"
			// followed by " Keynote".
			if (speakerType != null) {
				allSpeakersString = SyncEngine.localizeString(activity,
						"All Speaker Types", "All Speaker Types", "Speakers") + " " + speakerType;
			} else {
				allSpeakersString = SyncEngine.localizeString(activity, "All %%Speakers%%", "All %%Speakers%%", "Speakers");
			}
			
			initResources();
			
			browseSpeakersString = SyncEngine.localizeString(activity, "Browse by Speaker Type", "Browse by Speaker Type", "Speakers");
			
			// Same grouped, case-insensitively sorted query as the activity version.
			return FMDatabase.getDatabase(activity).rawQuery(
					"SELECT rowid as _id, type "+
					"FROM speakerTypes "+
					"WHERE type IS NOT NULL "+
					"GROUP BY type "+
					"ORDER BY upper(type)", null);
		}
		
		@Override
		public void onPostExecute(Cursor c) {
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(new SpeakerCategoryAdapter(activity, android.R.layout.simple_list_item_1, c, new String[] { "type" }, new int[]{android.R.id.text1}));
			lv.setOnItemClickListener(SpeakerCategoriesFragment.this);
			// Zero is skipped because it is already the list's starting position.
			if(scrollPosition > 0){
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}
			
			LinearLayout allButton = (LinearLayout) parentView.findViewById(R.id.allButton);
			LinearLayout.LayoutParams menuLayoutParams;
			// Existing params are reused so the layout's own values carry over; otherwise the
			// button takes the full width and wraps its height.
			if (allButton.getLayoutParams() != null) {
				menuLayoutParams = (LinearLayout.LayoutParams) allButton.getLayoutParams();
			} else {
				menuLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			
			// Apply styles to menu item in the top container
			ListUtils.applyMenuLayout(activity, allButton, menuLayoutParams);
			TextView title = (TextView) allButton.findViewById(R.id.list_complex_title);
			title.setText(allSpeakersString);
			allButton.setOnClickListener(SpeakerCategoriesFragment.this);
			
			// Show the disclosure icon
			ImageView disclosureIcon = (ImageView) allButton.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosureIcon, imageDisplayOptions);

			// Apply table header and table styles
			RelativeLayout listHeaderLayout = (RelativeLayout) findViewById(R.id.groupsHeader);
			LinearLayout.LayoutParams layoutParams;
			if (listHeaderLayout.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) listHeaderLayout.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuHeaderLayout(activity, listHeaderLayout, layoutParams);
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			// Side margins come from the item-container padding, top and bottom from the vertical
			// menu margins; with padding left 12 and right 8 and a vertical margin of 4, the
			// margins are 12, 4, 8, 4. optInt gives 0 for a missing side.
			JSONObject tableContainerMetrics = menuMetrics.optJSONObject("item-container");
			JSONObject padding = tableContainerMetrics.optJSONObject("padding");
			int leftPadding = padding.optInt("left");
			int rightPadding = padding.optInt("right");
			layoutParams.setMargins(leftPadding, verticalPadding, rightPadding, verticalPadding);
			listHeaderLayout.setLayoutParams(layoutParams);
			
			// Apply header title style
			TextView header = (TextView) parentView.findViewById(R.id.list_header_title);
			header.setText(browseSpeakersString);
			
			// The list's row separator is styled from the row metrics loaded in initResources.
			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);
			helpManager.trigger("ch_tmpl_speakers_menu");
		}		
	}
	
	/**
	 * Called from doInBackground on the task's worker thread; sets the fields that onPostExecute
	 * and the adapter read later.
	 */
	protected void initResources() {
		variables = SyncEngine.getThemeVariables(activity);
		
		menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
		rowMetrics = menuMetrics.optJSONObject("row");
		tableMetrics = menuMetrics.optJSONObject("table");
		
		imageLoader = ImageLoader.getInstance();
		imageDisplayOptions = ListUtils.getListDisplayImageOptions();
	    
		// The row metrics name a theme variable, which is resolved here to the disclosure icon's
		// URL.
		disclosureIconPath = SyncEngine.getThemeResourceUrl(activity, rowMetrics.optString("disclosure-icon-variable"));
		
		// Falls back to 16 dp when the table metrics give no size.
		disclosureSize = Utils.dpToPx(activity, tableMetrics.optInt("disclosure-icon-size", 16));
	}
}
