package com.talnora.android.followme;

/** The dashboard: a ScreenRendererActivity without a "name" extra. */
public class Main extends ScreenRendererActivity {
}
