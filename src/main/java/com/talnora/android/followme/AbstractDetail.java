package com.talnora.android.followme;

public class AbstractDetail extends android.app.Activity {
}
