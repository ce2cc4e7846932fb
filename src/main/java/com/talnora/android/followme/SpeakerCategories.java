/*
 * Activity that lists the distinct speaker types from the local database under an "all speakers"
 * button. onCreate localizes the captions, reads an optional speakerType extra and binds a cursor
 * with one row per type, sorted case-insensitively. Tapping a row starts Speakers with that row's
 * id as speakerTypeId, while the all button starts Speakers with no extras.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.ila2015.R;

public class SpeakerCategories extends TimedDualPaneActivity implements AdapterView.OnItemClickListener {
	private static final String CAPTION_CONTEXT = "Speakers";
	/**
	 * Stays 0 when the launching intent has no speakerType extra.
	 */
	long speakerType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Speaker Categories");
		setContentView(R.layout.generic_menu_row);
		
		defaultBar.setTitle(SyncEngine.localizeString(this, CAPTION_CONTEXT, CAPTION_CONTEXT, "Speakers"));
		
		TextView allButton = (TextView) findViewById(R.id.allSpeakersButton);
		allButton.setText(SyncEngine.localizeString(this, "All %%Speakers%%", "All %%Speakers%%", "Speakers"));
		
		TextView header = (TextView) findViewById(R.id.list_header_title);
		header.setText(SyncEngine.localizeString(this, "Browse by Type", "Browse by Type", "Speakers"));
		header.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		
		Bundle extras = getIntent().getExtras();
		if(extras != null && extras.containsKey("speakerType")){
			speakerType = extras.getLong("speakerType");
		}
		
		getListView().setOnItemClickListener(this);
		
		// The rowid is aliased to _id because cursor adapters need a column of that name. GROUP BY
		// gives one row per distinct non-null type, and SQLite takes the bare rowid from one of
		// the grouped rows. Sorting by upper(type) puts "Alpha" before "beta".
		setListAdapter(new SpeakerCategoryAdapter(this, android.R.layout.simple_list_item_1,
				FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowid as _id, type "+
						"FROM speakerTypes "+
						"WHERE type IS NOT NULL "+
						"GROUP BY type "+
						"ORDER BY upper(type)", null),
						new String[] { "type" }, new int[] { android.R.id.text1 }));
	}
	
	@Override
	public void onItemClick(AdapterView<?> aView, View view, int position,
			long id) {
		Intent i = new Intent(SpeakerCategories.this, Speakers.class);
		// The id is the _id column, the rowid of one speakerTypes row carrying the tapped type.
		i.putExtra("speakerTypeId", id);
		startActivity(i);
		aView.clearFocus();
	}

	public void allSpeakersClicked(View v) {
		Intent i = new Intent(this, Speakers.class);
		// No speakerTypeId extra is set, so Speakers receives no type.
		startActivity(i);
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

		/**
		 * Replaces the adapter's own binding, so the row text comes from here and not from the
		 * column mapping given to the constructor.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor c = getCursor();
			// The cursor is shared, so it must be moved to this row before reading columns.
			c.moveToPosition(position);
			View v;
			if (convertView == null) {
				v = inflater.inflate(android.R.layout.simple_list_item_1, null);
			} else {
				v = convertView;
			}
			// Column 1 is type. The query drops NULL types but not empty ones, which stay empty.
			// For example, "keynote" shows as "Keynote".
			TextView title = (TextView) v.findViewById(android.R.id.text1);
			// Capitalizing first letter.
			title.setText(c.getString(1).isEmpty() ? "" : c.getString(1).substring(0, 1).toUpperCase()
					.concat(c.getString(1).substring(1, c.getString(1).length())));
			
			// Runs on every bind, so recycled rows get the limits again with their new text.
			ListUtils.enforceTextSizeLimits(context, title);
			
			return v;
		}

	}
}
