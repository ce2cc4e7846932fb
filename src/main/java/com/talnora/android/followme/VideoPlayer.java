/*
 * Plays the video at the intent's data Uri in a VideoView that fills the window, with a
 * MediaController for the controls, and starts it as soon as the activity is created.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView video = new VideoView(this);
		setContentView(video);
		video.setMediaController(new MediaController(this));
		video.setVideoURI(getIntent().getData());
		video.start();
	}
}
