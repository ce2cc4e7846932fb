/*
 * Declares an Android activity that adds no members to Activity.
 */
package com.talnora.android.followme;

import android.app.Activity;

public class MeetingResponseDetail extends Activity {
}
