package com.talnora.android.followme.FlexibleActionBar;

public class FlexibleActionBarActivity extends com.mapsaurus.paneslayout.PanesActivity {
}
