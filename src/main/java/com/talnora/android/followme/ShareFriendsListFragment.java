/*
 * Shows the user's friends from the local user database as a checkable list, headed by one row
 * that opens the system share chooser, and passes the checked friends' server ids to
 * SendMessageFragment to compose a message. The item being shared and its id come from fragment
 * arguments, which handleShareAction builds from a parameter map before adding the fragment to a
 * panes activity. InitializeShareTask loads localized strings, theme colours and the share text,
 * then installs the adapter. Each tap on a friend toggles that friend's server id in selectedMap,
 * and UpdateFriendsListTask re-reads the friends and rebinds the list so the check marks redraw.
 * The share text is built lazily by getShareUrl and cached in shareUrl, so every later caller gets
 * the same string.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity;
import com.talnora.android.followme.ila2015.R;
import com.mapsaurus.paneslayout.FragmentLauncher;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment registers itself as the list's item click listener once the list adapter is
 * installed in InitializeShareTask.onPostExecute.
 */
public class ShareFriendsListFragment extends TimedSearchableListFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "ShareFriendsListFragment";
    
    /**
     * Both statics are shared by all instances and set lazily in InitializeShareTask.onPreExecute
     * the first time they are null; later instances reuse them.
     */
    private static DisplayImageOptions options;
    private static ImageLoader imageLoader;
    
    /**
     * These strings and themeVariables are filled in InitializeShareTask.doInBackground and stay
     * null until that task has run.
     */
    String emptyString;
    String language;
    /**
     * Text sent through the system chooser by moreSharingOptions; it holds the same value that
     * getShareUrl caches.
     */
    String shareString;
    String shareUsing;
    /**
     * May be null; every reader checks for null and for the key before parsing a colour.
     */
    Map<String,ThemeVariable> themeVariables;
    
    /**
     * Keys are friend serverIds. Only true is ever stored, because toggleSelected removes a key on
     * deselect, so an empty map means no friend is checked.
     */
    Map<String,Boolean> selectedMap;
    /**
     * Created in populateActionBarMenuItems; updateNoFriendsMessage shows it only while at least
     * one friend is listed.
     */
    TextView next;
    
    /**
     * Cache for getShareUrl; null until the first call builds it.
     */
    private String shareUrl;
    
    public ShareFriendsListFragment() {
        this.fragmentTag = TAG;
    }

    /**
     * One row of the friends table. getFriends fills rowid, status, the two image URLs, the names
     * and serverId; company, title and phone stay null.
     */
    private class Friend {
        public long rowid;
        public String profileThumbUrl; 
        public String firstName; 
        public String lastName;
        public String profileImageUrl;
        public String status;
        public String company;
        public String title;
        public String phone;
        public String serverId;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The search bar is hidden because filterList does nothing here; the list always shows
        // every friend.
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.generic_list_with_search);
        
        view.findViewById(R.id.search_bar).setVisibility(View.GONE);
        
        return view;
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        init();
    }
    
    private void init() {
        // Loading runs on an AsyncTask, and the list has no adapter until its onPostExecute runs.
        new InitializeShareTask().execute();
    }
    
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first row is the "More Sharing Options" entry
        if (position == 0) {
            moreSharingOptions();
        }
        else {
            // The position counts the header row; the adapter's getItem subtracts one to reach the
            // friend.
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            
            Friend selectedFriend = (Friend) lv.getAdapter().getItem(position);
            toggleSelected(selectedFriend);
            // The whole adapter is rebuilt from the database rather than redrawn, so each toggle
            // costs a fresh query.
            updateFriendsList();
        }
    }
    
    private void updateFriendsList() {
        new UpdateFriendsListTask().execute();
    }

    /**
     * Left empty because the search bar is hidden.
     */
    @Override
    public void filterList() {       
    }
    
    private void initMap() {
        this.selectedMap = new HashMap<String, Boolean>();
    }
    
    private List<Friend> getFriends() {
        // Column order here must match the cursor indexes 0 to 6 read below. Rows come sorted by
        // last name, which fixes the list order.
        Cursor friendsCursor = UserDatabase.getDatabase(activity).rawQuery("SELECT rowid, status, profileThumbUrl,firstName, lastName, profileImageUrl, serverId FROM friends ORDER BY lastName", null);
        List<Friend> friendsList = new ArrayList<Friend>();
        
        while (friendsCursor.moveToNext()) {
            Friend friend = new Friend();
            
            friend.rowid = friendsCursor.getLong(0);
            friend.status = friendsCursor.getString(1);
            friend.profileThumbUrl = friendsCursor.getString(2);
            friend.firstName = friendsCursor.getString(3);
            friend.lastName = friendsCursor.getString(4);
            friend.profileImageUrl = friendsCursor.getString(5);
            friend.serverId = friendsCursor.getString(6);
            
            friendsList.add(friend);
        }
        friendsCursor.close();
        
        return friendsList;
    }
    
    /**
     * Position 0 is the header row and friend i sits at position i + 1. With three friends
     * getCount returns 4, and position 2 maps to friendList.get(1).
     */
    private class ShareFriendsAdapter extends BaseAdapter {
        private List<Friend> friendList;

        public ShareFriendsAdapter(List<Friend> friendsList) {
            this.friendList = friendsList;
        }

        public int getCount() {
            return this.friendList.size() + 1;
        }

        public Object getItem(int position) {      
            return this.friendList.get(position - 1);
        }

        public long getItemId(int position) {
            // The header row reports id -1; friend rows report their database rowid.
            return (position == 0) ? -1 : this.friendList.get(position - 1).rowid;
        }

        public View getView(int position, View view, ViewGroup parent) {
            ListViewHolder holder;

            // View holder pattern: a new row keeps its looked-up views in its tag, so recycled
            // rows skip findViewById.
            if (view == null) {
                holder = new ListViewHolder();

                view = ListUtils.getListLayout(activity);
                holder.listTitle = (TextView) view.findViewById(R.id.list_complex_title);
                holder.listCaption = (TextView) view.findViewById(R.id.list_complex_caption);

                holder.listImage = (ImageView) view.findViewById(R.id.button);
                holder.listImage2 = (ImageView) view.findViewById(R.id.arrow);

                view.setTag(holder);
            }
            else {
                holder = (ListViewHolder) view.getTag();
            }

            if (position > 0) {
                Friend friend = this.friendList.get(position - 1);
                
                // INVISIBLE rather than GONE keeps the check mark's space, so names stay aligned
                // whether checked or not.
                if (isFriendSelected(friend)) {
                    holder.listImage2.setImageDrawable(getResources().getDrawable(R.drawable.checked));
                    holder.listImage2.setVisibility(View.VISIBLE);
                }
                else {
                    holder.listImage2.setVisibility(View.INVISIBLE);
                }
                holder.listTitle.setText(friend.firstName + " " + friend.lastName);
                // A recycled header row gets back the friend row's text and background.
                holder.listTitle.setTypeface(Typeface.DEFAULT);
                holder.listTitle.setGravity(Gravity.NO_GRAVITY);
                holder.listTitle.setTextColor(Color.BLACK);
                holder.listTitle.setTextSize(ListUtils.TITLE_TEXT_SP);
                view.setBackgroundColor(Color.TRANSPARENT);
    
                // A thumbnail URL is used only if it is non-null, non-empty and not the literal
                // text "null"; otherwise the default profile photo loads into the same image view.
                if (friend.profileThumbUrl != null && friend.profileThumbUrl.length() > 0 && !friend.profileThumbUrl.equals("null")) {
                    imageLoader.displayImage(friend.profileThumbUrl, holder.listImage, options);
                    holder.listImage.setVisibility(View.VISIBLE);
                    holder.listImage.invalidate();
                    holder.listImage.setTag(friend.profileThumbUrl);
                }
                else {
                    imageLoader.displayImage(TimedSearchableListFragment.defaultProfilePhoto, holder.listImage, options);
                    holder.listImage.setVisibility(View.VISIBLE);
                    holder.listImage.invalidate();
                }
                
                // Resets the height to wrap content, undoing the fixed 50dp height a recycled
                // header row had set.
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            }
            else {
                // The header is styled as a button: bold, centred white text on the theme's button
                // colour or light grey, with caption and both images hidden.
                TextView title = (TextView) view.findViewById(R.id.list_complex_title);
                TextView caption = (TextView) view.findViewById(R.id.list_complex_caption);
                
                title.setText(SyncEngine.localizeString(activity, "More Sharing Options"));
                title.setSingleLine(false);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setMaxLines(Integer.MAX_VALUE);
                title.setEllipsize(null);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.WHITE);
                
                if (themeVariables != null && themeVariables.containsKey("btn-bg-color")) {
                    view.setBackgroundColor(Color.parseColor(themeVariables.get("btn-bg-color").value));
                }
                else {
                    view.setBackgroundColor(Color.LTGRAY);
                }
                
                // Passed as a plain number, which TextView.setTextSize reads as scaled pixels.
                title.setTextSize(16);

                caption.setVisibility(View.GONE);

                holder.listImage2.setVisibility(View.GONE);
                holder.listImage.setVisibility(View.GONE);
                
                // Changes the height of the layout params the row already has instead of making
                // new ones, so its width setting is kept.
                AbsListView.LayoutParams params = (android.widget.AbsListView.LayoutParams) view.getLayoutParams();
                params.height = Utils.dpToPx(activity, 50);
                
                view.setLayoutParams(params);
            }
            
            return view;
        }
    }
    
	@Override
	protected void populateActionBarMenuItems(List<View> menuItems) {
		// A plain TextView serves as the action bar's Next item; it refuses to go on until at
		// least one friend is checked.
		next = new TextView(activity);
		next.setText(SyncEngine.localizeString(activity, "Next"));
        next.setTextColor(Color.WHITE);
        
        next.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Because selectedMap keeps only checked ids, this check also means
                // Share.doInBackground always finds at least one id.
                if (selectedMap.isEmpty()) {
                    new AlertDialog.Builder(activity)
                        .setTitle(SyncEngine.localizeString(activity, "No friends selected"))
                        .setMessage(SyncEngine.localizeString(activity, "shareNoFriendsSelected", "You must select at least one friend"))
                        .setNegativeButton(SyncEngine.localizeString(activity, "OK"), null)
                        .create()
                        .show();
                }
                else {
                	share();
                }
            }
            
        });
        
        menuItems.add(next);
	}
	
    /**
     * Runs once, from onActivityCreated; later refreshes use UpdateFriendsListTask.
     */
    private class InitializeShareTask extends AsyncTask<Void, Void, ListAdapter> {       
        public void onPreExecute() {
            // onPreExecute runs on the UI thread, so view lookups and the one-time ImageLoader
            // setup happen here before loading starts.
            TextView empty = (TextView) findViewById(android.R.id.empty);
            empty.setText(SyncEngine.localizeString(activity, "No friends to share with"));
            
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();
                imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
            }
    
            if (options == null) {
                options = ListUtils.getListDisplayImageOptions();
            }
        }

        @Override
        protected ListAdapter doInBackground(Void... params) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Select Friends"));
            
            // The "%@" placeholder in the localized message is replaced with the show name from
            // SyncEngine.
            emptyString = SyncEngine.localizeString(activity, "shareNoFriends", "You don't currently have any friends at %@ to share with. If you would like to share via other services, select 'More Sharing Options'.").replace("%@", SyncEngine.getShowName(activity));
            shareUsing = SyncEngine.localizeString(activity, "Share using") + ":";
            // Null if no language was saved; getShareUrl passes it to the translation lookups, so
            // this line must run before getShareUrl.
            language = ShellUtils.getSharedPreferences(activity, "Prefs", Context.MODE_PRIVATE).getString("language", null);
            themeVariables = SyncEngine.getThemeVariables(activity);
            
            // The map must exist before the adapter draws rows, since isFriendSelected reads it
            // and the Next button checks it.
            initMap();
            
            // Builds and caches the share text here, so moreSharingOptions and Share reuse it
            // instead of querying again.
            shareString = getShareUrl();

            return new ShareFriendsAdapter(getFriends());
        }
        
        public void onPostExecute(ListAdapter adapter) {
            // onPostExecute runs on the UI thread, where the adapter and click listener can be set
            // on the list.
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(ShareFriendsListFragment.this);

            // Styling sets the empty message's text and colours; the next call only switches its
            // visibility and the Next button's.
            styleNoFriendsMessage();
            
            updateNoFriendsMessage();
            
            helpManager.trigger("ch_tmpl_sharing trigger");
        }
    }
    
    /**
     * Builds a new adapter from a fresh query but leaves selectedMap alone, so checked friends
     * stay checked across refreshes.
     */
    private class UpdateFriendsListTask extends AsyncTask<Void, Void, ListAdapter> {

        @Override
        protected ListAdapter doInBackground(Void... params) {
            return new ShareFriendsAdapter(getFriends());
        }
        
        public void onPostExecute(ListAdapter adapter) {
            ListView lv = (ListView) parentView.findViewById(android.R.id.list);
            lv.setAdapter(adapter);
            
            updateNoFriendsMessage();
        }
        
    }
    
    /**
     * A friend whose serverId is absent from the map counts as unchecked. Friends that share a
     * serverId are checked and unchecked together.
     */
    private boolean isFriendSelected(Friend friend) {
        return this.selectedMap.containsKey(friend.serverId) ? this.selectedMap.get(friend.serverId) : false;
    }
    
    private void toggleSelected(Friend friend) {
        if (isFriendSelected(friend)) {
            this.selectedMap.remove(friend.serverId);
        }
        else {
            this.selectedMap.put(friend.serverId, true);
        }
    }
    
    private void moreSharingOptions() {
        // A plain-text ACTION_SEND intent wrapped in a chooser titled with shareUsing lets the
        // user pick any app that accepts text.
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, this.shareString);
        
        // Logged with the id of the shared item, not with a friend.
        UserDatabase.logAction(activity, "Sharing Externally", getSharedItemId());
        
        startActivity(Intent.createChooser(share, this.shareUsing));
    }
    
    private void share() {
        new Share().execute();
    }
    
    /**
     * Collects the checked server ids off the UI thread, builds the arguments for
     * SendMessageFragment, and adds that fragment while showing a cancelable progress dialog.
     */
    private class Share extends AsyncTask<Void, Void, Bundle> {

        private ArrayList<String> selectedServerIds;
        ProgressDialog pd;
        
        public void onPreExecute() {
            // If the fragment is no longer attached, the task cancels itself without showing a
            // dialog.
            if (isAdded()) {
                selectedServerIds = new ArrayList<String>();
                
                pd = ProgressDialog.show(activity, SyncEngine.localizeString(activity, "Share"), SyncEngine.localizeString(activity, "Please wait..."), false);
                pd.setCancelable(true);
                // Cancelling dismisses the dialog and cancels the task. AsyncTask then calls
                // onCancelled instead of onPostExecute, so no message fragment is added.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        cancel(true);
                    }
                });
                
            }
            else {
                this.cancel(true);
            }
            
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            Bundle args = new Bundle();
            
            // Every stored value is true, so each key in the map is collected.
            for(Map.Entry<String, Boolean> entry : selectedMap.entrySet()) {
                String key = entry.getKey();
                Boolean value = entry.getValue();
                
                if (value) {
                    selectedServerIds.add(key);
                }
            }
            
            // One checked friend goes under "id" as a string, and several go under "ids" as a
            // list. With two friends checked, "ids" holds both server ids.
            if (selectedServerIds.size() > 1) {
                args.putSerializable("ids", selectedServerIds);
            }
            else {
                args.putString("id", selectedServerIds.get(0));
            }
            
            // Reuses the cached share text as the message body.
            args.putString("message", getShareUrl());
            args.putBoolean("inSidebar", false);

            // Carries through the back-stack index that handleShareAction recorded, if it did.
            if (getArguments().containsKey("initialFragmentIndex")) {
                args.putInt("initialFragmentIndex", getArguments().getInt("initialFragmentIndex"));
            }
            
            return args;
        }
        
        public void onPostExecute(Bundle args) {
            // The dialog may be missing if onPreExecute found the fragment detached, hence the
            // null check.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            
            if (isAdded() && !isCancelled()) {
                // The action is logged with the number of friends checked.
                UserDatabase.logAction(activity, "Composing Share Message For Friends", Integer.toString(selectedServerIds.size()));
                
                SendMessageFragment sendMessageFragment = new SendMessageFragment();
                sendMessageFragment.setArguments(args);
                
                addFragment(sendMessageFragment);
            }
        }
    }
    
    /**
     * Checks exhibitor, then product, then session, and the first key found sets both type and id;
     * "session" becomes type "event". For a map holding only session 42, the arguments get type
     * "event" and id "42". A null or empty map does nothing.
     */
    public static void handleShareAction(Activity activity, HashMap<String, String> parameters, Fragment currentFragment) {
        if (parameters != null && !parameters.isEmpty()) {
            Bundle args = new Bundle();
            
            if (parameters.containsKey("exhibitor")) {
                args.putString("type", "exhibitor");
                args.putString("id", parameters.get("exhibitor"));
            }
            else if (parameters.containsKey("product")) {
                args.putString("type", "product");
                args.putString("id", parameters.get("product"));
            }
            else if (parameters.containsKey("session")) {
                args.putString("type", "event");
                args.putString("id", parameters.get("session"));
            }   
            
            // The current back-stack count is stored so that the fragments added later can know
            // where this share flow began.
            if (activity instanceof FlexibleActionBarActivity) {
                int index = ((FlexibleActionBarActivity)activity).getSupportFragmentManager().getBackStackEntryCount();
               
                args.putInt("initialFragmentIndex", index);
            }
            
            ShareFriendsListFragment shareFriendsListFragment = new ShareFriendsListFragment();
            shareFriendsListFragment.setArguments(args);
            
            // The fragment is added only when the activity is a FragmentLauncher, and it is then
            // cast to PanesActivity.
            if (activity != null && activity instanceof FragmentLauncher) {
                ((PanesActivity) activity).addFragment(currentFragment, shareFriendsListFragment);
            }
        }
    }
    
    /**
     * The adapter count includes the header row, so subtracting one gives the friend count. With
     * no friends the message shows and Next hides.
     */
    private void updateNoFriendsMessage() {
        ListView lv = (ListView) parentView.findViewById(android.R.id.list);
        TextView empty = (TextView) findViewById(R.id.noFriendsTv);
                
        if (lv.getAdapter().getCount() - 1 > 0) {
            empty.setVisibility(View.GONE);
            next.setVisibility(View.VISIBLE);
        }
        else {
            empty.setVisibility(View.VISIBLE);
            next.setVisibility(View.GONE);
        }
    }
    
    private void styleNoFriendsMessage() {
        // Must run after InitializeShareTask.doInBackground, because it reads emptyString and
        // themeVariables that the task sets.
        TextView empty = (TextView) findViewById(R.id.noFriendsTv);
        empty.setText(emptyString);
        empty.setTextColor(Color.WHITE);
        
        if (themeVariables != null && themeVariables.containsKey("secondary-theme-color")) {
            empty.setBackgroundColor(Color.parseColor(themeVariables.get("secondary-theme-color").value));
        }
    }
    
    /**
     * Returns the "id" argument, or null when handleShareAction found no known key.
     */
    private String getSharedItemId() {
        Bundle args = getArguments();
        return args.getString("id");
    }
    
    /**
     * The first call builds the share text as the shared item's translated name, a space, then a
     * link. For a product with id 7, the text ends with the link path product?product=7. That
     * first call also sets the timed action and id, and later calls only return the cached string.
     */
    private String getShareUrl() {
        if (shareUrl == null) {
        	Bundle args = getArguments();
            // A missing "type" argument reads as empty; any type other than product, exhibitor or
            // event gets only the link with no name prefix.
            String type = args.getString("type", "");
            String id = getSharedItemId();
            String shareString = "";
            
            // Each known type reads the name from its own table in FMDatabase, and a missing row
            // leaves only the link.
            if (type.equals("product")) {
                Cursor product = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM products WHERE serverId = ?", new String[] {id });
                if (product.moveToFirst()) {
                    shareString = shareString.concat(Utils.getProductTranslation(activity, "name", product.getString(0), language, id) + " ");
                }
                product.close();
                
                setTimedAction("Sharing Product");            
            }
            else if (type.equals("exhibitor")) {
                Cursor exhibitor = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] {id });
                if (exhibitor.moveToFirst()) {
                    shareString = shareString.concat(Utils.getExhibitorTranslation(activity, "name", exhibitor.getString(0), language, id) + " ");
                }
                exhibitor.close();   
                
                setTimedAction("Sharing Exhibitor");
            }
            else if (type.equals("event")) {
                // Need to grab the event session ID rather than schedule id
                Cursor schedule = FMDatabase.getDatabase(activity).rawQuery("SELECT sessionID FROM schedules WHERE serverId = ?", new String[] {id});
                // The schedule row's sessionID is matched to sessions.rowId, and the translation
                // is keyed by that session id rather than by the schedule id.
                if (schedule.moveToFirst()) {
                    Cursor session = FMDatabase.getDatabase(activity).rawQuery("SELECT title FROM sessions WHERE rowId = ?", new String[] {schedule.getString(0)});
                    if (session.moveToFirst()) {
                        shareString = shareString.concat(Utils.getSessionTranslation(activity, "title", session.getString(0), language, schedule.getString(0)) + " ");
                    }
                    session.close();
                }
                schedule.close();
                
                setTimedAction("Sharing Event");
            }
            
            // The timed id is set for every type, even when none of the three branches matched.
            setTimedId(id);

            // The link holds the show abbreviation, the type as a path segment, and the type again
            // as the query key with the id as its value.
            Uri shareUri = Uri.parse("http://links.example/" + SyncEngine.abbreviation(activity) + "/" + type + "?" + type + "=" + id);
            shareString = shareString.concat(shareUri.toString());
            
            // Caching here means later changes to the arguments or the language have no effect on
            // the text.
            this.shareUrl = shareString;
        }

        return this.shareUrl;
    }

}
