package com.talnora.android.followme;

public class SocialActivity extends com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity {
}
