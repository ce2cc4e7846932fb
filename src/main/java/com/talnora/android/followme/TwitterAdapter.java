package com.talnora.android.followme;

public class TwitterAdapter extends android.widget.BaseAdapter {
	public TwitterAdapter(android.content.Context a0, org.json.JSONArray a1, com.nostra13.universalimageloader.core.ImageLoader a2) { }
	public int getCount() { return 0; }
	public Object getItem(int p) { return null; }
	public long getItemId(int p) { return p; }
	public android.view.View getView(int p, android.view.View v, android.view.ViewGroup g) { return null; }
}
