/*
 * Shows a grid of event photos fetched as JSON from the sync server, and lets the user add photos
 * from the device gallery or camera. A fetch runs in GetPhotosTask only once connectivity is
 * confirmed, stores the parsed list in the static photos field, and then rebuilds the grid through
 * refreshGallery, which wraps that list in a PhotoGalleryAdapter. The static photos list and
 * numPhotosToLoad outlive any one fragment instance, so onResume can redraw from the cached list
 * instead of fetching again. Uploading is a chain of activity results: pick or capture an image,
 * caption it in a dialog, then hand it to UploadPicture and report the outcome.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import com.talnora.android.followme.ila2015.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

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

public class PhotosGridViewFragment extends TimedFragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{

	public static final String TAG = "photosGridViewFragment";
	
	/**
	 * Replaced with a new adapter on every refreshGallery call; onScroll grows its count in place.
	 */
	PhotoGalleryAdapter adapter;
	ProgressDialog progressDialog;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	public static final int GALLERY_UPLOAD_PHOTO = 0;
	public static final int GALLERY_TAKE_PHOTO = 1;
	public static final int GALLERY_CHOOSE_PHOTO = 2;
	public static final int INITIAL_PHOTOS_TO_LOAD = 50;
	public static final int PHOTOS_INCREMENT_COUNT = 50;
	/**
	 * Number of grid cells to show; it is static, so it keeps its value across fragment instances.
	 * It starts at 0, which refreshGallery treats as unset and turns into INITIAL_PHOTOS_TO_LOAD.
	 */
	private static int numPhotosToLoad = 0;
	private static final String CAMERA_MENU_ITEM = "Camera";
	public static final String PHOTOS_REFRESH = "photoGalleryRefresh";
	private static final int PHOTO_PREVIEW_SIZE = 300;
	
	private static DisplayImageOptions galleryDisplayImageOptions;
	
	private static final String STATS_SCREEN_IDENTIFIER = "Photo Gallery";
    
	/**
	 * Last fetched list, shared by every instance; null means no fetch has completed yet, which
	 * onResume and the progress dialog's cancel handler both check.
	 */
	public static ArrayList<GalleryPhoto> photos;
	    
    GetPhotosTask getPhotosTask;
    
    /**
     * File Uri handed to the camera, kept so onActivityResult can find the captured image.
     */
    Uri mUri = null;
	
    SwipeRefreshLayout swipeView;
    GridView gridview;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	disableCustomBackground();
    	return super.onCreateView(inflater, container, savedInstanceState, R.layout.photos_grid_layout);
    }
    
    @Override
    public void onStart(){
        super.onStart();        
    }
    
	/**
	 * The tag is set here so the base fragment can identify this screen.
	 */
	public PhotosGridViewFragment() {
		fragmentTag = PhotosGridViewFragment.TAG;
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
        setActionBarTitle(SyncEngine.localizeString(activity, "Photo Gallery"));    
        
    	// The image loader must be set up before initGridview, because the pause-on-scroll
    	// listener is built around it.
    	setTimedAction("Photos");
    	
	    imageLoader = ImageLoader.getInstance();
	    imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
	    
        initGridview();
    	
        ImageView emptyGallery = (ImageView)parentView.findViewById(R.id.emptyGallery);
        emptyGallery.setImageDrawable(getResources().getDrawable(R.drawable.nophotos));
        
        // Both actions are registered, but mMessageReceiver only reacts to PHOTOS_REFRESH, so a
        // dashboardRefresh broadcast is received and then ignored.
        IntentFilter filter = new IntentFilter("dashboardRefresh");
        filter.addAction(PHOTOS_REFRESH);
    	LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, filter);
    	
    	refreshPhotosAndGallery();
    }
    
    /**
     * Fetches the list, then redraws once the task's listener fires; onPostExecute has already
     * rebuilt the grid by then, so the callback rebuilds it a second time.
     */
    private void refreshPhotosAndGallery(){
    	refreshPhotos(new GetPhotosListener() {

			@Override
			public void onGetPhotosComplete() {
				refreshGallery();
			}
    	});    	
    }
    
    public void initGridview(){
    	// views for the swipe refresh layout and the gridview
        swipeView = (SwipeRefreshLayout)parentView.findViewById(R.id.swipeRefreshView);
        swipeView.setOnRefreshListener(this);
        
        gridview = (GridView)parentView.findViewById(R.id.pull_to_refresh_gridview);
        // Passing false and true pauses image loading during a fling but not during a slow touch
        // scroll. A grid keeps one scroll listener, so this fragment's onScroll is passed on
        // through it.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, true, this);
        gridview.setOnScrollListener(listener);

        gridview.setOnItemClickListener(this);
    }
    
    @Override
    public void onResume() {
      super.onResume();
      // A cached list from an earlier instance or visit is reused as is; only when nothing has
      // been fetched does it go back to the network.
      if(photos != null){
    	  refreshGallery();
      }else{
    	  refreshPhotosAndGallery();
      }
    }
    
    /**
     * Widens the visible window by one fixed step, for example from 50 to 100 cells, and rebuilds
     * the adapter so the grid picks up the new count.
     */
    public void loadMorePhotos(){
    	numPhotosToLoad += PhotosGridViewFragment.PHOTOS_INCREMENT_COUNT;
    	refreshGallery();
    }
    
    /**
     * Replaces the shared static list, not a field of this instance, before redrawing.
     */
    public void refreshGallery(ArrayList<GalleryPhoto> photos){
    	PhotosGridViewFragment.photos = photos;
    	refreshGallery();
    }
    
    public void refreshGallery(){
		// Build the DisplayImageOptions used to configure the gallery
		// images.
		if (options == null) {
			options = getGalleryDisplayImageOptions();
		}

		// Applies the default window of 50 on the first draw, and keeps any larger window already
		// reached by scrolling.
		if(numPhotosToLoad == 0){ numPhotosToLoad = INITIAL_PHOTOS_TO_LOAD; }
		
		// Stops the swipe spinner no matter how this redraw was triggered.
		swipeView.setRefreshing(false);
		
		adapter = new PhotoGalleryAdapter(photos);
	    gridview.setAdapter(adapter);
	    gridview.setOnItemClickListener(this);

	    updateVisibility();
        // Dismissing does not run the cancel listener set in showProgressDialog, which is for Back.
        dismissProgressDialog();
	}
	
	
	public void refreshPhotos(final GetPhotosListener listener){
		ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			
			@Override
			public void onConnectionEstablished() {
				// A new task starts only when none exists or the last one has finished. While a
				// fetch is running, further calls are dropped, and the listener passed with them
				// never fires.
				if(getPhotosTask == null || getPhotosTask.getStatus() == AsyncTask.Status.FINISHED || (getPhotosTask.getStatus() == AsyncTask.Status.PENDING)){
					getPhotosTask = new GetPhotosTask(listener);
					getPhotosTask.execute();
				}
			}
		});
	}
	
	@Override
	public void onRefresh() {
			showProgressDialog();
			refreshPhotosAndGallery();
	}
	
    public void cancelRefresh(){
    	// Any exception, such as swipeView still being null before initGridview has run, is caught
    	// and printed so that cancelling never crashes.
    	try{
    		swipeView.setRefreshing(false);
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		itemClicked(position);
	}
	
    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
    	ImageView upload = new ImageView(activity);
    	upload.setClickable(true);
    	upload.setImageDrawable(activity.getResources().getDrawable(android.R.drawable.ic_menu_camera));
    	upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cameraIconPressed();
			}
		});

    	menuItems.add(upload);
    }
    
    private void updateVisibility(){
    	// With at least one photo the grid is shown on black. With a null or empty list it is
    	// hidden, and the placeholder image is shown on white.
    	if(photos != null && photos.size() > 0){
    		parentView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.VISIBLE);
    		parentView.findViewById(R.id.parent_rl).setBackgroundColor(getResources().getColor(android.R.color.black));
    		parentView.findViewById(R.id.emptyGallery).setVisibility(View.GONE);
    	}else{
    		parentView.findViewById(R.id.pull_to_refresh_gridview).setVisibility(View.GONE);
    		parentView.findViewById(R.id.parent_rl).setBackgroundColor(getResources().getColor(android.R.color.white));
    		parentView.findViewById(R.id.emptyGallery).setVisibility(View.VISIBLE);
    	}
    }
    
    private void showProgressDialog(){
    	progressDialog = new ProgressDialog(activity);
    	progressDialog.setMessage(SyncEngine.localizeString(activity, "Loading"));
    	progressDialog.setIndeterminate(true);
    	// Back can cancel the dialog. If nothing has loaded yet there is nothing to show, so the
    	// cancel handler leaves the screen instead of showing an empty grid.
    	progressDialog.setCancelable(true);
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if(photos == null){
					popLastFragment();
				}else{
					// dismissProgressDialog checks isShowing, and the dialog is already cancelled
					// here, so this call does not re-enter the listener.
					dismissProgressDialog();
					cancelRefresh();
				}
			}
		});
	    progressDialog.show();
    }
    
    public void dismissProgressDialog(){
        if(progressDialog != null && progressDialog.isShowing()){
        	progressDialog.dismiss();
        }
    }
    
    /**
     * The detail screen opens only after the connectivity check succeeds; without a connection
     * this method opens nothing.
     */
    public void itemClicked(final int position){
    	ConnectivityCheck.isConnected(activity, new ConnectivityCheck.ConnectivityDeterminedListener() {
			
			@Override
			public void onConnectionEstablished() {
				loadDetailPager(position);
			}
		});
    }
    
    private void loadDetailPager(int position){
		PhotoDetailFragment photoDetailFragment = new PhotoDetailFragment();
    	
		Bundle args = new Bundle();
		// Only the index is passed; the detail fragment receives no photo data through its
		// arguments.
		args.putInt("position", position);
	  		  		  	
		photoDetailFragment.setArguments(args);
		
		dismissProgressDialog();
		addFragment(photoDetailFragment);
    }
    
    
	 /**
	  * Adapter that shows only the first count entries of the list it was given, so the grid can
	  * grow gradually instead of binding every photo at once.
	  */
	 public class PhotoGalleryAdapter extends BaseAdapter {

	    	ArrayList<GalleryPhoto> photos;
	    	/**
	    	 * This default is always overwritten in the constructor with the current static
	    	 * window.
	    	 */
	    	int count = PhotosGridViewFragment.INITIAL_PHOTOS_TO_LOAD;
	    	
	    	public PhotoGalleryAdapter(ArrayList<GalleryPhoto> photos){
	    		this.photos = photos;
	    		this.photos = photos;
	    		count = PhotosGridViewFragment.numPhotosToLoad;
	    	}

	    	@Override
	    	public int getCount() {
	    		if (photos == null) {
	    			return 0;
	    		}
	    		// Caps the window at the real list size. For example, with count 50 and 30 photos
	    		// the grid shows 30, and with count 50 and 120 photos it shows 50.
	    		return Math.min(count, photos.size());
	    	}

	    	@Override
	    	public Object getItem(int position) {
	    		return photos.get(position);
	    	}

	    	@Override
	    	public long getItemId(int position) {
	    		// Every item reports id 0; click handling works only from the position.
	    		return 0;
	    	}

	    	@Override
	    	public View getView(final int position, View convertView, ViewGroup parent) {
	   
	     		LayoutInflater mInflater = LayoutInflater.from(activity);
	     		// A new cell is inflated on every call, and the passed-in convertView is never
	     		// reused.
	     		convertView = mInflater.inflate(R.layout.gallery_grid_item, null);
	    		final ImageView imageView = (ImageView) convertView.findViewById(R.id.gallery_grid_image);
	            final RelativeLayout loadingPanel = (RelativeLayout)convertView.findViewById(R.id.loadingPanel);
	            
	            // The cell size comes from a dimension in the pull-to-refresh library's resources,
	            // giving every thumbnail the same square.
	            int galleryItemSize = activity.getResources().getDimensionPixelSize(com.handmark.pulltorefresh.library.R.dimen.gallery_image_size);
	            imageView.setLayoutParams(new RelativeLayout.LayoutParams(galleryItemSize ,  galleryItemSize));
	    		
	            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	            imageView.setPadding(3, 3, 3, 3);
	            
	            
	    		GalleryPhoto photo = photos.get(position);
	    		String thumbUrl = photo.thumbnail;
	            
	    		// Only the thumbnail URL is loaded here, with the shared options whose placeholder
	    		// shows while loading.
	    		imageLoader.displayImage(thumbUrl, imageView, options,
			                new ImageLoadingListener() {
				                @Override
				                public void onLoadingStarted(String s, View view) {
				                	// The loading panel takes the image's place while loading, and
				                	// every end state (done, failed or cancelled) swaps them back.
				                	imageView.setVisibility(View.GONE);
				                	loadingPanel.setVisibility(View.VISIBLE);
				                }
				
				                @Override
				                public void onLoadingFailed(String s, View view, FailReason failReason) {
				                	imageView.setVisibility(View.VISIBLE);
				                	loadingPanel.setVisibility(View.GONE);
				                }
				
				                @Override
				                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
				                	imageView.setVisibility(View.VISIBLE);
				                	loadingPanel.setVisibility(View.GONE);
				                }
				
				                @Override
				                public void onLoadingCancelled(String s, View view) {
				                	imageView.setVisibility(View.VISIBLE);
				                	loadingPanel.setVisibility(View.GONE);
				                }
			                }
	    		);
	    			
	    		// Taps on the image itself go to the same handler as grid item clicks, because the
	    		// image view consumes the touch.
	    		imageView.setOnClickListener(new View.OnClickListener(){
			        public void onClick(View v) {
		    			itemClicked(position);
		    		}
			    }); 	
	    		
	    		return convertView;
	    	}
	    }
	 
	 /**
	  * Built once and shared by every instance. It shows the same placeholder while loading and
	  * for a missing URL, caches in memory and on disc, and decodes with RGB_565, which uses two
	  * bytes per pixel instead of four.
	  */
	 public static DisplayImageOptions getGalleryDisplayImageOptions(){
		 if(galleryDisplayImageOptions == null){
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
	 * Fetches the picture list in the background and hands the parsed result to onPostExecute on
	 * the UI thread.
	 */
	private class GetPhotosTask extends AsyncTask<Void, Void, Boolean>
	{
		JSONArray images;
        GetPhotosListener listener;
		/**
		 * Stays null when the request or the JSON parse fails, since only organizePhotos creates
		 * it.
		 */
		ArrayList<GalleryPhoto> allPhotos;

		public GetPhotosTask(GetPhotosListener listener){
			this.listener = listener;
		}

		@Override
		protected Boolean doInBackground(Void... vars)
		{
			// The endpoint is the server URL, then the event abbreviation, then /pictures/json.
			String jsonURL = SyncEngine.getServerUrl(activity) + "/"
					  + SyncEngine.abbreviation(activity) + "/pictures/json";

			HttpURLConnection httpUrlConnection = null;
			InputStreamReader inputStream = null;
			try
			{
				URL url = new URL(jsonURL);
			    httpUrlConnection = (HttpURLConnection) url.openConnection();
			    httpUrlConnection.setConnectTimeout(10000); // 10s
			    httpUrlConnection.setReadTimeout(60000); // 60s
			    httpUrlConnection.setRequestMethod("GET");
			    httpUrlConnection.connect();

			    StringBuilder jsonBuffer = new StringBuilder();;

			    inputStream = new InputStreamReader(httpUrlConnection.getInputStream(), "UTF-8");

			    // The body is read as UTF-8 text, so characters that take more than one byte stay whole.
			    char[] buffer = new char[1024];
			    for (int n; (n = inputStream.read(buffer)) > 0; ) {
			        for (int i = 0; i < n; i++) {
			            jsonBuffer.append(buffer[i]);
			        }
			    }
			    
			    try
			    {
				    JSONObject jsonObject = new JSONObject(jsonBuffer.toString());
				    
				    // The response must be an object with an images array. A missing key throws
				    // JSONException, and the method returns false with allPhotos still null.
				    images = jsonObject.getJSONArray("images");
				    
				    organizePhotos();

				    return true;
			    }
			    catch (JSONException e)
			    {
			    	e.printStackTrace();
			    }				
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (inputStream != null) inputStream.close();
				}
				catch (IOException e)
				{
				}
				if (httpUrlConnection != null) httpUrlConnection.disconnect();
			}

			return false;
		}
		
		/**
		 * Each entry is parsed inside its own try block, so a bad entry is skipped and the rest
		 * are kept.
		 */
		private void organizePhotos(){
			allPhotos = new ArrayList<GalleryPhoto>();
			
			for(int i = 0; i < images.length(); i++){
				try {
					JSONObject pictureJSON = images.getJSONObject(i);
					GalleryPhoto galleryPhoto = new GalleryPhoto();
					
					// The full image URL is read first because it is the key for the flag lookup,
					// before any other field is read.
					galleryPhoto.fullImage = pictureJSON.getString("full_image");
					
					/* don't include this picture if it has been flagged */
					if(!UserDatabase.isPhotoFlagged(activity, galleryPhoto.fullImage)){
						galleryPhoto.rawId = pictureJSON.getString("raw_id");
						galleryPhoto.id = pictureJSON.getString("id");
						galleryPhoto.originalUrl = pictureJSON.getString("original_url");
						galleryPhoto.thumbnail = pictureJSON.getString("thumbnail");
						galleryPhoto.service = pictureJSON.getString("service");
						// getString and getInt throw when a field is absent, which discards the
						// whole entry. For example, an entry without a caption is skipped.
						galleryPhoto.caption = pictureJSON.getString("caption");
						galleryPhoto.height = pictureJSON.getInt("height");
						galleryPhoto.width = pictureJSON.getInt("width");
						allPhotos.add(galleryPhoto);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onPostExecute(Boolean retVal)
		{
			// Results are applied only while this fragment is active; otherwise they are discarded
			// and the shared list keeps its old value.
			if(isActiveFragment()){			
				// A failure keeps the list already fetched; with none, the adapter reports zero
				// items and the placeholder shows.
				if(retVal){
					photos = allPhotos;
				}
				refreshGallery(photos);

				if(listener != null){
					listener.onGetPhotosComplete();
				}
			}
		}
	}

	private interface GetPhotosListener {
		void onGetPhotosComplete();
	}
	
	public void cameraIconPressed(){
		final CharSequence[] items = {SyncEngine.localizeString(activity, "Choose Picture..."), SyncEngine.localizeString(activity, "Take Picture...")};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	    
		builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	            // The indexes follow the items array, where 0 is choose and 1 is take.
	            if(item == 0){
	            	choosePictureToUpload();
	            }else if(item ==1){
	            	takePictureToUpload();
	            }
	        }
	    });
	    
		builder.show();
	}
	
	private void choosePictureToUpload(){
		UserDatabase.logAction(activity, "Choosing Photo", STATS_SCREEN_IDENTIFIER);

		// Picks from the user's (external) image collection and returns through onActivityResult
		// with GALLERY_CHOOSE_PHOTO.
		Intent selectPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(selectPhotoIntent, PhotosGridViewFragment.GALLERY_CHOOSE_PHOTO);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    // Checked in order: a chosen image, a captured image, then the upload result. Any other
	    // combination, such as a cancelled pick, does nothing.
	    if (resultCode == Activity.RESULT_OK && requestCode == PhotosGridViewFragment.GALLERY_CHOOSE_PHOTO) {  
	    	captionPicture(imageReturnedIntent.getData());
	    }else if (resultCode == Activity.RESULT_OK && requestCode == PhotosGridViewFragment.GALLERY_TAKE_PHOTO && mUri != null) {
    		// Tells content observers that the captured file changed before it is read for the
    		// preview.
    		activity.getContentResolver().notifyChange(mUri, null);
    		captionPicture(mUri);
	    }else if (requestCode == PhotosGridViewFragment.GALLERY_UPLOAD_PHOTO) {
	    	if(resultCode == Activity.RESULT_OK){
	    		Crouton.makeText(activity, SyncEngine.localizeString(activity, "Your picture has been uploaded."), Style.CONFIRM).show();
	    		UserDatabase.logAction(activity, "Photo Upload Successful", STATS_SCREEN_IDENTIFIER);
	    	}else if(resultCode == Activity.RESULT_CANCELED){
	    		Crouton.makeText(activity, SyncEngine.localizeString(activity, "There was an error uploading this picture. Please try again later."), Style.ALERT).show();
	    		UserDatabase.logAction(activity, "Photo Upload Failed", STATS_SCREEN_IDENTIFIER);
	    	}
	    }
	}
	
	/**
	 * Shows a 300-pixel preview with a caption box. If the thumbnail or rotation fails, the
	 * preview is left empty and the dialog still appears.
	 */
	private void captionPicture(final Uri imageUri){
		Bitmap photo = null;
		
		try
		{
			Bitmap bm = Utils.getThumbnail(activity, imageUri, PHOTO_PREVIEW_SIZE);
			
			photo = Utils.autoRotateBitmap(activity, bm, imageUri);
	    }
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.caption_photo, null);
		
		ImageView preview = (ImageView)view.findViewById(R.id.photoPreviewIv);
		preview.setImageBitmap(photo);
		
		final EditText caption =  (EditText)view.findViewById(R.id.photoCaptionEt);
		caption.setHint(SyncEngine.localizeString(activity, "Caption"));
		

		// There is only an Upload button; dismissing the dialog drops the image without uploading.
		AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle(SyncEngine.localizeString(activity, "Caption Picture"))
        .setView(view)
        .setPositiveButton(SyncEngine.localizeString(activity, "Upload"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
				String captionText = caption.getText().toString();
				uploadPhoto(imageUri, captionText);
            }
        })
        .create();

		
		dialog.show();
	}
	
	private void takePictureToUpload(){
		UserDatabase.logAction(activity, "Taking Photo", STATS_SCREEN_IDENTIFIER);

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera always writes to the same temp.jpg in external storage, overwriting the
		// previous capture.
		File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		startActivityForResult(takePictureIntent, PhotosGridViewFragment.GALLERY_TAKE_PHOTO);
		
		// Set after the camera intent has been launched, but before this fragment can receive the
		// result, which onActivityResult needs.
		mUri = Uri.fromFile(f);
	}
	
	private void uploadPhoto(Uri imageUri, String caption){
		Intent i = new Intent(activity, UploadPicture.class);
		i.putExtra(Intent.EXTRA_STREAM, imageUri);
		// The caption extra is added only when the user typed something, so an empty caption sends
		// no key.
		if(caption != null && caption.length() > 0){
			i.putExtra("caption", caption);
		}
		// UploadPicture reports through the GALLERY_UPLOAD_PHOTO result instead, which
		// onActivityResult turns into a notice.
		i.putExtra("silent", true);
		
		UserDatabase.logAction(activity, "Uploading Photo", STATS_SCREEN_IDENTIFIER);
		startActivityForResult(i, PhotosGridViewFragment.GALLERY_UPLOAD_PHOTO);
	}
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if(intent.getAction().equals(PHOTOS_REFRESH)){
        		refreshPhotosAndGallery();
        	}
        }
    };
    
    /**
     * Lets other code ask any live gallery to refetch, by sending the local broadcast that
     * mMessageReceiver listens for.
     */
    public static void reloadPhotos(Context ctx){
    	Intent intent = new Intent(PHOTOS_REFRESH);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    
    @Override
    public void onDestroy() {
		// Pairs with the registration in onActivityCreated, so the receiver cannot call into a
		// destroyed fragment.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
    	super.onDestroy();
    }
    

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(adapter != null && photos != null){
            // True once the last visible cell reaches the current item count. For example, with
            // the first visible cell at 38, 12 visible and 50 items, 50 >= 50 holds. It also holds
            // when all items fit on screen.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
                if(loadMore) {
                	// Grows by one screenful, capped at the list size. With 50 shown, 12 visible
                	// and 200 photos, the count becomes 62; with 55 photos it becomes 55.
                	adapter.count = Math.min(adapter.count + visibleItemCount, photos.size());
                	// Saved to the static window so the next rebuilt adapter starts at the same
                	// size.
                	numPhotosToLoad = adapter.count;
                    adapter.notifyDataSetChanged();
                }
        }
	}    
}
