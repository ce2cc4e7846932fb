package com.talnora.android.followme;

public class FormattedListArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
	public FormattedListArrayAdapter(android.content.Context a0, int a1, java.util.List<T> a2) { super(a0, a1, a2); }
}
