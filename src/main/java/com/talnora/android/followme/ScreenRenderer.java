package com.talnora.android.followme;

/** The name FMUriLauncher opens named screens under. */
public class ScreenRenderer extends ScreenRendererActivity {
}
