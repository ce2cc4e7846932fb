/*
 * Paned-layout counterpart of the category drill-down over productCategories. An AsyncTask reads
 * the "categories" argument, loads menu metrics and the disclosure icon URL, and queries the next
 * level in the background. Its onPostExecute then binds the cursor, styles the "All" button and
 * header from the metrics, and restores any scroll position saved in onPause. A row tap appends
 * the chosen value and adds either a ProductsListFragment or another ProductCategoryFragment
 * through the PanesActivity. The "All" button adds a products list for the current path. Fields
 * written in doInBackground are later read in onPostExecute and in the click handlers.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnora.android.followme.ila2015.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductCategoryFragment extends TimedFragment implements
		OnItemClickListener, View.OnClickListener {

	private static final String CAPTION_CONTEXT = "Products";
	public static final String TAG = "ProductCategoryFragment";

	/**
	 * Path of chosen category names. Its size picks the level column queried next, level(size+1).
	 */
	private ArrayList<String> categories;

	/**
	 * Set in doInBackground from the "default" menu metrics. onPostExecute reads menuMetrics for
	 * header padding and rowMetrics for the row separator.
	 */
	JSONObject menuMetrics;
	JSONObject tableMetrics;
	JSONObject rowMetrics;

	private DisplayImageOptions imageDisplayOptions;
	private ImageLoader imageLoader;
	String disclosureIconPath;

	/**
	 * First visible row saved in onPause. onPostExecute scrolls back to it once and then resets it
	 * to 0, so a later reload without a pause starts at the top.
	 */
	int scrollPosition = 0;

	public ProductCategoryFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Uses the inherited overload to inflate menu_layout.
		return onCreateView(inflater, container, savedInstanceState,
				R.layout.menu_layout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("Product Categories");

		init();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved here so that rerunning init after a return restores the list position.
		ListView lv = (ListView) parentView.findViewById(android.R.id.list);
		this.scrollPosition = lv.getFirstVisiblePosition();
	}

	protected void init() {
		// Every call reruns the whole load, including the database query and the view setup.
		new InitializeFragmentTask().execute();
	}

	@Override
	public void onClick(View v) {
		Fragment f = new ProductsListFragment();
		Bundle args = new Bundle();
		// An empty path passes no argument, so the products list is unfiltered.
		if (categories.size() > 0) {
			args.putSerializable("categories", categories);
		}
		f.setArguments(args);

		// The fragment is only added when the activity implements FragmentLauncher; the cast then
		// assumes it is a PanesActivity.
		if (activity != null && FragmentLauncher.class.isAssignableFrom(activity.getClass())) {
			((PanesActivity) activity).addFragment(this, f);
		}
	}

	private class InitializeFragmentTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		public void onPreExecute() {
			setActionBarTitle(SyncEngine.localizeString(activity, "Product Categories",
					"Product Categories", CAPTION_CONTEXT));
		}

		@Override
		protected Cursor doInBackground(Void... params) {

			// Rebuilt from the arguments on every run rather than kept from an earlier one.
			categories = new ArrayList<String>();
			Bundle extras = getArguments();
			if (extras != null) {
				if (extras.containsKey("categories")) {
					categories = new ArrayList<String>(extras.getStringArrayList("categories"));
					// Joins the path with ", ", so ["Tools", "Drills"] becomes "All Tools,
					// Drills".
					String allCats = "";
					if (categories.size() == 1) {
						allCats = categories.get(0);
					} else {
						for (int i = 0; i < categories.size(); i++) {
							allCats += categories.get(i);
							if (i < categories.size() - 1) {
								allCats += ", ";
							}
						}
					}
					final TextView all = (TextView) findViewById(R.id.allExhibitorsButton);
					final String allText = SyncEngine.localizeString(activity, "All") + " " + allCats;
					all.post(new Runnable() { public void run() { all.setText(allText); all.setVisibility(View.VISIBLE); } });
				}
			}

			menuMetrics = SyncEngine.getMenuMetrics(activity, "default");
			// optJSONObject returns null when the key is absent, and rowMetrics is dereferenced on
			// the next statements.
			tableMetrics = menuMetrics.optJSONObject("table");
			rowMetrics = menuMetrics.optJSONObject("row");

			// Initializes the shared ImageLoader with a default configuration before the
			// disclosure icon is displayed.
			imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
			imageDisplayOptions = ListUtils.getListDisplayImageOptions();
			disclosureIconPath = SyncEngine.getThemeResourceUrl(activity,
					rowMetrics.optString("disclosure-icon-variable"));

			return getCategoriesCursor(activity, categories);
		}

		@Override
		public void onPostExecute(Cursor c) {
			ListView lv = (ListView) parentView
					.findViewById(android.R.id.list);

			ListAdapter adapter = new MenuCursorAdapter(activity, c,
					disclosureIconPath);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(ProductCategoryFragment.this);
			// A saved position of 0 is skipped, because that is already the list's default.
			if (scrollPosition > 0) {
				lv.setSelectionFromTop(scrollPosition, 0);
				scrollPosition = 0;
			}

			LinearLayout all = (LinearLayout) parentView
					.findViewById(R.id.allButton);

			LinearLayout.LayoutParams menuLayoutParams;
			// Reuses existing layout params where present, otherwise creates match-parent by
			// wrap-content params, so the margins set below affect the live params.
			if (all.getLayoutParams() != null) {
				menuLayoutParams = (LinearLayout.LayoutParams) all
						.getLayoutParams();
			} else {
				menuLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuLayout(activity, all, menuLayoutParams);

			TextView title = (TextView) all
					.findViewById(R.id.list_complex_title);
			title.setText(SyncEngine.localizeString(activity,
					"All %%Products%%", "All %%Products%%", CAPTION_CONTEXT));
			all.setOnClickListener(ProductCategoryFragment.this);

			ImageView disclosureIcon = (ImageView) all
					.findViewById(R.id.arrow);
			imageLoader.displayImage(disclosureIconPath, disclosureIcon,
					imageDisplayOptions);

			RelativeLayout groupsHeader = (RelativeLayout) findViewById(R.id.groupsHeader);
			LinearLayout.LayoutParams layoutParams;
			if (groupsHeader.getLayoutParams() != null) {
				layoutParams = (LinearLayout.LayoutParams) groupsHeader
						.getLayoutParams();
			} else {
				layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			ListUtils.applyMenuHeaderLayout(activity, groupsHeader,
					layoutParams);

			// Left and right margins come from the item-container padding, and top and bottom both
			// use the shared vertical menu margin.
			int verticalPadding = ListUtils.getVerticalMenuMargins(activity);
			JSONObject padding = menuMetrics.optJSONObject("item-container")
					.optJSONObject("padding");
			layoutParams.setMargins(padding.optInt("left"), verticalPadding,
					padding.optInt("right"), verticalPadding);
			groupsHeader.setLayoutParams(layoutParams);

			TextView browse = (TextView) findViewById(R.id.list_header_title);
			browse.setText(SyncEngine.localizeString(activity,
					"Browse by %%Category%%", "Browse by %%Category%%",
					CAPTION_CONTEXT));

			ListUtils.setMenuRowSeparator(activity, lv, rowMetrics);

			helpManager.trigger("ch_tmpl_products_menu");
		}
	}

	public static Cursor getCategoriesCursor(Context ctx,
			ArrayList<String> categories) {
		// Same query as ProductCategories.getCategoriesCursor. For example, ["A", "B"] gives level
		// 3 and "WHERE level1 = ? AND level2 = ? AND level3 IS NOT NULL GROUP BY level3".
		int level = categories.size() + 1;
		StringBuilder query = new StringBuilder(
				"SELECT rowId as _id, level"
						+ level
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

		query.append("IS NOT NULL GROUP BY level" + level);

		return FMDatabase.getDatabase(ctx).rawQuery(query.toString(),
				args.toArray(new String[args.size()]));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos,
			long rowId) {
		// Reads the tapped name through the row's _id and appends it to a copy of the path, so the
		// fragment's own path and the one handed to an earlier pick stay as they are.
		ArrayList<String> categories = new ArrayList<String>(this.categories);
		String query = "SELECT level"
				+ (categories.size() + 1)
				+ " FROM productCategories WHERE rowId = ? AND level"
				+ (categories.size() + 1) + " IS NOT NULL";
		Cursor categoryName = FMDatabase.getDatabase(activity).rawQuery(
				query, new String[] { Long.toString(rowId) });
		categoryName.moveToFirst();
		categories.add(categoryName.getString(0));
		categoryName.close();

		// if pos is the last category, we can just go straight to the products
		// page
		Cursor next = null;
		// Only paths of size 1 or 2 are checked for children. After a third-level pick, next stays
		// null and the products list opens.
		if (categories.size() == 1) {
			next = FMDatabase
					.getDatabase(activity)
					.rawQuery(
							"SELECT level2 FROM productCategories WHERE level1 = ? AND level2 IS NOT NULL",
							new String[] { categories.get(0) });
		} else if (categories.size() == 2) {
			next = FMDatabase
					.getDatabase(activity)
					.rawQuery(
							"SELECT level3 FROM productCategories WHERE level1 = ? AND level2 = ? AND level3 IS NOT NULL",
							new String[] { categories.get(0), categories.get(1) });
		}
		// No cursor, no rows, or a null first value means there is no deeper level, so products
		// are shown instead.
		if (next == null || !next.moveToFirst() || next.isNull(0)) {
			Fragment f = new ProductsListFragment();
			Bundle args = new Bundle();
			args.putSerializable("categories", categories);
			
			f.setArguments(args);

			if (activity != null && FragmentLauncher.class.isAssignableFrom(activity.getClass())) {
				((PanesActivity) activity).addFragment(this, f);
			}

		} else {
			// A new category fragment receives the extended path and lists the next level.
			Fragment f = new ProductCategoryFragment();
			Bundle args = new Bundle();
			args.putSerializable("categories", categories);
			f.setArguments(args);
			
			if (activity != null && FragmentLauncher.class.isAssignableFrom(activity.getClass())) {
				((PanesActivity) activity).addFragment(this, f);
			}
		}
		if (next != null) next.close();
	}

}
