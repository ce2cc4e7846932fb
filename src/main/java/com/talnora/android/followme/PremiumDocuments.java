package com.talnora.android.followme;

public class PremiumDocuments extends android.app.Activity {
}
