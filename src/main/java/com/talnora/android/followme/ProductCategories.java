/*
 * Lets the user drill down through a product category hierarchy of up to three levels, stored as
 * columns level1, level2, level3 in the productCategories table. Each screen receives the path
 * chosen so far as the "categories" string list extra, lists the distinct values of the next level
 * under that path, and shows an "All" button for the whole path. A row tap appends the chosen
 * value and opens either another instance of this screen or the Products list. The categories
 * field is rebuilt in onStart and then read and extended by both click handlers, so those handlers
 * rely on onStart having run.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talnora.android.followme.ila2015.R;

import java.util.ArrayList;

public class ProductCategories extends TimedDualPaneActivity implements OnItemClickListener {
	/**
	 * Path of category names chosen so far. Its size (0 to 2 in normal use) picks the column
	 * listed next, level(size+1).
	 */
	private ArrayList<String> categories;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	   
	    setContentView(R.layout.exhibitor_locations);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		defaultBar.setTitle(SyncEngine.localizeString(this, "Product Categories"));
		
		TextView all = (TextView) findViewById(R.id.allExhibitorsButton);
		all.setText(SyncEngine.localizeString(this, "All %%Products%%"));
		TextView browse = (TextView) findViewById(R.id.list_header_title);
		browse.setText(SyncEngine.localizeString(this, "Browse by %%Category%%"));
		browse.setBackgroundDrawable(ListUtils.getListSeparatorImage(this));
		categories = new ArrayList<String>();
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if(extras.containsKey("categories")) {
				categories = new ArrayList<String>(extras.getStringArrayList("categories"));
				// Joins the path with ", ", so ["Tools", "Drills"] gives the button text "All
				// Tools, Drills"; the one-element branch yields the same text the loop would.
				String allCats = "";
				if(categories.size() == 1) {
					allCats = categories.get(0);
				} else {
					for(int i = 0; i < categories.size(); i++) {
						allCats += categories.get(i);
						if(i < categories.size() - 1) {
							allCats += ", ";
						}
					}
				}
				all.setText(SyncEngine.localizeString(this, "All") + " " + allCats);
			}
		}

		// The bound column name must match the one getCategoriesCursor selects, which is also
		// level(size+1).
		final ListAdapter catsAdapter = new FormattedListCursorAdapter(this, R.layout.generic_list_row, getCategoriesCursor(this, categories), new String[] { "level" + (categories.size() + 1) }, new int[] { R.id.list_complex_title });
		setListAdapter(catsAdapter);		
		getListView().setOnItemClickListener(this);
		
	}
	
	public void allExhibitorsClicked(View v) {
		Intent i = new Intent(this, Products.class);
		// With an empty path no extra is passed, so Products gets no category filter.
		if(categories.size() > 0) {
			i.putExtra("categories", categories);
		}
		startActivity(i);
	}

	/**
	 * Builds the next-level query from the path. An empty path gives "WHERE level1 IS NOT NULL
	 * GROUP BY level1"; ["A"] gives "WHERE level1 = ? AND level2 IS NOT NULL GROUP BY level2".
	 * GROUP BY returns one row per distinct value, and _id is the rowId of one row in that group.
	 * Only the first two path entries are bound.
	 */
	public static Cursor getCategoriesCursor(Context ctx,
			ArrayList<String> categories) {
		int level = categories.size() + 1;
		StringBuilder query = new StringBuilder("SELECT rowId as _id, level" + level
				+ " FROM productCategories WHERE level1 ");
		ArrayList<String> args = new ArrayList<String>();

		if (categories.size() > 0) {
			query.append("= ? AND level2 ");
			args.add(categories.get(0));
		}
		if (categories.size() > 1) {
			query.append("= ? AND level3 ");
			args.add(categories.get(1));
		}

		// The IS NOT NULL test always lands on the listed column, so rows with no value at that
		// level are left out.
		query.append("IS NOT NULL GROUP BY level" + level);

		return FMDatabase.getDatabase(ctx).rawQuery(
				query.toString(), args.toArray(new String[args.size()]));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long rowId) {
		// Reads the tapped name back through the row's _id, which is a rowId from the grouped
		// query.
		String query = "SELECT level" + (categories.size() + 1)
				+ " FROM productCategories WHERE rowId = ? AND level"
				+ (categories.size() + 1) + " IS NOT NULL";
		Cursor categoryName = FMDatabase.getDatabase(this).rawQuery(
				query,
				new String[] { Long.toString(rowId) });
		categoryName.moveToFirst();
		categories.add(categoryName.getString(0));
		categoryName.close();
		
		// if pos is the last category, we can just go straight to the products page
		Cursor next = null;
		// Checks whether the new path has any child values. After a third-level pick neither
		// branch runs, so next stays null and Products opens.
		if (categories.size() == 1) {
			next = FMDatabase
					.getDatabase(this)
					.rawQuery(
							"SELECT level2 FROM productCategories WHERE level1 = ? AND level2 IS NOT NULL",
							new String[] { categories.get(0) });
		} else if (categories.size() == 2) {
			next = FMDatabase
					.getDatabase(this)
					.rawQuery(
							"SELECT level3 FROM productCategories WHERE level1 = ? AND level2 = ? AND level3 IS NOT NULL",
							new String[] { categories.get(0), categories.get(1) });
		}
		// No cursor, no rows, or a null first value all mean there is no deeper level.
		if (next == null || !next.moveToFirst() || next.isNull(0)) {
			Intent i = new Intent(this, Products.class);
			i.putExtra("categories", categories);
			startActivity(i);
		} else {
			Intent i = new Intent(this, ProductCategories.class);
			i.putExtra("categories", categories);
			startActivity(i);
		}
		if (next != null) next.close();
	}
	
}
