/*
 * An activity that adds nothing to Activity's own behaviour.
 */
package com.talnora.android.followme;

import android.app.Activity;

public class Library extends Activity {
}
