package com.talnora.android.followme;

public class Alerts extends android.app.Activity {
}
