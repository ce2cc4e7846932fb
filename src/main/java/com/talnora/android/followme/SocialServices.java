package com.talnora.android.followme;

public class SocialServices {
	public static class SocialItem {
	}
}
