package com.talnora.android.followme;

public class LinkedinLogin extends android.app.Activity {
}
