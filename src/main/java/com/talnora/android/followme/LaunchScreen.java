package com.talnora.android.followme;

public class LaunchScreen extends android.app.Activity {
}
