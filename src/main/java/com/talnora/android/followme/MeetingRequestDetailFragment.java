package com.talnora.android.followme;

public class MeetingRequestDetailFragment extends TimedFragment {
}
