package com.talnora.android.followme;

public class FMSearchableActivity extends android.app.Activity {
}
