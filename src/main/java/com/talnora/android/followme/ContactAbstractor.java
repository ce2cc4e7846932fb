/*
 * Turns a contact chosen in the system picker into a ContactInfo. getPickContactIntent supplies
 * the pick intent, and the Uri that comes back goes to loadContact. loadContact first reads the
 * contact's id and name. It then uses that id to run separate queries for e-mail, phone and
 * organization, taking the first row of each. The class keeps no state and is reached through one
 * shared instance.
 */
package com.talnora.android.followme;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Picks a contact from the device's contacts and reads it through ContactsContract.
 */
public class ContactAbstractor {
	private static final ContactAbstractor instance = new ContactAbstractor();

	private ContactAbstractor() {
	}

	public static ContactAbstractor getInstance() {
		return instance;
	}

	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	/**
	 * Reads the picked contact's display name, first e-mail address, first phone number and
	 * organization (company, title). Values the contact lacks stay null.
	 */
	public ContactInfo loadContact(ContentResolver resolver, Uri contactUri) {
		ContactInfo info = new ContactInfo();
		String id = null;
		Cursor c = resolver.query(contactUri, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getString(0);
				info.displayName = c.getString(1);
			}
			c.close();
		}
		// Without an id the remaining queries have no key, so they are skipped and the info is
		// returned as read so far.
		if (id == null) { return info; }

		String[] args = new String[] { id };
		info.emailAddress = readFirst(resolver, Email.CONTENT_URI, new String[] { Email.ADDRESS }, Email.CONTACT_ID + " = ?", args)[0];
		info.phoneNumber = readFirst(resolver, Phone.CONTENT_URI, new String[] { Phone.NUMBER }, Phone.CONTACT_ID + " = ?", args)[0];
		// Organization rows sit in the generic Data table, so the mime type must match as well as
		// the contact id. Company and title are taken from the same first row.
		String[] organization = readFirst(resolver, ContactsContract.Data.CONTENT_URI, new String[] { Organization.COMPANY, Organization.TITLE },
				ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[] { id, Organization.CONTENT_ITEM_TYPE });
		info.company = organization[0];
		info.title = organization[1];
		return info;
	}

	private static String[] readFirst(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] args) {
		// The array is sized to the projection, and its entries stay null when there is no cursor
		// or no row. Callers can therefore index it without checking its length.
		String[] values = new String[projection.length];
		Cursor c = resolver.query(uri, projection, selection, args, null);
		if (c != null) {
			if (c.moveToFirst()) {
				for (int i = 0; i < projection.length; i++) {
					values[i] = c.getString(c.getColumnIndex(projection[i]));
				}
			}
			c.close();
		}
		return values;
	}
}
