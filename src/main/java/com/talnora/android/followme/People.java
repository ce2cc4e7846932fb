package com.talnora.android.followme;

public class People extends android.app.Activity {
	public static android.content.Intent handlePeopleAction(android.content.Context a0) { return null; }
}
