/*
 * Fills a list with local place names read from the database off the main thread, and opens a
 * detail pane for the tapped row. onActivityCreated starts the timed action and LoadPlacesTask.
 * The task's query selects rowid as _id, which the cursor adapter uses as each row's id. That id
 * arrives in onItemClick and passes straight into the detail fragment's "id" argument. Both
 * queries sort by upper(name), so names that differ only in case sort together.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnora.android.followme.ila2015.R;

/**
 * Lists the local places by name: those of the category in argument "type" (matched regardless of
 * case, as the categories screen folds case), or all places when it is absent. A tap opens the
 * place in LocalPlaceDetailFragment (argument "id" = the place's rowid).
 */
public class LocalPlacesListFragment extends TimedFragment implements AdapterView.OnItemClickListener {

	public static final String TAG = "LocalPlacesListFragment";

	public LocalPlacesListFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.news_list);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Local Places List");
		new LoadPlacesTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocalPlaceDetailFragment detail = new LocalPlaceDetailFragment();
		Bundle args = new Bundle();
		// id is the tapped row's _id column, that is, the place's rowid.
		args.putLong("id", id);
		detail.setArguments(args);
		addFragment(detail);
	}

	private class LoadPlacesTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			// A missing arguments Bundle and a missing "type" both lead to the unfiltered query of
			// all places.
			String type = getArguments() == null ? null : getArguments().getString("type");
			if (type == null) {
				setActionBarTitle(SyncEngine.localizeString(activity, "Local Places", "Local Places",
						LocalPlaceCategoriesFragment.CAPTION_CONTEXT));
				return FMDatabase.getDatabase(activity).rawQuery(
						"SELECT rowid AS _id, name FROM localPlaces ORDER BY upper(name)", null);
			}
			setActionBarTitle(type);
			// type is bound as a parameter rather than pasted into the SQL. upper() on both sides
			// makes "cafe" match a stored "CAFE".
			return FMDatabase.getDatabase(activity).rawQuery(
					"SELECT rowid AS _id, name FROM localPlaces WHERE upper(type) = upper(?) ORDER BY upper(name)",
					new String[] { type });
		}

		@Override
		protected void onPostExecute(Cursor places) {
			// Runs on the main thread with the finished cursor. The click listener is set here, so
			// taps are handled only once rows exist.
			ListView lv = (ListView) parentView.findViewById(android.R.id.list);
			lv.setAdapter(new MenuCursorAdapter(activity, places, null));
			lv.setOnItemClickListener(LocalPlacesListFragment.this);
		}
	}
}
