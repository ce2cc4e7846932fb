package com.talnora.android.followme;

public class Twitter extends android.app.Activity {
}
