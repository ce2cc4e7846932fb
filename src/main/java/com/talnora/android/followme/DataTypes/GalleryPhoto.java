package com.talnora.android.followme.DataTypes;

/**
 * One entry of the show server's pictures JSON ("images" array).
 */
public class GalleryPhoto {
	public String fullImage;
	public String rawId;
	public String id;
	public String originalUrl;
	public String thumbnail;
	public String service;
	public String caption;
	public int height;
	public int width;
}
