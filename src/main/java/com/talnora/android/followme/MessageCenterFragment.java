package com.talnora.android.followme;

public class MessageCenterFragment extends TimedFragment {
	public static com.talnora.android.followme.MessageCenterFragment getInstance(com.mapsaurus.paneslayout.PanesActivity a0) { return null; }
	public void loadProfileData() { }
}
