package com.talnora.android.followme;

public class BeaconDebugScreen extends android.app.Activity {
}
