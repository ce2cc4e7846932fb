package com.talnora.android.followme;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.ContextualHelp.HelpManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's pane fragments. The view of a subclass is its layout inside a FrameLayout
 * (parentView), behind which the theme's background is shown unless disableCustomBackground was
 * called first. The screen's "timed action" (and id) is written to the user database's action log
 * with the seconds it was shown when the screen is left. Menu items of the action bar are views
 * that populateActionBarMenuItems supplies; they sit in the action bar's custom view while the
 * fragment is resumed.
 */
public class TimedFragment extends Fragment {

	public FragmentActivity activity;
	public View parentView;
	public String fragmentTag;
	public HelpManager helpManager;
	public ActionBar defaultBar;
	public List<View> actionbarMenuItems = new ArrayList<View>();
	public boolean useActionBar = true;
	public boolean useCustomBackground = true;
	public boolean leftPaneFragment = true;

	private volatile String timedAction;
	private volatile String timedId;
	private long timedStart;
	private boolean activeFragmentMenuOnly = false;
	private FrameLayout root;

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		activity = (FragmentActivity) act;
		defaultBar = act.getActionBar();
		helpManager = new HelpManager(activity);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		root = new FrameLayout(activity);
		if (useCustomBackground) {
			setupBackgroundWebView();
		}
		inflater.inflate(layoutId, root, true);
		parentView = root;
		return root;
	}

	public View findViewById(int id) {
		View view = getView();
		if (view == null) {
			view = parentView;
		}
		return view == null ? null : view.findViewById(id);
	}

	@Override
	public void onResume() {
		super.onResume();
		timedStart = System.currentTimeMillis();
		if (useActionBar) {
			rebuildActionBarMenuItems();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		removeMenuItems();
		if (timedAction != null) {
			long seconds = (System.currentTimeMillis() - timedStart) / 1000;
			UserDatabase.logAction(activity, timedAction, timedId, String.valueOf(seconds));
		}
	}

	public void setTimedAction(String action) {
		timedAction = action;
	}

	public void setTimedId(String id) {
		timedId = id;
	}

	public void setActionBarTitle(final String title) {
		final Activity act = activity;
		if (act == null) {
			return;
		}
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ActionBar bar = act.getActionBar();
				if (bar != null) {
					bar.setTitle(title);
				}
			}
		});
	}

	/** Subclasses add the views they want in the action bar. */
	protected void populateActionBarMenuItems(List<View> items) {
	}

	public void rebuildActionBarMenuItems() {
		removeMenuItems();
		actionbarMenuItems = new ArrayList<View>();
		populateActionBarMenuItems(actionbarMenuItems);
		setMenuItems();
	}

	/** Menu items of other fragments are taken down when this fragment puts up its own. */
	public void useActiveFragmentMenuOnly() {
		activeFragmentMenuOnly = true;
	}

	public void setMenuItems() {
		LinearLayout holder = getMenuHolder();
		if (holder == null || actionbarMenuItems == null) {
			return;
		}
		if (activeFragmentMenuOnly) {
			holder.removeAllViews();
		}
		int size = Math.round(48 * activity.getResources().getDisplayMetrics().density);
		for (View item : actionbarMenuItems) {
			if (item.getParent() != null) {
				((ViewGroup) item.getParent()).removeView(item);
			}
			holder.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, size));
		}
	}

	public void removeMenuItems() {
		if (actionbarMenuItems == null) {
			return;
		}
		for (View item : actionbarMenuItems) {
			if (item.getParent() != null) {
				((ViewGroup) item.getParent()).removeView(item);
			}
		}
	}

	private LinearLayout getMenuHolder() {
		if (activity == null || activity.getActionBar() == null) {
			return null;
		}
		ActionBar bar = activity.getActionBar();
		if (bar.getCustomView() instanceof LinearLayout) {
			return (LinearLayout) bar.getCustomView();
		}
		LinearLayout holder = new LinearLayout(activity);
		holder.setOrientation(LinearLayout.HORIZONTAL);
		holder.setGravity(Gravity.CENTER_VERTICAL);
		bar.setCustomView(holder, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		bar.setDisplayShowCustomEnabled(true);
		return holder;
	}

	public void addFragment(Fragment fragment) {
		((PanesActivity) activity).addFragment(this, fragment);
	}

	/** Goes back one pane; the first pane closes its activity. */
	public void popLastFragment() {
		FragmentManager manager = activity.getSupportFragmentManager();
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack();
		} else {
			activity.finish();
		}
	}

	/** True while this fragment is the pane shown in its container. */
	public boolean isActiveFragment() {
		return isAdded() && !isRemoving() && getFragmentManager().findFragmentById(getId()) == this;
	}

	public void disableCustomBackground() {
		useCustomBackground = false;
	}

	/** Puts the theme's background behind the fragment's content. */
	public void setupBackgroundWebView() {
		Utils.applyBackgroundWebView(activity, root);
	}
}
