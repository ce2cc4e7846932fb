package com.talnora.android.followme;

public class ScreenRendererActivity extends com.talnora.android.followme.FlexibleActionBar.FlexibleActionBarActivity {
}
