package com.talnora.android.followme;

public class PrivacyPolicy extends android.app.Activity {
}
