package com.talnora.android.followme;

public class UploadPicture extends android.app.Activity {
	public static void showPictureTooLargeToast(android.content.Context a0) { }
}
