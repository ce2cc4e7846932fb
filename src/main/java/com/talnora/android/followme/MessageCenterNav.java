package com.talnora.android.followme;

public class MessageCenterNav {
	public MessageCenterNav(android.support.v4.app.Fragment a0, android.view.View a1, String a2, boolean a3) { }
	public void openInMenu(android.support.v4.app.Fragment a0) { }
}
