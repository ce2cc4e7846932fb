package com.talnora.android.followme;

public class ContactAbstractor {
	public static com.talnora.android.followme.ContactAbstractor getInstance() { return null; }
	public android.content.Intent getPickContactIntent() { return null; }
	public com.talnora.android.followme.ContactInfo loadContact(android.content.ContentResolver a0, android.net.Uri a1) { return null; }
}
