/*
 * Drives a full start-up under Robolectric and prints what appears. AsyncTasks go to a paused
 * executor, which TestShow.settle is given after each step. The launch screen's next started
 * activity is built as the dashboard, and an optional link from -Duri is passed to
 * PanesURILauncher together with the topmost fragment. open turns a started intent into a running
 * activity by class name. print lays out the window and walks its views, then prints the latest
 * dialog and toast.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/**
 * Starts the app the way a user does (README): the show server stand-in on the sample show,
 * LaunchScreen syncs and opens the dashboard, then -Duri=<link> is followed from the dashboard.
 * Prints what each screen shows. Run with: mvn -q test -Dtest=AppStart [-Duri=ila2015://news]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	private PausedExecutorService tasks;

	@After
	public void tearDown() {
		// Runs after each test, failed or not, so the server does not outlive it.
		TestShow.stopServer();
	}

	@Test
	public void start() throws Exception {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		TestShow.startServer();
		Activity launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		TestShow.settle(tasks);
		Intent next = shadowOf(launch).getNextStartedActivity();
		// If no activity was started, start-up stopped on the launch screen, so that screen is
		// what gets printed.
		if (next == null) {
			print("LaunchScreen", launch);
			return;
		}
		FragmentActivity dashboard = (FragmentActivity) open(next);
		TestShow.settle(tasks);
		print("Dashboard (" + next.getComponent().getShortClassName() + ")", dashboard);

		String uri = System.getProperty("uri");
		if (uri == null || uri.isEmpty()) {
			return;
		}
		List<Fragment> before = dashboard.getSupportFragmentManager().getFragments();
		// The last fragment in the manager's list, or null when the list is null or empty.
		Fragment current = before == null || before.isEmpty() ? null : before.get(before.size() - 1);
		PanesURILauncher.launchUri(dashboard, Uri.parse(uri), current);
		TestShow.settle(tasks);
		Intent opened = shadowOf(dashboard).getNextStartedActivity();
		// There are three outcomes: an intent naming a class is built and printed as a screen, one
		// without a component is only printed, and no intent means the link changed the dashboard
		// itself.
		if (opened != null && opened.getComponent() != null) {
			Activity screen = open(opened);
			TestShow.settle(tasks);
			print(uri + " -> " + opened.getComponent().getShortClassName(), screen);
		} else if (opened != null) {
			System.out.println("== " + uri + " -> " + opened);
		} else {
			print(uri, dashboard);
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity open(Intent intent) throws ClassNotFoundException {
		// Only intents with a component reach here; the unchecked cast assumes the named class is
		// an Activity.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}


	private static void print(String title, Activity activity) {
		System.out.println("== " + title + " ==");
		if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
			System.out.println("[title] " + activity.getActionBar().getTitle());
		}
		View root = activity.getWindow().getDecorView();
		// The window is measured and laid out at exactly 480 by 800 pixels, so the views have
		// sizes before they are printed.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		printViews(root);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			ShadowAlertDialog d = shadowOf(dialog);
			System.out.println("[dialog] " + d.getTitle() + ": " + d.getMessage());
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static void printViews(View v) {
		// Invisible and gone views are skipped together with everything inside them.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof WebView) {
			ShadowWebView sw = shadowOf((WebView) v);
			if (sw.getLastLoadDataWithBaseURL() != null) {
				System.out.println("[web] " + sw.getLastLoadDataWithBaseURL().data);
			} else if (sw.getLastLoadedUrl() != null) {
				System.out.println("[web] " + sw.getLastLoadedUrl());
			}
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("[text] " + ((TextView) v).getText());
		}
		// Lists are walked through their adapter, which builds a view for each position with no
		// recycled view, so rows off screen print too; the list's own children are then not
		// walked.
		if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) {
			AbsListView list = (AbsListView) v;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				printViews(list.getAdapter().getView(i, null, list));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printViews(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
