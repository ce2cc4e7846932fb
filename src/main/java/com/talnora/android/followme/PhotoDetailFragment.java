/*
 * Builds a full-screen photo view in code: a black vertical layout, with the image filling the
 * free space and the caption below it. The photo comes from a static list chosen by the
 * "social_screen" argument and indexed by "position". That list must still hold the photo when the
 * view is created.
 */
package com.talnora.android.followme;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

/**
 * Shows one gallery photo full size with its caption. Argument "position" indexes
 * PhotosGridViewFragment.photos, or SocialPictures.photos when argument "social_screen" is true.
 */
public class PhotoDetailFragment extends TimedFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// "social_screen" defaults to false, so the gallery grid's list is used unless the flag is
		// set.
		ArrayList<GalleryPhoto> photos = getArguments().getBoolean("social_screen", false) ? SocialPictures.photos : PhotosGridViewFragment.photos;
		GalleryPhoto photo = photos.get(getArguments().getInt("position"));

		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);

		ImageView image = new ImageView(inflater.getContext());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Height 0 with weight 1 gives the image all the height the caption leaves.
		layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		TextView caption = new TextView(inflater.getContext());
		caption.setTextColor(Color.WHITE);
		caption.setPadding(10, 10, 10, 10);
		caption.setText(photo.caption);
		layout.addView(caption);

		ImageLoader imageLoader = ImageLoader.getInstance();
		// Configures the shared loader with its default settings before the image is requested.
		// The display options are the same ones the grid fragment provides.
		imageLoader.init(ImageLoaderConfiguration.createDefault(inflater.getContext()));
		imageLoader.displayImage(photo.fullImage, image, PhotosGridViewFragment.getGalleryDisplayImageOptions());
		return layout;
	}
}
