package com.talnora.android.followme;

public class MessageDetail extends android.app.Activity {
}
