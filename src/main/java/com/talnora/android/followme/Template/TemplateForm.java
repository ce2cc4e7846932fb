package com.talnora.android.followme.Template;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds form controls into a Template through the blocks of the form template
 * (main.field.singleline, .multiline, .singleselect.option, .multiselect.option, .toggle,
 * .separator, .button, .submit; each control is appended to main.field in call order), fills
 * the controls of the loaded page by name and runs script in the bound WebView.
 */
public class TemplateForm {
	private static final String FIELD = "main.field";

	private final Activity activity;
	private final Template tpl;
	private WebView webView;
	private boolean templateLoaded = false;
	private final List<String> pendingScripts = new ArrayList<String>();

	public TemplateForm(Activity activity, Template tpl) {
		this.activity = activity;
		this.tpl = tpl;
	}

	public void setWebview(WebView webView) {
		this.webView = webView;
		webView.getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * Exposes the object to the page's script as "Android".
	 */
	public void setJavascriptInterface(Object javascriptInterface) {
		webView.addJavascriptInterface(javascriptInterface, "Android");
	}

	/**
	 * Called once the form's HTML has been handed to the WebView: scripts issued before run now,
	 * later ones at once.
	 */
	public void setTemplateLoaded(Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				templateLoaded = true;
				for (String js : pendingScripts) {
					webView.loadUrl("javascript:" + js);
				}
				pendingScripts.clear();
			}
		});
	}

	/**
	 * Runs the script in the page (on the UI thread).
	 */
	public void executeJavascript(final String js) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (templateLoaded) {
					webView.loadUrl("javascript:" + js);
				} else {
					pendingScripts.add(js);
				}
			}
		});
	}

	/**
	 * Runs the script in the page through the given activity's UI thread.
	 */
	public void executeUiJavascript(Activity activity, final String js) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				executeJavascript(js);
			}
		});
	}

	public void createSingleline(String name, String caption, String value, boolean required) {
		createSingleline(name, "text", caption, value, null, required);
	}

	public void createSingleline(String name, String inputType, String caption, String value, String attr, boolean required) {
		assignField(name, caption, value, attr, required);
		tpl.assign("FIELDTYPE", html(inputType == null || inputType.length() == 0 || "default".equals(inputType) ? "text" : inputType));
		parseField("singleline");
	}

	public void createMultiline(String name, String caption, String value, String attr, boolean required) {
		assignField(name, caption, value, attr, required);
		parseField("multiline");
	}

	public void createSingleSelect(JSONArray options, String name, String caption, String value, String attr, boolean required) {
		assignField(name, caption, value, attr, required);
		assignOptions("singleselect", options, new String[] { value });
		parseField("singleselect");
	}

	public void createMultiSelect(JSONArray options, String name, String caption, String attr, String[] values, boolean required) {
		assignField(name, caption, "", attr, required);
		assignOptions("multiselect", options, values);
		parseField("multiselect");
	}

	/**
	 * A toggle submits "true" or "false".
	 */
	public void createToggle(String name, String caption, String attr, boolean value, boolean required) {
		assignField(name, caption, "", attr, required);
		tpl.assign("FIELDCHECKED", value ? "checked" : "");
		parseField("toggle");
	}

	public void createSeparator(String caption) {
		assignField("", caption, "", null, false);
		parseField("separator");
	}

	public void createButton(String caption, String url) {
		assignField("", caption, url, null, false);
		parseField("button");
	}

	public void createSubmitButton(String caption) {
		assignField("", caption, "", null, false);
		parseField("submit");
	}

	public void setTextFieldByName(String name, String value) {
		setByName(name, "x.value=" + jsString(value) + ";");
	}

	public void setSingleselectByName(String name, String value) {
		setByName(name, "x.value=" + jsString(value) + ";");
	}

	public void setMultiselectByName(String name, String[] values) {
		StringBuilder list = new StringBuilder("[");
		for (int i = 0; i < values.length; i++) {
			list.append(i > 0 ? "," : "").append(jsString(values[i]));
		}
		list.append("]");
		setByName(name, "var v=" + list + ";for(var j=0;j<x.options.length;j++){x.options[j].selected=v.indexOf(x.options[j].value)>=0;}");
	}

	public void setToggleByName(String name, boolean value) {
		setByName(name, "x.checked=" + value + ";");
	}

	/**
	 * Parses the query of a submitted form link: one key per field name, values decoded; a name
	 * that occurs more than once gets a JSONArray of its values.
	 */
	public static JSONObject getQueryParams(String url) throws JSONException {
		JSONObject params = new JSONObject();
		int start = url.indexOf('?');
		if (start < 0) { return params; }
		int end = url.indexOf('#', start);
		String query = end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
		for (String pair : query.split("&")) {
			if (pair.length() == 0) { continue; }
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			params.accumulate(key, value);
		}
		return params;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void assignField(String name, String caption, String value, String attr, boolean required) {
		tpl.assign("FIELDNAME", html(name));
		tpl.assign("FIELDCAPTION", html(caption));
		tpl.assign("FIELDVALUE", html(value));
		tpl.assign("FIELDATTR", attr == null ? "" : attr);
		tpl.assign("FIELDREQUIRED", Boolean.toString(required));
	}

	private void assignOptions(String type, JSONArray options, String[] selected) {
		List<String> chosen = Arrays.asList(selected);
		for (int i = 0; i < options.length(); i++) {
			String option = options.optString(i);
			tpl.assign("OPTIONVALUE", html(option));
			tpl.assign("OPTIONSELECTED", chosen.contains(option) ? "selected" : "");
			tpl.parse(FIELD + "." + type + ".option");
		}
	}

	private void parseField(String type) {
		tpl.parse(FIELD + "." + type);
		tpl.parse(FIELD);
	}

	/**
	 * Runs the statement on each named control of the page (as x), then fires its change event.
	 */
	private void setByName(String name, String statement) {
		executeJavascript("(function(){var e=document.getElementsByName(" + jsString(name) + ");"
				+ "for(var i=0;i<e.length;i++){var x=e[i];if(x.type=='hidden'){continue;}" + statement
				+ "x.dispatchEvent(new Event('change'));}})()");
	}

	private static String html(String s) {
		return s == null ? "" : TextUtils.htmlEncode(s);
	}

	/**
	 * A single-quoted script string; '%' is escaped because javascript: links are URL-decoded.
	 */
	private static String jsString(String s) {
		if (s == null) { return "''"; }
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
				.replace("%", "\\x25") + "'";
	}
}
