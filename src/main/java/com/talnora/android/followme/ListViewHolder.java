package com.talnora.android.followme;

public class ListViewHolder {
	public android.widget.ImageView arrow;
	public android.widget.TextView listCaption;
	public android.widget.ImageView listImage;
	public android.widget.ImageView listImage2;
	public android.widget.TextView listTitle;
}
