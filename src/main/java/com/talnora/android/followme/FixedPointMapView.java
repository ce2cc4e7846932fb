package com.talnora.android.followme;

public class FixedPointMapView extends org.osmdroid.views.MapView {
	public FixedPointMapView(android.content.Context ctx, android.util.AttributeSet attrs) { super(ctx, attrs); }
}
