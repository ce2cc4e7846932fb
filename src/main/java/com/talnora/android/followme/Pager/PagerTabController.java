package com.talnora.android.followme.Pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Puts the pages (in the map's order, their views built at once) into the ViewPager. Selecting a
 * page, by swipe or through the tab bar, shows it, calls its onShow and, the first time, update.
 */
public class PagerTabController {
	private ViewPager pager;
	private List<String> names;
	private List<Page> pages;
	private Set<Page> updated = new HashSet<Page>();
	PagerTabBar tabBar;

	public PagerTabController(Context ctx, ViewPager pager, Map<String, Page> pages) {
		this.pager = pager;
		this.names = new ArrayList<String>(pages.keySet());
		this.pages = new ArrayList<Page>(pages.values());
		// every page has its view before anything (a broadcast, a refresh) updates it
		for (Page page : this.pages) {
			page.getView();
		}
		pager.setAdapter(new PageAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				show(position);
			}
		});
	}

	public Page getCurrentPage() {
		return pages.isEmpty() ? null : pages.get(pager.getCurrentItem());
	}

	public List<Page> getPages() {
		return pages;
	}

	/** Selects the page of that name (the first page when the name is null). */
	void selectPage(String name) {
		int position = name == null ? 0 : names.indexOf(name);
		if (position < 0 || position >= pages.size()) {
			return;
		}
		if (pager.getCurrentItem() != position) {
			pager.setCurrentItem(position);
		} else {
			show(position);
		}
	}

	private void show(int position) {
		Page page = pages.get(position);
		if (tabBar != null) {
			tabBar.setCurrentTab(names.get(position));
		}
		page.onShow();
		if (updated.add(page)) {
			page.update();
		}
	}

	private class PageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = pages.get(position).getView();
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
