package com.talnora.android.followme;

public class FormattedListCursorAdapter extends android.widget.SimpleCursorAdapter {
	public FormattedListCursorAdapter(android.content.Context a0, int a1, android.database.Cursor a2, String[] a3, int[] a4) { super(a0, a1, a2, a3, a4); }
}
