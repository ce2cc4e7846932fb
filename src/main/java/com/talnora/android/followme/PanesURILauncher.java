/*
 * Routes a link either to a fragment shown beside currentFragment or to FMUriLauncher. A link
 * takes the pane route only when the activity implements FragmentLauncher, the link's scheme
 * equals SyncEngine.urlscheme and its host is not locked. The host then picks a fragment and fills
 * its arguments from the link's parameters. hitList and share hand off to their own handlers and
 * return. An unknown host, a localPlace or meetingSchedule link without its required parameter, or
 * a null from handleNewsAction leaves fragment null and falls back to FMUriLauncher.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;

import java.util.HashMap;

/**
 * Opens a link of the app's scheme as a pane next to currentFragment when the activity can show
 * panes and a fragment exists for the link's host. Every other link goes to FMUriLauncher, as does
 * the link of a locked feature (FMUriLauncher asks for its unlock code).
 */
public class PanesURILauncher {

	public static void launchUri(Activity activity, Uri uri, Fragment currentFragment) {
		if (uri == null) {
			return;
		}
		// The lock check runs last, so it is consulted only for links of the app's scheme coming
		// from a pane-capable activity.
		if (!(activity instanceof FragmentLauncher) || !SyncEngine.urlscheme(activity).equals(uri.getScheme())
				|| SyncEngine.isFeatureLocked(activity, uri.getHost(), false)) {
			FMUriLauncher.launchUri(activity, uri);
			return;
		}

		String host = uri.getHost();
		HashMap<String, String> parameters = Utils.getUriParameters(activity, uri);
		Fragment fragment = null;
		Bundle args = new Bundle();

		if ("news".equals(host)) {
			fragment = NewsListFragment.handleNewsAction(activity, parameters);
		} else if ("hitList".equals(host)) {
			HitListPlacesFragment.handleHitListAction(activity, parameters, currentFragment);
			return;
		} else if ("share".equals(host)) {
			ShareFriendsListFragment.handleShareAction(activity, parameters, currentFragment);
			return;
		} else if ("localPlaces".equals(host)) {
			fragment = new LocalPlaceCategoriesFragment();
		} else if ("localPlace".equals(host) && parameters.containsKey("localPlace")) {
			fragment = new LocalPlaceDetailFragment();
			// The value must be a decimal rowid; anything else makes Long.parseLong throw
			// NumberFormatException.
			args.putLong("id", Long.parseLong(parameters.get("localPlace")));
		} else if ("products".equals(host)) {
			fragment = new ProductCategoryFragment();
		} else if ("productPicture".equals(host)) {
			fragment = new ProductPictureFragment();
			// A missing key stores null, so the fragment reads that string as absent.
			args.putString("url", parameters.get("url"));
			args.putString("title", parameters.get("title"));
		} else if ("speakers".equals(host)) {
			fragment = new SpeakerCategoriesFragment();
			if (parameters.containsKey("speakerType")) {
				args.putString("speakerType", parameters.get("speakerType"));
			}
		} else if ("photos".equals(host)) {
			fragment = new PhotosGridViewFragment();
		} else if ("social".equals(host)) {
			fragment = new SocialFragment();
		} else if ("settings".equals(host)) {
			fragment = new SettingsListFragment();
		} else if ("profile".equals(host) || "myProfile".equals(host)) {
			fragment = new MyProfileFragment();
		} else if ("meetingSchedule".equals(host) && parameters.containsKey("exhibitor")) {
			// "attendee" is optional; only "exhibitor" is required to reach this branch.
			fragment = new MeetingScheduleFragment();
			args.putString("exhibitorserverid", parameters.get("exhibitor"));
			if (parameters.containsKey("attendee")) {
				args.putString("attendeeid", parameters.get("attendee"));
			}
		}

		if (fragment == null) {
			FMUriLauncher.launchUri(activity, uri);
			return;
		}
		// Arguments are set only when at least one was added. A fragment opened without parameters
		// therefore has no arguments Bundle, and its getArguments returns null.
		if (!args.isEmpty()) {
			fragment.setArguments(args);
		}
		((PanesActivity) activity).addFragment(currentFragment, fragment);
	}
}
