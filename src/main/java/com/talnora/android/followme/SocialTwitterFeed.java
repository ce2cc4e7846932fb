/*
 * Shows a Twitter timeline downloaded as JSON from the app's own server API, not from Twitter
 * directly. update() starts InitializeTweetsTask, which fetches the JSON, saves it as twitter.json
 * in the files directory, and falls back to that saved file when the fetch or parse fails. The
 * resulting TwitterAdapter is set on the list on the UI thread, and the swipe spinner is turned
 * off. Tapping a tweet opens its status page in TwitterDetailFragment. When posting is enabled, an
 * action-bar button launches either the posting screen or the Twitter sign-in screen.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.ila2015.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialTwitterFeed extends Page implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
	protected ListView postsList;
	protected SocialServices.SocialItem[] items;
	protected ListAdapter adapter;
    protected SwipeRefreshLayout swipeView;

    /**
     * Static, so one OAuth consumer is shared by every instance; it is created lazily by the first
     * update task.
     */
    private static CommonsHttpOAuthConsumer consumer;
    /**
     * Name of the shared-preferences key that holds the access token's secret, read with
     * ACCESS_TOKEN when posting.
     */
    static String SECRET="TOKEN_SECRET";
    /**
     * Set by each update task to true only when the "androidPostTweet" feature is disabled.
     */
    protected boolean postTweets = true;
	/**
	 * The last loaded JSON; it is null when both the download and the cached file fail.
	 */
	protected JSONObject tweets;
	protected String justNowString = SyncEngine.localizeString(getContext(), "Just Now");
	protected String agoString = SyncEngine.localizeString(getContext(), "ago");
    protected String title;

    protected ImageLoader imageLoader;

	/**
	 * A null or empty title is replaced by the localized "Twitter".
	 */
	public SocialTwitterFeed(Page.ParentController controller, String title) {
		super(controller);
        if (title == null || title.length() <= 0) {
            title = SyncEngine.localizeString(getContext(), "Twitter");
        }
        this.title = title;
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));
	}

	@Override
    public void onShow() {
        if (mParentController != null) mParentController.updateActionBar(title);
	}

	@Override
	public void update() {
        if (swipeView != null) {
            swipeView.setRefreshing(true);
        }

		new InitializeTweetsTask().execute();
	}

	private class InitializeTweetsTask extends AsyncTask<Void, Void, ListAdapter> {
		@Override
		protected ListAdapter doInBackground(Void... params) {
			// Reads the same feature flag as populateMenuItems, with the same default of true.
			postTweets = !SyncEngine.isFeatureEnabled(getContext(), "androidPostTweet", true);
			if (consumer == null) {
				consumer = TwitterAuthFragment.getConsumer(getContext());
			}

			HttpURLConnection c = null;
			BufferedReader br = null;
			try {
				URL u = new URL(SyncEngine.getServerAPIUrl(getContext()) + "/" + SyncEngine.abbreviation(getContext())
						+ "/data/twitter.json");

				c = (HttpURLConnection) u.openConnection();

				// Times out after 10 s to connect and 60 s to read, and any failure falls through
				// to the cached copy.
				c.setConnectTimeout(10000);
				c.setReadTimeout(60000);
				c.setRequestMethod("GET");
				c.connect();

				StringBuilder sb = new StringBuilder();
				InputStream in = c.getInputStream();

				br = new BufferedReader(new InputStreamReader(in, "UTF-8"));

				String line = null;
				while ((line = br.readLine()) != null) {
					// readLine drops line breaks, which has no effect on parsing JSON.
					sb.append(line);
				}

				String value = sb.toString();
				tweets = new JSONObject(value);

				// The file is written only after the JSON parses, so bad content never replaces a
				// good cache.
				FileOutputStream os = new FileOutputStream(new File(ShellUtils.getFilesDir(getContext()), "twitter.json"));
				os.write(value.getBytes("UTF-8"));
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
				// On any failure, tweets fall back to the last saved download, or to null if no
				// copy can be read.
				tweets = loadTweetsFromCachedFile();
			} finally {
				try {
					if (br != null) br.close();
				} catch (IOException e) {
				}
				if (c != null) c.disconnect();
			}

			JSONArray rows = new JSONArray();
			// An empty array is used when there are no tweets or no "rows" key, so the adapter is
			// always created and the list shows as empty.
			if (tweets != null && tweets.optJSONArray("rows") != null) {
				rows = tweets.optJSONArray("rows");
			}

			return new TwitterAdapter(getContext(), rows, imageLoader);
        }

		@Override
		public void onPostExecute(ListAdapter adapter) {
			SocialTwitterFeed.this.adapter = adapter;
            if (postsList != null) {
                postsList.setAdapter(SocialTwitterFeed.this.adapter);
            }

            if (swipeView != null) {
                swipeView.setRefreshing(false);
            }
		}

		/**
		 * Returns null when the file is missing or is not valid JSON, instead of throwing.
		 */
		private JSONObject loadTweetsFromCachedFile() {
			try {
				File f = new File(ShellUtils.getFilesDir(getContext()), "twitter.json");

				BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));

				StringBuilder b = new StringBuilder();
				String oneLine;

				while ((oneLine = stream.readLine()) != null) {
					b.append(oneLine).append('\n');
				}

				stream.close();

				return new JSONObject(b.toString());
			} catch (Exception exc) {
				exc.printStackTrace();
				return null;
			}
		}
	}

    @Override
    protected View initView(Context ctx) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(R.layout.social_feed, null);

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshView);
        swipeView.setOnRefreshListener(this);

        postsList = (ListView) view.findViewById(R.id.postsList);
        // On the first creation the adapter can still be null; the update task sets it again when
        // it finishes.
        postsList.setAdapter(adapter);
        postsList.setOnItemClickListener(this);

        return view;
    }

    @Override
	protected List<View> populateMenuItems() {
		List<View> menuItems = new ArrayList<View>();
		if (SyncEngine.isFeatureEnabled(getContext(), "androidPostTweet", true)) {
			ImageView tweet = new ImageView(getContext());
			tweet.setClickable(true);
			tweet.setImageDrawable(Utils.getActionBarDrawable(getContext(), R.drawable.comment));
			tweet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences myPrefs = ShellUtils.getSharedPreferences(getContext(), "FM_Profile", Context.MODE_PRIVATE);

					// A non-empty stored access token means sign-in is done: the token and its
					// secret are loaded into the shared consumer before opening the post screen.
					if (myPrefs.getString(TwitterAuthFragment.ACCESS_TOKEN, "").length() > 0) {
						consumer.setTokenWithSecret(myPrefs.getString(TwitterAuthFragment.ACCESS_TOKEN, ""),
								myPrefs.getString(SECRET, ""));
						Fragment f = new TwitterPostFragment();
						if (mParentController != null) {
							mParentController.launchFragment(f);
						}
					} else {
						Fragment f = new TwitterAuthFragment();
						if (mParentController != null) {
							mParentController.launchFragment(f);
						}
					}
				}
			});

			menuItems.add(tweet);
		}

		return menuItems;
	}

	@Override
    public void onRefresh() {
		update();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Each list item is a JSON row whose tweet fields sit under "value"; optString returns ""
		// when a field is missing.
		JSONObject data = ((JSONObject) adapterView.getItemAtPosition(position)).optJSONObject("value");
		String username = data.optString("from_user");
		String tweetId = data.optString("tweet_id");

        Fragment f = new TwitterDetailFragment();
        Bundle extras = new Bundle();
        extras.putString("title", SyncEngine.localizeString(getContext(), "Twitter") + " - " + username);
        extras.putString("url", "http://twitter.com/" + username + "/status/" + tweetId);
        f.setArguments(extras);

        if (mParentController != null) {
			mParentController.launchFragment(f);
		}
	}
}
