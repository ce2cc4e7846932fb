package com.talnora.android.followme;

public class MySchedule extends android.app.Activity {
}
