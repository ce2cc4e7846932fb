/*
 * Builds a tabbed social screen from the show record's "social_screen_features" array. Each
 * entry's service string picks a Twitter, RSS, URL or pictures page, and the pages and their tabs
 * are handed to a PagerTabController and PagerTabBar. The fragment then acts as the pages' parent
 * controller: it forwards fragment launches, activity launches and URLs, and asks the current page
 * for action bar items. Picture picking, camera and upload results come back through
 * onActivityResult and go to SocialPictures static methods. onCreateView must find the views
 * before onActivityCreated builds the pager around them.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.talnora.android.followme.FlexibleActionBar.Tab;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.Pager.PagerTabBar;
import com.talnora.android.followme.Pager.PagerTabController;
import com.talnora.android.followme.ila2015.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialFragment extends TimedFragment implements Page.ParentController {
    public static final String TAG = "SocialFragment";
    public static final String SERVICE_PICTURES = "Pictures";
    public static final String SERVICE_TWITTER = "Twitter";
    public static final String SERVICE_RSS = "RSS";
    public static final String SERVICE_URL = "URL";

    private static final String STATS_SCREEN_IDENTIFIER = "Social Screen";
    private static final int PHOTO_PREVIEW_SIZE = 300;

    ViewPager pager;
    TabWidget tabWidget;
    ImageView moreButton;
    PagerTabController tabController;
    PagerTabBar tabBar;

    public SocialFragment()
    {
        fragmentTag = TAG;
        // we won't actually do anything here until onCreateView
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState, R.layout.social_screen);
        pager = (ViewPager) parentView.findViewById(R.id.social_pager);
        // ViewPager raises offscreen limits below 1 to 1, so the pages next to the current one are
        // still kept built.
        pager.setOffscreenPageLimit(0);
        tabWidget = (TabWidget) parentView.findViewById(R.id.social_tabbar);
        moreButton = (ImageView) parentView.findViewById(R.id.social_more);

        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTimedAction(STATS_SCREEN_IDENTIFIER);
        setHasOptionsMenu(true);

        JSONObject show = SyncEngine.getShowRecord(activity);

        JSONArray tabsJson = show.optJSONArray("social_screen_features");

        // Insertion order keeps pages in the same order as the JSON and as tabList. Pages are
        // keyed by name, so a second entry with the same name replaces the first page here while
        // tabList keeps both tabs.
        Map<String, Page> pageList = new LinkedHashMap<String, Page>();
        List<Tab> tabList = new ArrayList<Tab>();

        if (tabsJson != null) {
            for (int i = 0; i < tabsJson.length(); i++) {
                JSONObject tab = tabsJson.optJSONObject(i);

                String service = tab.optString("service");
                String name = tab.optString("name");
                String icon = tab.optString("icon");

                // When a cached local copy of the icon exists, its URI replaces the remote URL.
                // Otherwise caching starts in the background and the remote URL is used for now.
                Uri imgUri = ImageCaching.localURLForURL(activity, icon, false);
                if (imgUri == null) {
                    ImageCaching.cacheURL(activity, icon, null);
                } else {
                    icon = imgUri.toString();
                }

                String target = tab.optString("target", null);
                // A JSON null makes optString return the text "null" rather than the fallback, so
                // that text is mapped back to a real null.
                if ("null".equals(target)) {
                    target = null;
                }
                // Defaults to true when the key is absent; only URL pages read it.
                boolean controlVisibility = tab.optBoolean("control_visibility", true);

                // Entries whose service matches none of the four constants are skipped and get no
                // tab.
                if (SERVICE_TWITTER.equals(service)) {
                    Page page = new SocialTwitterFeed(this, name);
                    pageList.put(name, page);
                    tabList.add(new Tab(name, name, icon));
                } else if (SERVICE_RSS.equals(service)) {
                    Page page = new SocialRssFeed(this, name, target);
                    pageList.put(name, page);
                    tabList.add(new Tab(name, name, icon));
                } else if (SERVICE_URL.equals(service)) {
                    Page page = new SocialUrl(this, name, target, controlVisibility);
                    pageList.put(name, page);
                    tabList.add(new Tab(name, name, icon));
                } else if (SERVICE_PICTURES.equals(service)) {
                    Page page = new SocialPictures(this, name);
                    pageList.put(name, page);
                    tabList.add(new Tab(name, name, icon));
                }
            }
        }

        // This runs even when the array is missing, which gives a pager and tab bar with no pages.
        tabController = new PagerTabController(activity, pager, pageList);
        tabBar = new PagerTabBar(activity, tabController, tabList);
        tabBar.setTabWidget(tabWidget);
        tabBar.setMoreButton(moreButton);
        tabBar.load();
    }

    @Override
    public void onDestroyView() {
        // The next view gets new pages, so the pictures pages of this one stop receiving.
        for (Page page : tabController.getPages()) {
            if (page instanceof SocialPictures) {
                ((SocialPictures) page).unregisterReceiver();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void updateActionBar(String title) {
        setActionBarTitle(title);
        removeMenuItems();

        // A new list is built each time because removeMenuItems has just taken down the previous
        // items.
        actionbarMenuItems = new ArrayList<View>();
        populateActionBarMenuItems(actionbarMenuItems);
        setMenuItems();
    }

    @Override
    public void launchFragment(Fragment frag) {
        addFragment(frag);
    }

    @Override
    public void launchActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void handleUrl(String inUrlString) {
        Uri uri = Uri.parse(inUrlString);
        // The string is parsed and handed on with this fragment as the host, so any screen the
        // launcher opens can be added through it.
        PanesURILauncher.launchUri(activity, uri, this);
    }

    @Override
    protected void populateActionBarMenuItems(List<View> items) {
        // Menu items come only from the selected page. With no current page, the action bar just
        // gets the title.
        Page currentPage = tabController.getCurrentPage();
        if (currentPage != null) {
            currentPage.updateMenuItems(items);
        }
    }

    @Override
    public Context getContext() {
        // Returns the hosting activity, which is null while the fragment is detached.
        return getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests 1007 and 1008 act only on RESULT_OK. The returned Uri is passed on, or null
        // when no Intent came back.
        if (resultCode == activity.RESULT_OK && requestCode == 1007) {
            SocialPictures.onChoosePicture(activity, data != null ? data.getData() : null);
        } else if (resultCode == activity.RESULT_OK && requestCode == 1008) {
            SocialPictures.onTakePicture(activity, data != null ? data.getData() : null);
        } else if (requestCode == 1009) {
            if (resultCode == activity.RESULT_OK) {
                Crouton.makeText(activity, SyncEngine.localizeString(activity, "Your picture has been uploaded."), Style.CONFIRM).show();
                UserDatabase.logAction(activity, "Photo Upload Successful", "Social Screen");

                // optionally update
                ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener2 () {
                    @Override
                    public void onConnectionDetermined(boolean isConnected, boolean isCaptivePortal) {
                        // Pictures are refreshed only on a real connection, so a captive portal
                        // login page is never fetched as data.
                        if (isConnected && !isCaptivePortal) {
                            SocialPictures.updatePictures(activity);
                        }
                    }
                });
            } else if (resultCode == activity.RESULT_CANCELED) {
                // A cancelled result counts as a failed upload and is logged as one.
                Crouton.makeText(activity, SyncEngine.localizeString(activity, "There was an error uploading this picture. Please try again later."), Style.ALERT).show();
                UserDatabase.logAction(activity, "Photo Upload Failed", "Social Screen");
            }
        }

    }
}
