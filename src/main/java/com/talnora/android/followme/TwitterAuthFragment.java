package com.talnora.android.followme;

public class TwitterAuthFragment extends TimedFragment {
	public static String ACCESS_TOKEN;
	public static oauth.signpost.commonshttp.CommonsHttpOAuthConsumer getConsumer(android.content.Context a0) { return null; }
}
