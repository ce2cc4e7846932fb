package com.talnora.android.followme;

public class MeetingResponseDetail extends android.app.Activity {
}
