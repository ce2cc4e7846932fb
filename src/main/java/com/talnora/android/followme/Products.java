package com.talnora.android.followme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * The product list (extra "categories", the category path; all products when absent). Its own list
 * is not implemented here. handleProductAction (host "products") opens the category browser
 * ProductCategories when there are categories and the link names no product or category filter.
 */
public class Products extends Activity {

	public static Intent handleProductAction(Context ctx, HashMap<String, String> parameters) {
		Intent i;
		if (!parameters.containsKey("product") && !parameters.containsKey("categories")
				&& FMDatabase.queryHasResults(ctx, "SELECT rowid FROM productCategories WHERE level1 IS NOT NULL", null)) {
			i = new Intent(ctx, ProductCategories.class);
		} else {
			i = new Intent(ctx, Products.class);
		}
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			i.putExtra(parameter.getKey(), parameter.getValue());
		}
		return i;
	}
}
