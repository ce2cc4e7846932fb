/*
 * An empty activity with no behaviour of its own beyond Activity.
 */
package com.talnora.android.followme;

import android.app.Activity;

public class EditEvent extends Activity {
}
