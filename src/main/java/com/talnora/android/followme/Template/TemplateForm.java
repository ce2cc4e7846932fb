package com.talnora.android.followme.Template;

public class TemplateForm {
	public TemplateForm(android.app.Activity a0, com.talnora.android.followme.Template.Template a1) { }
	public void createButton(String a0, String a1) { }
	public void createMultiSelect(org.json.JSONArray a0, String a1, String a2, String a3, String[] a4, boolean a5) { }
	public void createMultiline(String a0, String a1, String a2, String a3, boolean a4) { }
	public void createSeparator(String a0) { }
	public void createSingleSelect(org.json.JSONArray a0, String a1, String a2, String a3, String a4, boolean a5) { }
	public void createSingleline(String a0, String a1, String a2, boolean a3) { }
	public void createSingleline(String a0, String a1, String a2, String a3, String a4, boolean a5) { }
	public void createSubmitButton(String a0) { }
	public void createToggle(String a0, String a1, String a2, boolean a3, boolean a4) { }
	public void executeJavascript(String a0) { }
	public void executeUiJavascript(android.app.Activity a0, String a1) { }
	public static org.json.JSONObject getQueryParams(String a0) throws org.json.JSONException { return null; }
	public void setJavascriptInterface(Object a0) { }
	public void setMultiselectByName(String a0, String[] a1) { }
	public void setSingleselectByName(String a0, String a1) { }
	public void setTemplateLoaded(android.app.Activity a0) { }
	public void setTextFieldByName(String a0, String a1) { }
	public void setToggleByName(String a0, boolean a1) { }
	public void setWebview(android.webkit.WebView a0) { }
}
