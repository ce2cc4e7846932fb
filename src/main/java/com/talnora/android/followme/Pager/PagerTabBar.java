package com.talnora.android.followme.Pager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talnora.android.followme.FlexibleActionBar.Tab;

import java.util.List;

/**
 * Tab strip of a PagerTabController: one tab (icon and name) per Tab in the TabWidget, as many as
 * fit the screen width; the others are offered by the more button. A tap selects the page named
 * by the tab's id.
 */
public class PagerTabBar {
	private static final int TAB_WIDTH_DP = 80;
	private static final int MORE_WIDTH_DP = 40;

	private Context ctx;
	private PagerTabController controller;
	private List<Tab> tabs;
	private TabWidget tabWidget;
	private ImageView moreButton;
	private int shown;

	public PagerTabBar(Context ctx, PagerTabController controller, List<Tab> tabs) {
		this.ctx = ctx;
		this.controller = controller;
		this.tabs = tabs;
		controller.tabBar = this;
	}

	public void setTabWidget(TabWidget tabWidget) {
		this.tabWidget = tabWidget;
	}

	public void setMoreButton(ImageView moreButton) {
		this.moreButton = moreButton;
	}

	/** Builds the tabs and selects the first page. */
	public void load() {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		float tabWidth = TAB_WIDTH_DP * dm.density;
		shown = tabs.size();
		if (shown * tabWidth > dm.widthPixels) {
			shown = Math.max(0, (int) ((dm.widthPixels - MORE_WIDTH_DP * dm.density) / tabWidth));
		}

		tabWidget.removeAllViews();
		for (int i = 0; i < shown; i++) {
			final Tab tab = tabs.get(i);
			LinearLayout view = new LinearLayout(ctx);
			view.setOrientation(LinearLayout.VERTICAL);
			view.setGravity(Gravity.CENTER);
			ImageView icon = new ImageView(ctx);
			int iconSize = (int) (32 * dm.density);
			view.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
			ImageLoader.getInstance().displayImage(tab.icon, icon);
			TextView name = new TextView(ctx);
			name.setText(tab.name);
			name.setGravity(Gravity.CENTER);
			name.setSingleLine(true);
			view.addView(name);
			tabWidget.addView(view);
			// replaces the TabWidget's own listener, which only reports to a TabHost
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					controller.selectPage(tab.id);
				}
			});
		}

		if (shown < tabs.size()) {
			final String[] names = new String[tabs.size() - shown];
			for (int i = shown; i < tabs.size(); i++) {
				names[i - shown] = tabs.get(i).name;
			}
			moreButton.setImageResource(android.R.drawable.ic_menu_more);
			moreButton.setVisibility(View.VISIBLE);
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(ctx).setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							controller.selectPage(tabs.get(shown + which).id);
						}
					}).show();
				}
			});
		} else {
			moreButton.setVisibility(View.GONE);
		}

		controller.selectPage(null);
	}

	/** Highlights the tab(s) of the shown page. */
	void setCurrentTab(String pageName) {
		for (int i = 0; i < shown; i++) {
			View view = tabWidget.getChildTabViewAt(i);
			boolean current = tabs.get(i).id.equals(pageName);
			view.setSelected(current);
			view.setAlpha(current ? 1f : 0.5f);
		}
	}
}
