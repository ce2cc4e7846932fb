package com.talnora.android.followme;

public class TwitterPostFragment extends TimedFragment {
}
