package com.talnora.android.followme;

public class SendMessageFragment extends TimedFragment {
}
