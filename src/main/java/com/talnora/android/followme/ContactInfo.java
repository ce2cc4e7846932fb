package com.talnora.android.followme;

/**
 * A contact read by ContactAbstractor; every value may be null.
 */
public class ContactInfo {
	String displayName;
	String emailAddress;
	String phoneNumber;
	String company;
	String title;

	public String getDisplayName() {
		return displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getCompany() {
		return company;
	}

	public String getTitle() {
		return title;
	}
}
