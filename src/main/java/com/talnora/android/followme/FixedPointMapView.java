package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.views.MapView;

/**
 * The osmdroid map of layout local_place, centred by the place screens on the place's pin.
 */
public class FixedPointMapView extends MapView {

	public FixedPointMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
