/*
 * Shows a grid of photos fetched as JSON from the server URL that SyncEngine returns, and lets the
 * user post new pictures. A background task downloads and parses the list into the static photos
 * field. refreshGallery then builds a new adapter, which shows only the first numPhotosToLoad
 * items and grows as the grid is scrolled to its end. Requests to refresh the list, caption a
 * chosen picture or caption a taken picture arrive as local broadcasts, which the static helpers
 * send and a receiver registered in the constructor handles; unregisterReceiver must later remove
 * it. A picked or captured image goes through a caption dialog and is then handed to the upload
 * activity.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.ila2015.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialPictures
        extends Page
        implements	SwipeRefreshLayout.OnRefreshListener,
                   AdapterView.OnItemClickListener,
                   AbsListView.OnScrollListener {

    /**
     * Also the floor that refreshGallery applies when numPhotosToLoad is still 0, so a new adapter
     * never starts with an empty window.
     */
    public static final int INITIAL_PHOTOS_TO_LOAD = 50;
    /**
     * Size passed to Utils.getThumbnail when building the preview shown in the caption dialog.
     */
    private static final int PHOTO_PREVIEW_SIZE = 300;

    private static final String STATS_SCREEN_IDENTIFIER = "Social Screen";

    /**
     * Action strings for the three local broadcasts. The static helpers send them, and
     * mMessageReceiver switches on them.
     */
    public static final String UPDATE_SOCIAL_PICTURES = "updateSocialPictures";
    public static final String CHOOSE_SOCIAL_PICTURE = "chooseSocialPicture";
    public static final String TAKE_SOCIAL_PICTURE = "takeSocialPicture";

    private final static String CAMERA_MENU_ITEM = "Camera";


    protected SwipeRefreshLayout swipeView;
    GridView gridview;
    protected ImageLoader imageLoader;
    protected PhotoGalleryAdapter adapter;

    /**
     * Static, so it is shared by every instance and replaced as a whole after each successful
     * fetch. It stays null until a fetch succeeds, because the task's list is only built after the
     * JSON parses.
     */
    public static ArrayList<GalleryPhoto> photos;
    protected GetPhotosTask getPhotosTask;

    protected DisplayImageOptions options;

    protected AlertDialog captionPictureDialog;

    protected String title;
    /**
     * Static, so the number of cells revealed by scrolling carries over to every adapter built
     * later, including those built by other instances.
     */
    protected static int numPhotosToLoad = 0;

    /**
     * File URI of the last camera capture started here. The receiver's handlers fall back to it
     * when a broadcast carries no image.
     */
    protected Uri mUri;

    /**
     * These labels are localized and overwritten by each constructor call. showPostDialog both
     * builds its items and matches taps against them.
     */
    private static String PICTURE_CHOOSE;
    private static String PICTURE_TAKE;
    private static String INSTAGRAM_POST;

    /**
     * Built lazily and shared by all instances through getGalleryDisplayImageOptions.
     */
    protected static DisplayImageOptions galleryDisplayImageOptions;

    /**
     * Any component with a Context can trigger a refresh this way; the receiver answers by calling
     * update().
     */
    public static void updatePictures(Context ctx) {
        final Intent intent = new Intent(UPDATE_SOCIAL_PICTURES);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * The Uri travels as a string extra because the receiver parses it back. With a null uri the
     * extra is left out, and the receiver then passes null on.
     */
    public static void onTakePicture(Context ctx, Uri uri) {
        final Intent intent = new Intent(TAKE_SOCIAL_PICTURE);
        if (uri != null) {
            intent.putExtra("image", uri.toString());
        }
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    public static void onChoosePicture(Context ctx, Uri uri) {
        final Intent intent = new Intent(CHOOSE_SOCIAL_PICTURE);
        if (uri != null) {
            intent.putExtra("image", uri.toString());
        }
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * One receiver serves all three actions. Each branch turns the optional "image" extra back
     * into a Uri, or null when it is absent.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UPDATE_SOCIAL_PICTURES)) {
                update();
            } else if (intent.getAction().equals(CHOOSE_SOCIAL_PICTURE)) {
                Uri uri = null;
                if (intent.hasExtra("image")) {
                    uri = Uri.parse(intent.getStringExtra("image"));
                }
                onChoosePicture(uri);
            } else if (intent.getAction().equals(TAKE_SOCIAL_PICTURE)) {
                Uri uri = null;
                if (intent.hasExtra("image")) {
                    uri = Uri.parse(intent.getStringExtra("image"));
                }
                onTakePicture(uri);
            }
        }
    };

    /**
     * Registering in the constructor means broadcasts are handled for as long as this object
     * lives, until unregisterReceiver is called.
     */
    public SocialPictures(ParentController parentController, String title) {
        super(parentController);
        this.title = title;

        // The shared ImageLoader is initialised with the default configuration before any adapter
        // asks it to display thumbnails.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

        PICTURE_CHOOSE = SyncEngine.localizeString(getContext(), "Choose Picture...");
        PICTURE_TAKE = SyncEngine.localizeString(getContext(), "Take Picture...");
        INSTAGRAM_POST = SyncEngine.localizeString(getContext(), "Post to Instagram");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter(UPDATE_SOCIAL_PICTURES));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter(CHOOSE_SOCIAL_PICTURE));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter(TAKE_SOCIAL_PICTURE));


    }


    /**
     * Inflates the grid layout and wires pull-to-refresh, scrolling and clicks. The empty-gallery
     * image is set here, but its visibility is decided later by updateVisibility.
     */
    @Override
    protected View initView(Context ctx) {
         View view = LayoutInflater.from(ctx).inflate(R.layout.photos_grid_layout, null);

        swipeView = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshView);
        swipeView.setOnRefreshListener(this);
        gridview = (GridView) view.findViewById(R.id.pull_to_refresh_gridview);

        //define pause and resume on scroll to prevent image loader from loading while scrolling.
        boolean pauseOnScroll = false;
        // Loading is paused only during flings, not during slow scrolls.
        boolean pauseOnFling = true;
        // A grid keeps one scroll listener, so this page's own onScroll is passed on through it.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader,
                pauseOnScroll, pauseOnFling, this);
        gridview.setOnScrollListener(listener);

        gridview.setOnItemClickListener(this);

        ImageView emptyGallery = (ImageView) view.findViewById(R.id.emptyGallery);
        emptyGallery.setImageDrawable(ctx.getResources().getDrawable(R.drawable.nophotos));
        return view;
    }

    /**
     * The detail page opens only once the connectivity check reports a connection. Grid clicks and
     * clicks on a cell's image both end up here.
     */
    public void itemClicked(final int position) {
        ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                loadDetailPager(position);
            }
        });
    }

    /**
     * Adds at most one camera icon. It appears when the "socialPostPhoto" feature is on, or when
     * the feature is off but some photos are loaded. Otherwise the list comes back empty.
     */
    @Override
    protected List<View> populateMenuItems() {
        List<View> menuItems = new ArrayList<View>();

        boolean postToPhoto = SyncEngine.isFeatureEnabled(getContext(), "socialPostPhoto", true);

        // With the feature off, the icon leads to the external app instead, so it is only offered
        // once the gallery has content.
        boolean showCameraItem = !postToPhoto && photos != null && photos.size() > 0;

        if (postToPhoto || showCameraItem) {
            ImageView upload = new ImageView(getContext());
            upload.setClickable(true);
            upload.setImageDrawable(Utils.getActionBarDrawable(getContext(), R.drawable.ic_menu_camera));
            upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPostDialog();
                }
            });
            menuItems.add(upload);
        }

        return menuItems;
    }

    /**
     * A swipe, an update broadcast and any other caller of update all take the same
     * fetch-then-rebuild path.
     */
    @Override
    public void update() {
        refreshPhotosAndGallery();
    }

    @Override
    public void onRefresh() {
        update();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        itemClicked(position);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Forwarded by the PauseOnScrollListener set in initView. It widens the adapter's window
     * whenever the last visible cell reaches the end of what the adapter reports.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapter != null && photos != null) {
            // Example: firstVisibleItem 40 and visibleItemCount 12 against totalItemCount 52 gives
            // 52 >= 52, so the end is visible.
            boolean isVisibleAtEndOfList = (firstVisibleItem + visibleItemCount >= totalItemCount);

            if (isVisibleAtEndOfList) {
                // Continuing the example with 80 photos, count grows from 50 to min(62, 80) = 62.
                // It stops at photos.size(), so further scroll events past the end change nothing.
                adapter.count = Math.min(adapter.count + visibleItemCount, photos.size());
                // Kept in the static field so the next adapter, built on refresh, starts at 62
                // instead of going back to 50.
                numPhotosToLoad = adapter.count;

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called when the page becomes visible; it puts this page's title in the action bar.
     */
    @Override
    public void onShow() {
        if (mParentController != null) {
            mParentController.updateActionBar(title);
        }
    }


    /**
     * With "socialPostPhoto" on, offers a dialog to choose or take a picture. With it off and
     * photos present, it skips the dialog and goes straight to the external app.
     */
    private void showPostDialog() {

        boolean postToPhoto = SyncEngine.isFeatureEnabled(getContext(), "socialPostPhoto", true);

        boolean postToInstagram = !postToPhoto &&
                                  photos != null && photos.size() > 0;

        final ArrayList<String> items = new ArrayList<String>();

        if (postToPhoto) {
                    items.add(SyncEngine.localizeString(getContext(), PICTURE_CHOOSE));
                    items.add(SyncEngine.localizeString(getContext(), PICTURE_TAKE));
        } else if (postToInstagram) {
            instagramPost();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(SyncEngine.localizeString(getContext(), "Post"));
        final String[] itemsArray = items.toArray(new String[items.size()]);
        builder.setItems(itemsArray,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // A tap is matched by comparing the label text. The labels were built with
                        // the same localization call, so the strings are equal.
                        if (itemsArray[which].equals(SyncEngine.localizeString(getContext(),
                                PICTURE_CHOOSE))) {
                            photosPostPic();
                        } else if (itemsArray[which].equals(SyncEngine.localizeString(getContext(),
                                PICTURE_TAKE))) {
                            photosTakePic();
                        }
                    }
                });
        builder.show();

    }

    /**
     * The listener runs after the task's onPostExecute has already rebuilt the gallery once.
     */
    private void refreshPhotosAndGallery() {
        refreshPhotos(new GetPhotosListener() {
            @Override
            public void onGetPhotosComplete() {
                refreshGallery();
            }
        });
    }

    /**
     * Must run on the UI thread because it replaces the grid's adapter. The 0 check has to come
     * before the adapter is built, since the adapter copies numPhotosToLoad as its window size.
     */
    public void refreshGallery() {

        if (options == null) {
            options = getGalleryDisplayImageOptions();
        }

        if (numPhotosToLoad == 0) {
            numPhotosToLoad = INITIAL_PHOTOS_TO_LOAD;
        }


        // Ends the pull-to-refresh spinner whether or not the fetch succeeded.
        swipeView.setRefreshing(false);
        adapter = new PhotoGalleryAdapter(photos);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(this);

        updateVisibility();
    }

    /**
     * Assigns the static list, so every instance sees the new photos.
     */
    public void refreshGallery(ArrayList<GalleryPhoto> photos) {
        this.photos = photos;
        refreshGallery();
    }

    /**
     * Starts a new fetch only after connectivity is confirmed. A call made while a task is still
     * running starts nothing, and its listener is never called.
     */
    public void refreshPhotos(final GetPhotosListener listener) {
        ConnectivityCheck.isConnected(getContext(), new ConnectivityCheck.ConnectivityDeterminedListener() {
            @Override
            public void onConnectionEstablished() {
                if (getPhotosTask == null ||
                        getPhotosTask.getStatus() == AsyncTask.Status.FINISHED ||
                        getPhotosTask.getStatus() == AsyncTask.Status.PENDING) {
                    getPhotosTask = new GetPhotosTask(listener);
                    getPhotosTask.execute();
                }
            }
        });
    }

    /**
     * A non-empty list shows the grid on black. A null or empty list hides the grid and shows the
     * placeholder image on white.
     */
    private void updateVisibility() {
        if (photos != null && photos.size() > 0) {
            mRootView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.VISIBLE);
            mRootView.findViewById(R.id.parent_rl).setBackgroundColor(getContext().getResources()
                    .getColor(android.R.color.black));
            mRootView.findViewById(R.id.emptyGallery).setVisibility(View.GONE);
        } else {
            mRootView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.GONE);
            mRootView.findViewById(R.id.parent_rl).setBackgroundColor(getContext().getResources()
                    .getColor(android.R.color.white));
            mRootView.findViewById(R.id.emptyGallery).setVisibility(View.VISIBLE);
        }
    }

    /**
     * RGB_565 stores two bytes per pixel instead of four, which halves thumbnail memory. The
     * badimage drawable is shown while loading and for an empty URI.
     */
    public static DisplayImageOptions getGalleryDisplayImageOptions() {
        if (galleryDisplayImageOptions == null) {
            galleryDisplayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.badimage)
                    .showImageForEmptyUri(R.drawable.badimage)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }
        return galleryDisplayImageOptions;
    }

    /**
     * The detail fragment gets the tapped index plus a flag marking the social screen as its
     * caller.
     */
    private void loadDetailPager(int position) {

        if (mParentController != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putBoolean("social_screen", true);

            PhotoDetailFragment photoDetailFragment = new PhotoDetailFragment();
            photoDetailFragment.setArguments(bundle);

            mParentController.launchFragment(photoDetailFragment);
        }

    }

    /**
     * Opens a chooser for any image type through ACTION_GET_CONTENT, using request code 1007.
     */
    private void photosPostPic() {
        UserDatabase.logAction(getContext(), "Choosing Photo", STATS_SCREEN_IDENTIFIER);
        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);
        if (mParentController != null) {
            mParentController.launchActivityForResult(Intent.createChooser(pickIntent,
                    SyncEngine.localizeString(getContext(), "Select Picture")), 1007);
        }
    }

    /**
     * The camera is told to write its picture to temp.jpg in the external storage root, which
     * replaces any earlier capture there.
     */
    private void photosTakePic() {
        try {
            UserDatabase.logAction(getContext(), "Taking Photo", STATS_SCREEN_IDENTIFIER);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temp));

            if (mParentController != null) {
                mParentController.launchActivityForResult(takePictureIntent, 1008);
            }

            // Set even when no parent controller is present, so a later TAKE_SOCIAL_PICTURE
            // broadcast without an image still finds this file.
            mUri = Uri.fromFile(temp);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            UploadPicture.showPictureTooLargeToast(getContext());
        }
    }

    /**
     * A missing uri falls back to the last camera file, without checking whether one exists.
     */
    private void onChoosePicture(Uri uri) {
        if (uri == null) {
            uri = mUri;
        }

        captionPicture(uri);
    }

    private void onTakePicture(Uri uri) {
        // Without an image and without a photo taken on this page there is nothing to caption.
        if (uri == null && mUri == null) {
            return;
        }
        if (uri == null) {
            // Tells content observers that the image at this URI has changed before it is
            // captioned.
            getContext().getContentResolver().notifyChange(mUri, null);
            uri = mUri;
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        captionPicture(uri);
    }

    /**
     * A new dialog opens only while no caption dialog is showing; calls made meanwhile do nothing.
     */
    private void captionPicture(final Uri imageUri) {
        // Decoding failures are only logged. The dialog still opens, with an empty preview image.
        if (captionPictureDialog == null || !captionPictureDialog.isShowing()) {
            Bitmap bitmap = null;
            try {
                // The thumbnail is scaled down using PHOTO_PREVIEW_SIZE and then rotated by
                // Utils.autoRotateBitmap, so the preview comes out upright.
                bitmap = Utils.getThumbnail(getContext(), imageUri, PHOTO_PREVIEW_SIZE);
                bitmap = Utils.autoRotateBitmap(getContext(), bitmap, imageUri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.caption_photo, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.photoPreviewIv);

            imageView.setImageBitmap(bitmap);

            final EditText photoCaption = (EditText) view.findViewById(R.id.photoCaptionEt);
            photoCaption.setHint(SyncEngine.localizeString(getContext(), "Caption"));

            captionPictureDialog = new AlertDialog.Builder(getContext())
                    .setTitle(SyncEngine.localizeString(getContext(), "Caption Picture"))
                    .setView(view)
                    .setPositiveButton(SyncEngine.localizeString(getContext(), "Upload"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The field is cleared before dismissing, so the next
                                    // captionPicture call always builds a new dialog.
                                    captionPictureDialog = null;
                                    dialog.dismiss();
                                    String caption = photoCaption.getText().toString();
                                    uploadPhoto(imageUri, caption);
                                }
                            }).create();

            captionPictureDialog.show();
        }
    }


    /**
     * Hands the image to the UploadPicture activity with the "silent" flag, using request code
     * 1009. A caption that is null or empty is left out of the extras entirely.
     */
    private void uploadPhoto(Uri imageUri, String caption) {
        Intent i = new Intent(getContext(), UploadPicture.class);
        i.putExtra(Intent.EXTRA_STREAM, imageUri);

        if (caption != null && caption.length() > 0) {
            i.putExtra("caption", caption);
        }

        i.putExtra("silent", true);

        UserDatabase.logAction(getContext(), "Uploading Photo", STATS_SCREEN_IDENTIFIER);
        if (mParentController != null) {
            mParentController.launchActivityForResult(i, 1009);
        }
    }

    /**
     * If the package named here is installed, its launcher activity is started. If not, Utils
     * opens that package's store page.
     */
    private void instagramPost() {

        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage("com.instagram.android");

        if (intent != null) {
            // We found the activity now start the activity
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            getContext().startActivity(intent);
        } else {
            Utils.openPlayStoreApp(getContext(),"com.instagram.android");
        }
    }

    /**
     * Unregisters the receiver that the constructor registered; the social screen calls it when
     * the view holding this page is destroyed.
     */
    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Fetches and parses the photo list off the UI thread. Its result only reaches shared state in
     * onPostExecute, which runs on the UI thread.
     */
    private class GetPhotosTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Filled by organizePhotos. It is non-null only after a JSON object with an "images" array
         * has been parsed.
         */
        ArrayList<GalleryPhoto> allPhotos;

        JSONArray images;

        GetPhotosListener listener;

        public GetPhotosTask(GetPhotosListener listener) {
            this.listener = listener;
        }

        /**
         * Returns true only when the response parses as a JSON object that has an "images" array.
         * Network errors, a missing key or malformed JSON all return false.
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            String jsonURL =
                    SyncEngine.getServerUrl(getContext())
                            + "/"
                            + SyncEngine.abbreviation(getContext())
                            + "/pictures/json";

            HttpURLConnection conn = null;
            InputStreamReader in = null;
            try {
                URL url = new URL(jsonURL);
                conn = (HttpURLConnection)url.openConnection();
                // Waits at most 10 seconds to connect and 60 seconds between reads.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod("GET");
                conn.connect();

                StringBuilder jsonText = new StringBuilder();
                in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                char[] buffer = new char[1024];
                int len = 1;
                // read returns -1 at end of stream, which ends the loop. Only the first len
                // characters of each 1024-char chunk are appended.
                while( (len = in.read(buffer)) > 0) {
                    for (int i=0; i < len; i++) {
                        jsonText.append(buffer[i]);
                    }
                }

                try {
                    JSONObject obj = new JSONObject(jsonText.toString());
                    images = obj.getJSONArray("images");
                    organizePhotos();
                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) in.close();
                } catch (IOException e) {
                }
                if (conn != null) conn.disconnect();
            }

            return false;
        }

        /**
         * Each entry is parsed on its own, so a bad entry is skipped without losing the rest.
         * Example: three entries, one flagged and one with no "caption", yield a list of one. An
         * empty array yields an empty, non-null list.
         */
        private void organizePhotos() {
            allPhotos = new ArrayList<GalleryPhoto>();
            JSONObject obj;
            for (int i = 0; i < images.length(); i++) {
                try {
                    obj = images.getJSONObject(i);
                    GalleryPhoto photo = new GalleryPhoto();
                    photo.fullImage = obj.getString("full_image");
                    // Flagged photos are dropped by their full_image URL before any other field is
                    // read.
                    if (!UserDatabase.isPhotoFlagged(getContext(), photo.fullImage)) {
                        photo.rawId = obj.getString("raw_id");
                        photo.id = obj.getString("id");
                        photo.originalUrl = obj.getString("original_url");
                        photo.thumbnail = obj.getString("thumbnail");
                        photo.service = obj.getString("service");
                        photo.caption = obj.getString("caption");
                        photo.height = obj.getInt("height");
                        photo.width = obj.getInt("width");
                        allPhotos.add(photo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Runs on the UI thread. A failed fetch keeps the list already fetched; with none, the
            // gallery shows the empty placeholder.
            if (result) {
                photos = allPhotos;
            }
            refreshGallery(photos);
            if (listener != null) {
                listener.onGetPhotosComplete();
            }
        }
    }

    /**
     * Shows at most count photos from the list it was given. The window starts at numPhotosToLoad
     * and is widened by onScroll.
     */
    public class PhotoGalleryAdapter extends BaseAdapter {
        /**
         * The field starts at INITIAL_PHOTOS_TO_LOAD, but the constructor always replaces it with
         * numPhotosToLoad.
         */
        int count = INITIAL_PHOTOS_TO_LOAD;
        ArrayList<GalleryPhoto> photos;

        public PhotoGalleryAdapter(ArrayList <GalleryPhoto> photos){
            this.photos = photos;
            count = numPhotosToLoad;
        }

        public int getCount() {
            // The photo list is null when loading failed
            if (photos == null) {
                return 0;
            }
            return Math.min(count, photos.size());
        }

        public Object getItem(int position) {
            return photos.get(position);
        }

        /**
         * Every item reports the same id, 0.
         */
        public long getItemId(int position) {
            return 0;
        }


        /**
         * Inflates a fresh cell for each position and sizes the image to a square of the library's
         * gallery_image_size dimension, center-cropped.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.gallery_grid_item, null);

            final ImageView imageView = (ImageView) itemView.findViewById(R.id.gallery_grid_image);
            int gridImageSize = getContext().getResources()
                    .getDimensionPixelSize(com.handmark.pulltorefresh.library.R.dimen.gallery_image_size);
            RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams (gridImageSize, gridImageSize);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(3,3,3,3);
            final RelativeLayout loadingPanel = (RelativeLayout) itemView.findViewById(R.id.loadingPanel);

            final GalleryPhoto photo = photos.get(position);
            // The loading panel replaces the image while the thumbnail loads. Success, failure and
            // cancellation all swap them back; on failure the image keeps whatever placeholder the
            // options set.
            imageLoader.displayImage(photo.thumbnail, imageView, options,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            imageView.setVisibility(View.GONE);
                            loadingPanel.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                                    FailReason failReason) {
                            imageView.setVisibility(View.VISIBLE);
                            loadingPanel.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            imageView.setVisibility(View.VISIBLE);
                            loadingPanel.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            imageView.setVisibility(View.VISIBLE);
                            loadingPanel.setVisibility(View.GONE);
                        }
                    });

            // Clicks on the image itself go through the same connectivity-checked path as grid
            // item clicks.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClicked(position);
                }
            });
            return itemView;

        }
    }

    /**
     * Callback for refreshPhotos. It is called in onPostExecute after the gallery has been
     * rebuilt, whether or not the fetch succeeded.
     */
    private interface GetPhotosListener {
        void onGetPhotosComplete();
    }
}
