package com.talnora.android.followme;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import android.content.Context;

import com.talnora.android.followme.Template.Template;

/**
 * Templates of the synced theme: theme.json templates[captionContext][name].
 */
public class FMTemplateTheme {

	/** The caption context's "detail" template as a whole page. */
	public static Template getTemplate(Context ctx, String captionContext) {
		return getTemplate(ctx, captionContext, "detail", null);
	}

	public static Template getTemplate(Context ctx, String captionContext, String name, Map<String, String> variables) {
		return getTemplate(ctx, captionContext, name, variables, true);
	}

	/**
	 * The template, or null when the theme has none of that name. As a whole page it sits between
	 * the theme's header and footer, with {CSS} = the theme's css and each [[resource]] replaced
	 * by the resource file's URL. variables (may be null) are assigned.
	 */
	public static Template getTemplate(Context ctx, String captionContext, String name, Map<String, String> variables, boolean wholePage) {
		JSONObject theme = SyncEngine.getThemeJson(ctx);
		JSONObject templates = theme == null ? null : theme.optJSONObject("templates");
		JSONObject contextTemplates = templates == null ? null : templates.optJSONObject(captionContext);
		String body = contextTemplates == null ? null : contextTemplates.optString(name, null);
		if (body == null) {
			return null;
		}
		String source = body;
		String css = "";
		if (wholePage) {
			source = theme.optString("header") + body + theme.optString("footer");
			css = theme.optString("css");
			JSONObject resources = theme.optJSONObject("resources");
			Iterator<String> keys = resources == null ? null : resources.keys();
			while (keys != null && keys.hasNext()) {
				String key = keys.next();
				String url = SyncEngine.getThemeResourceUrl(ctx, key);
				if (url != null) {
					source = source.replace("[[" + key + "]]", url);
					css = css.replace("[[" + key + "]]", url);
				}
			}
		}
		Template tpl = new Template(source);
		if (wholePage) {
			tpl.assign("CSS", css);
		}
		if (variables != null) {
			for (Map.Entry<String, String> v : variables.entrySet()) {
				tpl.assign(v.getKey(), v.getValue());
			}
		}
		return tpl;
	}
}
