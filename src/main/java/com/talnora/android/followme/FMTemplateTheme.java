package com.talnora.android.followme;

public class FMTemplateTheme {
	public static com.talnora.android.followme.Template.Template getTemplate(android.content.Context a0, String a1) { return null; }
	public static com.talnora.android.followme.Template.Template getTemplate(android.content.Context a0, String a1, String a2, Object a3) { return null; }
	public static com.talnora.android.followme.Template.Template getTemplate(android.content.Context a0, String a1, String a2, Object a3, boolean a4) { return null; }
}
