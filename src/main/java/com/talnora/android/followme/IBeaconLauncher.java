package com.talnora.android.followme;

public class IBeaconLauncher extends android.app.Activity {
}
