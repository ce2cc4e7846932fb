package com.talnora.android.followme;

public class ContactInfo {
	public String getCompany() { return null; }
	public String getDisplayName() { return null; }
	public String getEmailAddress() { return null; }
	public String getPhoneNumber() { return null; }
	public String getTitle() { return null; }
}
