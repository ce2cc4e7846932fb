package com.talnora.android.followme;

public class PhotoGalleryActivity extends com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity {
	public static void handlePhotosAction(android.content.Context a0, java.util.HashMap<String,String> a1) { }
}
