package com.talnora.android.followme;

public class Library extends android.app.Activity {
}
