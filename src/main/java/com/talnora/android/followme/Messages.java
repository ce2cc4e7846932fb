package com.talnora.android.followme;

public class Messages extends android.app.Activity {
}
