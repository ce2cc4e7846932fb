package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class Utils {

	/** A stretch of time [start, end] of an attendee; attendeeId null = several attendees. */
	public static class MeetingBlock {
		public Date start;
		public Date end;
		public String attendeeId;

		public MeetingBlock(Date start, Date end) {
			this.start = start;
			this.end = end;
		}
	}

	/** Told when the user picks a meeting slot. */
	public interface ScheduleListener {
		void eventScheduled(MeetingBlock block, String exhibitorServerId, String attendeeId);
	}

	public static int dpToPx(Context ctx, int dp) {
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	public static boolean apiLevelCheck(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	public static boolean isTablet(Context ctx) {
		int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Panes side by side need the framework's action bar and fragments (API 11). */
	public static boolean isMultiPaneAllowed(Context ctx) {
		return apiLevelCheck(Build.VERSION_CODES.HONEYCOMB);
	}

	/** The drawable at the size of an action bar icon (32dp). */
	public static Drawable getActionBarDrawable(Context ctx, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resId);
		int size = dpToPx(ctx, 32);
		return new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, true));
	}

	/** The query parameters of uri (decoded); empty for a link without a query. */
	public static HashMap<String, String> getUriParameters(Context ctx, Uri uri) {
		HashMap<String, String> parameters = new HashMap<String, String>();
		if (uri.isOpaque()) {
			return parameters;
		}
		for (String name : uri.getQueryParameterNames()) {
			parameters.put(name, uri.getQueryParameter(name));
		}
		return parameters;
	}

	public static String getPlaceTranslation(Context ctx, String field, String defaultValue, String language, String itemId) {
		return getTranslation(ctx, "localPlace", field, defaultValue, language, itemId);
	}

	public static String getProductTranslation(Context ctx, String field, String defaultValue, String language, String itemId) {
		return getTranslation(ctx, "product", field, defaultValue, language, itemId);
	}

	public static String getExhibitorTranslation(Context ctx, String field, String defaultValue, String language, String itemId) {
		return getTranslation(ctx, "exhibitor", field, defaultValue, language, itemId);
	}

	public static String getSessionTranslation(Context ctx, String field, String defaultValue, String language, String itemId) {
		return getTranslation(ctx, "session", field, defaultValue, language, itemId);
	}

	private static String getTranslation(Context ctx, String itemType, String field, String defaultValue, String language, String itemId) {
		if (language == null || itemId == null) {
			return defaultValue;
		}
		String value = defaultValue;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery(
				"SELECT value FROM translations WHERE itemType = ? AND itemId = ? AND field = ? AND language = ?",
				new String[] { itemType, itemId, field, language });
		if (c.moveToFirst() && c.getString(0) != null) {
			value = c.getString(0);
		}
		c.close();
		return value;
	}

	/** Forgets the synced show (its files and the database's sync mark), so the next start syncs. */
	public static void deactivateShow(Context ctx) {
		File dir = ctx.getFilesDir();
		new File(dir, "show.json").delete();
		new File(dir, "theme.json").delete();
		File[] themeFiles = new File(dir, "theme").listFiles();
		if (themeFiles != null) {
			for (File f : themeFiles) {
				f.delete();
			}
		}
		FMDatabase.getDatabase(ctx).execSQL("DELETE FROM syncInfo");
	}

	/** Stand-in for the online profile login: it says the service is not available and signs nobody in. */
	public static void onlineProfileLogin(Context ctx) {
		showSimpleAlertDialog(ctx, SyncEngine.localizeString(ctx, "Online Profile Login"),
				SyncEngine.localizeString(ctx, "onlineProfileLoginUnavailable", "Online profile login is not available in this version of the app."),
				SyncEngine.localizeString(ctx, "OK"));
	}

	/** Stand-in for the online profile login, see onlineProfileLogin(Context). */
	public static void onlineProfileLogin(Activity activity, Fragment fragment) {
		onlineProfileLogin(activity);
	}

	/** Sends the user's notes by e-mail (or any app that takes text). */
	public static void emailShowNotes(Context ctx) {
		StringBuilder body = new StringBuilder();
		DateFormat format = DateFormat.getDateTimeInstance();
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT title, note, date FROM userNotes ORDER BY date", null);
		while (c.moveToNext()) {
			body.append(c.getString(0)).append(" (").append(format.format(new Date(c.getLong(2) * 1000))).append(")\n");
			body.append(c.getString(1)).append("\n\n");
		}
		int count = c.getCount();
		c.close();
		if (count == 0) {
			showSimpleAlertDialog(ctx, SyncEngine.localizeString(ctx, "Email All Notes"),
					SyncEngine.localizeString(ctx, "You have not taken any notes yet."), SyncEngine.localizeString(ctx, "OK"));
			return;
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, SyncEngine.getShowName(ctx) + " " + SyncEngine.localizeString(ctx, "Notes"));
		i.putExtra(Intent.EXTRA_TEXT, body.toString());
		ctx.startActivity(Intent.createChooser(i, SyncEngine.localizeString(ctx, "Email All Notes")));
	}

	public static void showSimpleAlertDialog(Context ctx, String title, String message, String button) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
	}

	public static void openPlayStoreApp(Context ctx, String packageName) {
		try {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/** The image at uri, decoded at about size pixels on its longer side (never smaller). */
	public static Bitmap getThumbnail(Context ctx, Uri uri, int size) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream in = ctx.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, bounds);
		in.close();
		int longer = Math.max(bounds.outWidth, bounds.outHeight);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (longer / (options.inSampleSize * 2) >= size) {
			options.inSampleSize *= 2;
		}
		in = ctx.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		return bitmap;
	}

	/** Turns bitmap upright as the EXIF orientation of the image at uri says. */
	public static Bitmap autoRotateBitmap(Context ctx, Bitmap bitmap, Uri uri) throws IOException {
		String path = "file".equals(uri.getScheme()) ? uri.getPath() : getRealPathFromURI(ctx, uri);
		if (path == null || bitmap == null) {
			return bitmap;
		}
		int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int degrees = 0;
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			degrees = 90;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			degrees = 180;
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			degrees = 270;
		}
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** bitmap scaled down so that its longer side is at most maxSize. */
	public static Bitmap scaleImage(Bitmap bitmap, float maxSize) {
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= maxSize) {
			return bitmap;
		}
		float scale = maxSize / longer;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
	}

	/** Stores bitmap in the media store and returns its content Uri (null when it could not). */
	public static Uri getImageUri(Context ctx, Bitmap bitmap, String title) {
		String url = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), bitmap, title, null);
		return url == null ? null : Uri.parse(url);
	}

	/** The file path of a media content Uri, or the Uri's own path when the store has none. */
	public static String getRealPathFromURI(Context ctx, Uri uri) {
		String path = uri.getPath();
		Cursor c = ctx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c != null) {
			if (c.moveToFirst() && c.getString(0) != null) {
				path = c.getString(0);
			}
			c.close();
		}
		return path;
	}

	/** text as HTML: escaped, line breaks as <br>, and the kinds of links in linkMask (Linkify) as links. */
	public static String convertPlainTextToHtml(Context ctx, String text, int linkMask) {
		if (text == null) {
			return "";
		}
		SpannableString spannable = new SpannableString(text);
		Linkify.addLinks(spannable, linkMask);
		URLSpan[] links = spannable.getSpans(0, text.length(), URLSpan.class);
		Arrays.sort(links, new Comparator<URLSpan>() {
			@Override
			public int compare(URLSpan a, URLSpan b) {
				return spannable.getSpanStart(a) - spannable.getSpanStart(b);
			}
		});
		StringBuilder html = new StringBuilder();
		int pos = 0;
		for (URLSpan link : links) {
			int start = spannable.getSpanStart(link);
			int end = spannable.getSpanEnd(link);
			html.append(TextUtils.htmlEncode(text.substring(pos, start)));
			html.append("<a href=\"").append(TextUtils.htmlEncode(link.getURL())).append("\">");
			html.append(TextUtils.htmlEncode(text.substring(start, end))).append("</a>");
			pos = end;
		}
		html.append(TextUtils.htmlEncode(text.substring(pos)));
		return html.toString().replace("\r\n", "\n").replace("\n", "<br>");
	}

	/**
	 * Shows the theme's page background (its CSS) in a web view behind the content of a
	 * FrameLayout. Other views are made transparent, so the background of the screen they are on
	 * shows through.
	 */
	public static void applyBackgroundWebView(Context ctx, View view) {
		if (!(view instanceof FrameLayout)) {
			if (view != null) {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			return;
		}
		JSONObject theme = SyncEngine.getThemeJson(ctx);
		if (theme == null) {
			// no synced theme: the view keeps its own background
			return;
		}
		String css = theme.optString("css");
		JSONObject resources = theme.optJSONObject("resources");
		if (resources != null) {
			Iterator<String> names = resources.keys();
			while (names.hasNext()) {
				String name = names.next();
				css = css.replace("[[" + name + "]]", resources.optString(name));
			}
		}
		WebView background = new WebView(ctx);
		background.setFocusable(false);
		background.setClickable(false);
		background.setVerticalScrollBarEnabled(false);
		background.getSettings().setAllowFileAccess(true);
		background.loadDataWithBaseURL(Uri.fromFile(new File(ctx.getFilesDir(), "theme")).toString() + "/",
				"<html><head><style>" + css + "</style></head><body></body></html>", "text/html", "UTF-8", null);
		((ViewGroup) view).addView(background, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
}
