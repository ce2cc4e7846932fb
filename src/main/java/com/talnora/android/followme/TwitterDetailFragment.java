package com.talnora.android.followme;

public class TwitterDetailFragment extends TimedFragment {
}
