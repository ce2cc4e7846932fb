package com.talnora.android.followme;

public class SeparatedListAdapter extends android.widget.BaseAdapter {
	public SeparatedListAdapter(android.content.Context a0) { }
	public void addSection(String a0, android.widget.Adapter a1) { }
	public int getCount() { return 0; }
	public Object getItem(int p) { return null; }
	public long getItemId(int p) { return p; }
	public android.view.View getView(int p, android.view.View v, android.view.ViewGroup g) { return null; }
}
