package com.talnora.android.followme.DataTypes;

public class GalleryPhoto {
	public String caption;
	public String fullImage;
	public int height;
	public String id;
	public String originalUrl;
	public String rawId;
	public String service;
	public String thumbnail;
	public int width;
}
