package com.talnora.android.followme.Pager;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a PagerTabController. Its view is built once by initView (kept in mRootView); the
 * controller calls onShow each time the page is selected and update the first time. The page
 * reaches its host (context, action bar, fragments, activity results, app links) through its
 * ParentController.
 */
public abstract class Page {

	public interface ParentController {
		Context getContext();
		void updateActionBar(String title);
		void launchFragment(Fragment fragment);
		void launchActivityForResult(Intent intent, int requestCode);
		void handleUrl(String url);
	}

	protected ParentController mParentController;
	protected View mRootView;

	public Page(ParentController controller) {
		mParentController = controller;
	}

	public Context getContext() {
		return mParentController.getContext();
	}

	/** The page's view, built by initView on first use. */
	public View getView() {
		if (mRootView == null) {
			mRootView = initView(getContext());
		}
		return mRootView;
	}

	protected abstract View initView(Context ctx);

	public abstract void onShow();

	public abstract void update();

	/** The page's action-bar items; none by default. */
	protected List<View> populateMenuItems() {
		return new ArrayList<View>();
	}

	/** Adds the page's action-bar items to items. */
	public void updateMenuItems(List<View> items) {
		items.addAll(populateMenuItems());
	}
}
