package com.talnora.android.followme;

public class PressCenterList extends android.app.Activity {
}
