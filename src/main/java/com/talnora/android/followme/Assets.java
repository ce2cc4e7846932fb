package com.talnora.android.followme;

import android.app.Activity;

/**
 * The user's assets (user database userAssets), opened after a badge was linked and synced. Its
 * content is not implemented here.
 */
public class Assets extends Activity {
}
