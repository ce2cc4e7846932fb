package com.talnora.android.followme;

public class PhotoDetailFragment extends TimedFragment {
}
