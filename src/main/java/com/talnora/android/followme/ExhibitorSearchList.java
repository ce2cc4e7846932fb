/*
 * An empty activity that adds nothing to the base Activity.
 */
package com.talnora.android.followme;

import android.app.Activity;

public class ExhibitorSearchList extends Activity {
}
