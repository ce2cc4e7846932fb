package com.talnora.android.followme;

import android.widget.ImageView;
import android.widget.TextView;

/** The views of a list row (ListUtils.getListLayout), kept in the row's tag. */
public class ListViewHolder {
	public TextView listTitle;
	public TextView listCaption;
	public ImageView listImage;
	public ImageView listImage2;
	public ImageView arrow;
}
