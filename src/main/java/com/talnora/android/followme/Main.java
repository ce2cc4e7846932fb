package com.talnora.android.followme;

public class Main extends ScreenRendererActivity {
}
