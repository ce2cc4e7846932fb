/*
 * Lists the places (maps) that hold the user's bookmarked exhibitors, each with how many of its
 * booths are still left to visit, and opens a per-place to-visit list when one is tapped.
 * handleHitListAction is the entry point: it checks for bookmarks, then either pushes this
 * fragment, jumps straight to HitListToVisitFragment for a given placeId, or shows an explanatory
 * dialog. After the activity is created, InitHitListPlaces reads bookmark and visit ids from the
 * user database and counts matching booths per place in the event database. It stores the result
 * in placeList and installs HitListAdapter. The adapter and the click handler both read placeList,
 * shifted by one row for the header.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.ila2015.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class HitListPlacesFragment extends TimedFragment {
    public final static String TAG = "HitListPlacesFragment";

	String placeId;
	/**
	 * One map per place with keys numBooths, placeName and placeServerId, plus numVisited only
	 * when a bookmarked exhibitor there has a visit; filled by the background task.
	 */
	public ArrayList<HashMap<String, String>> placeList;
	
	public HitListPlacesFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.exhibitors_list);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Hit List Places");
		
		// Hides the search box of the shared exhibitors_list layout, since nothing here filters
		// the list.
		findViewById(R.id.searchText).setVisibility(View.GONE);
		setHasOptionsMenu(true);
		
		init();
	}
	
	private void init() {
		new InitHitListPlaces().execute();
	}

	/**
	 * Routes a hit-list request: with bookmarks present it opens the to-visit list for parameters'
	 * placeId, or this places list when no placeId is given; otherwise it explains that bookmarks
	 * are needed and logs that outcome.
	 */
	public static void handleHitListAction(final Activity activity, HashMap<String, String> parameters, Fragment currentFragment) {
		// Any tag row whose isDeleted is not 1, NULL included, counts as an existing bookmark.
		if(UserDatabase.queryHasResults(activity, "SELECT rowid FROM userExhibitorTags WHERE isDeleted IS NOT 1", null)){
			Fragment fragment;
			if (parameters.containsKey("placeId")) {
				fragment = new HitListToVisitFragment();
				Bundle args = new Bundle();
				args.putString("placeId", parameters.get("placeId"));
				fragment.setArguments(args);
			} else {
				fragment = new HitListPlacesFragment();
			}
			
			// The new fragment is pushed only when the activity is a FragmentLauncher; otherwise
			// nothing is shown.
			if (activity != null && activity instanceof FragmentLauncher) {
				((PanesActivity)activity).addFragment(currentFragment, fragment);
			}
			
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(SyncEngine.localizeString(activity, "Hit List"));
			builder.setMessage(SyncEngine.localizeString(activity, "hitListNoExhibitorsInstructions", "The Hit List allows you to find your bookmarked exhibitors in an easy-to-follow order. You must have bookmarked exhibitors in order to use this feature."));
			builder.setPositiveButton(SyncEngine.localizeString(activity, "OK"), null);
			builder.show();
			UserDatabase.logAction(activity, "Hit List No Exhibitors");
		}	
	}

	private class HitListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra row for the instructions header, so an empty placeList still shows one
			// row.
			return placeList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// List positions 1..size map to placeList indexes 0..size-1.
			return placeList.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// Row 0 is the instructions header
		@Override
		public boolean isEnabled(int position) {
			if (position == 0) {
				return false;
			} else {
				return true;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 // Builds a row layout only when there is no recycled view to reuse.
			 if (convertView == null) {
	            	convertView = ListUtils.getListLayout(activity);
		     }
			
			 TextView title = ((TextView)convertView.findViewById(R.id.list_complex_title));
			 TextView caption = ((TextView)convertView.findViewById(R.id.list_complex_caption));
			
			if (position > 0) {
				HashMap<String, String> place = placeList.get(position-1);
				int numberToVisit;
				try {
					// For example, numBooths 3 and numVisited 1 give 2 still to visit.
					numberToVisit = Integer.parseInt(place.get("numBooths")) - Integer.parseInt(place.get("numVisited"));
				} catch (Exception e) {
					numberToVisit = Integer.parseInt(place.get("numBooths"));
				}
				
				title.setText(placeList.get(position-1).get("placeName"));
				// Restores the alignment, text, background, caption and arrow that the header branch
				// changes, since row views can be recycled.
				title.setGravity(Gravity.NO_GRAVITY);
				title.setTypeface(Typeface.DEFAULT);
				title.setTextSize(ListUtils.TITLE_TEXT_SP);
				convertView.setBackgroundColor(Color.TRANSPARENT);
				convertView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
				caption.setVisibility(View.VISIBLE);
				caption.setText(String.format("%s Out Of %s Booths To Visit", numberToVisit, place.get("numBooths")));
			} else {
				// The header row shows wrapping, bold, centred instructions on a grey background,
				// with no caption and no arrow.
				title.setText(SyncEngine.localizeString(activity, "hitListInstructions", "Your bookmarked exhibitors can be viewed in an easy-to-follow order. Select a map below to begin."));
				title.setSingleLine(false);
				title.setTypeface(Typeface.DEFAULT_BOLD);
				title.setMaxLines(Integer.MAX_VALUE);
				title.setEllipsize(null);
				title.setGravity(Gravity.CENTER);
				title.setTextSize(14);
				convertView.setBackgroundColor(Color.LTGRAY);
				caption.setVisibility(View.GONE);
				ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
				arrow.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
	private class InitHitListPlaces extends AsyncTask<Void, Void, ListAdapter> {

		@Override
		protected ListAdapter doInBackground(Void... params) {
			setActionBarTitle(SyncEngine.localizeString(activity, "hitListPlaces", "Hit List Places"));
			
			// Counts booth-exhibitor join rows for bookmarked exhibitors per place, so a booth
			// shared by two bookmarked exhibitors counts twice.
			String query = String.format(
					"SELECT count(booths.rowid), places.name, places.serverId FROM places " +
					"INNER JOIN booths ON booths.placeId = places.rowid " +
					"INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid " +
					"INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid " +
					"WHERE exhibitors.serverId IN (%s) GROUP BY places.name ORDER BY places.sortText COLLATE NOCASE", bookmarkedExhibitorServerIds()
					);
			
			Cursor c = FMDatabase.getDatabase(activity).rawQuery(query, null);
			ArrayList<HashMap<String,String>> tempPlaceList = new ArrayList<HashMap<String,String>>();

			while (c.moveToNext()) {
				HashMap<String,String> place = new HashMap<String,String>();
				place.put("numBooths", c.getString(0));
				place.put("placeName", c.getString(1));
				place.put("placeServerId", c.getString(2));
				tempPlaceList.add(place);
			}
			c.close();

			// Same query restricted to visited bookmarks, so its counts line up with numBooths
			// from the first pass.
			query = String.format(
					"SELECT count(booths.rowid), places.name, places.serverId FROM places " +
							"INNER JOIN booths ON booths.placeId = places.rowid " +
							"INNER JOIN boothExhibitors ON boothExhibitors.boothId = booths.rowid " +
							"INNER JOIN exhibitors ON boothExhibitors.exhibitorId = exhibitors.rowid " +
							"WHERE exhibitors.serverId IN (%s) GROUP BY places.name ORDER BY places.sortText COLLATE NOCASE", visitedExhibitorServerIds()
					);

			c = FMDatabase.getDatabase(activity).rawQuery(query, null);
			while (c.moveToNext()) {
				String serverId = c.getString(2);
				// Rows are matched to places by server id; places with no visited bookmark get no
				// numVisited entry.
				for (HashMap<String,String> place: tempPlaceList) {
					if (serverId.equals(place.get("placeServerId"))) {
						place.put("numVisited", c.getString(0));
					}
				}
			}
			c.close();
			
			// placeList is replaced only after both passes finish, just before the adapter that
			// reads it is created.
			placeList = tempPlaceList;
			
			return new HitListAdapter();
		}
		
		@Override
		public void onPostExecute(ListAdapter result) {
			// Runs on the UI thread, where the adapter and click listener can be attached to the
			// list view.
			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setAdapter(result);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,	int position, long id) {
					HitListToVisitFragment hitlistToVisitFragment = new HitListToVisitFragment();
					Bundle args = new Bundle();
					// The disabled header row cannot be clicked, so position is at least 1 here
					// and position-1 indexes placeList.
					args.putString("placeId", placeList.get(position-1).get("placeServerId"));
					hitlistToVisitFragment.setArguments(args);
					addFragment(hitlistToVisitFragment);
				}
			
			});

			helpManager.trigger("ch_tmpl_quicklist_initial");
		}
		
		// Builds a comma-separated list of quoted ids for an SQL IN clause
		public String bookmarkedExhibitorServerIds() {
			// A set drops duplicate ids, since one exhibitor can have several tag rows.
			Set<String> exhibitorServerIds = new HashSet<String>();
			Cursor c = UserDatabase.getDatabase(activity).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE isDeleted = 0 OR isDeleted IS NULL", null);
			while (c.moveToNext()) {
				String serverId = c.getString(0);
				// Single quotes inside an id are doubled, so each id stays one SQL string literal.
				exhibitorServerIds.add("'" + (serverId == null ? null : serverId.replace("'", "''")) + "'");
			}
			c.close();
			
			// For example, the set of 'a' and 'b' prints as "['a', 'b']", and removing the
			// brackets leaves "'a', 'b'" for the IN list; set order does not matter there.
			return exhibitorServerIds.toString().replaceAll("\\[","").replaceAll("]", "");
		}
		
		public String visitedExhibitorServerIds() {
			Set<String> exhibitorServerIds = new HashSet<String>();
			// Returns visited ids that are also bookmarked, joining visits to tags and reusing the
			// bookmark list; only the visit row's isDeleted flag is checked.
			Cursor c = UserDatabase.getDatabase(activity).rawQuery(
					"SELECT userExhibitorVisits.exhibitorServerId FROM userExhibitorVisits" +
					" INNER JOIN userExhibitorTags ON userExhibitorVisits.exhibitorServerId = userExhibitorTags.exhibitorServerId " +
					"WHERE userExhibitorVisits.exhibitorServerId IN ( " + bookmarkedExhibitorServerIds() + ") " +
					"AND (userExhibitorVisits.isDeleted = 0 or userExhibitorVisits.isDeleted is null)", null
					);
			while (c.moveToNext()) {
				String serverId = c.getString(0);
				exhibitorServerIds.add("'" + (serverId == null ? null : serverId.replace("'", "''")) + "'");
			}
			c.close();
			
			return exhibitorServerIds.toString().replaceAll("\\[","").replaceAll("]", "");
		}
	}
}
