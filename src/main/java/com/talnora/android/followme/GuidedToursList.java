package com.talnora.android.followme;

public class GuidedToursList extends android.app.Activity {
}
