package com.talnora.android.followme;

public class ScreenRenderer extends ScreenRendererActivity {
}
