package com.talnora.android.followme;

/**
 * Social services model. Only SocialItem is used, as the element type of SocialTwitterFeed.items.
 */
public class SocialServices {
	/** An item of a social feed. */
	public static class SocialItem {
	}
}
