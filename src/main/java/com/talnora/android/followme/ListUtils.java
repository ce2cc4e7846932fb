package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.ila2015.R;

import org.json.JSONObject;

import java.util.Map;

/**
 * Rows and styles of the app's lists and menus. Menu metrics come from the theme
 * (SyncEngine.getMenuMetrics(ctx, "default")): "item-container" "padding" {left, right, top,
 * bottom} and "margin" (vertical), "row" "separator-color" and "separator-height"; absent values
 * fall back to plain defaults.
 */
public class ListUtils {

	private static final int MIN_TEXT_DP = 12;
	private static final int MAX_TEXT_DP = 24;
	/** Text size of a list row's title, in sp. */
	static final int TITLE_TEXT_SP = 17;

	/** A menu row: title (R.id.list_complex_title) and disclosure icon (R.id.arrow). */
	public static View getMenuLayout(Context ctx) {
		LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(Utils.dpToPx(ctx, 48));
		int padding = Utils.dpToPx(ctx, 12);
		row.setPadding(padding, 0, padding, 0);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		row.addView(newTitle(ctx), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		addArrow(ctx, row);
		return row;
	}

	/**
	 * A list row: an image (R.id.button, hidden until used), title (R.id.list_complex_title) with
	 * a caption below (R.id.list_complex_caption, hidden until used) and a disclosure icon
	 * (R.id.arrow).
	 */
	public static View getListLayout(Context ctx) {
		LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setMinimumHeight(Utils.dpToPx(ctx, 48));
		int padding = Utils.dpToPx(ctx, 8);
		row.setPadding(padding, padding, padding, padding);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

		ImageView image = new ImageView(ctx);
		image.setId(R.id.button);
		image.setVisibility(View.GONE);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		int imageSize = Utils.dpToPx(ctx, 40);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
		imageParams.rightMargin = padding;
		row.addView(image, imageParams);

		LinearLayout texts = new LinearLayout(ctx);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.addView(newTitle(ctx));
		TextView caption = new TextView(ctx);
		caption.setId(R.id.list_complex_caption);
		caption.setTextColor(Color.GRAY);
		caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		caption.setVisibility(View.GONE);
		texts.addView(caption);
		row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		addArrow(ctx, row);
		return row;
	}

	private static TextView newTitle(Context ctx) {
		TextView title = new TextView(ctx);
		title.setId(R.id.list_complex_title);
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SP);
		return title;
	}

	private static void addArrow(Context ctx, LinearLayout row) {
		ImageView arrow = new ImageView(ctx);
		arrow.setId(R.id.arrow);
		int size = Utils.dpToPx(ctx, 16);
		row.addView(arrow, new LinearLayout.LayoutParams(size, size));
	}

	/** A list title: the full width of its column, at most two lines. */
	public static void setTitleViewParams(TextView title) {
		title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
	}

	/** Keeps a text between 12 and 24 dp high, whatever the user's font scale. */
	public static void enforceTextSizeLimits(Context ctx, TextView view) {
		float density = ctx.getResources().getDisplayMetrics().density;
		float size = view.getTextSize();
		if (size > MAX_TEXT_DP * density) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, MAX_TEXT_DP * density);
		} else if (size < MIN_TEXT_DP * density) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, MIN_TEXT_DP * density);
		}
	}

	public static DisplayImageOptions getListDisplayImageOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.build();
	}

	/** Background of list section headers: the theme's secondary colour, else light grey. */
	public static Drawable getListSeparatorImage(Context ctx) {
		Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(ctx);
		if (variables != null && variables.containsKey("secondary-theme-color")) {
			try {
				return new ColorDrawable(Color.parseColor(variables.get("secondary-theme-color").value));
			} catch (IllegalArgumentException e) {
				// not a colour: the default below
			}
		}
		return new ColorDrawable(0xFFE0E0E0);
	}

	/** Styles a menu item container (the "All" row) with the menu metrics' item container padding. */
	public static void applyMenuLayout(Context ctx, LinearLayout item, LinearLayout.LayoutParams params) {
		JSONObject padding = getItemContainer(ctx).optJSONObject("padding");
		if (padding != null) {
			item.setPadding(padding.optInt("left", item.getPaddingLeft()), padding.optInt("top", item.getPaddingTop()),
					padding.optInt("right", item.getPaddingRight()), padding.optInt("bottom", item.getPaddingBottom()));
		}
		int vertical = getVerticalMenuMargins(ctx);
		params.setMargins(params.leftMargin, vertical, params.rightMargin, vertical);
		item.setLayoutParams(params);
	}

	/** Styles the header above a menu's groups. */
	public static void applyMenuHeaderLayout(Context ctx, RelativeLayout header, LinearLayout.LayoutParams params) {
		header.setBackgroundDrawable(getListSeparatorImage(ctx));
		TextView title = (TextView) header.findViewById(R.id.list_header_title);
		if (title != null) {
			title.setTypeface(Typeface.DEFAULT_BOLD);
		}
		header.setLayoutParams(params);
	}

	/** The vertical margin of menu containers: item-container "margin", else 8dp. */
	public static int getVerticalMenuMargins(Context ctx) {
		return getItemContainer(ctx).optInt("margin", Utils.dpToPx(ctx, 8));
	}

	/** The line between menu rows: row "separator-color" (default light grey), "separator-height" (default 1). */
	public static void setMenuRowSeparator(Context ctx, ListView list, JSONObject rowMetrics) {
		int color = 0xFFDDDDDD;
		int height = 1;
		if (rowMetrics != null) {
			try {
				color = Color.parseColor(rowMetrics.optString("separator-color", "#DDDDDD"));
			} catch (IllegalArgumentException e) {
				// not a colour: the default
			}
			height = rowMetrics.optInt("separator-height", 1);
		}
		list.setDivider(new ColorDrawable(color));
		list.setDividerHeight(height);
	}

	private static JSONObject getItemContainer(Context ctx) {
		JSONObject metrics = SyncEngine.getMenuMetrics(ctx, "default");
		JSONObject container = metrics == null ? null : metrics.optJSONObject("item-container");
		return container == null ? new JSONObject() : container;
	}
}
