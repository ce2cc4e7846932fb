/*
 * Edits the user's own profile, or a shared profile when the sharedProfile argument is set, as an
 * HTML form shown in a WebView and built from a template. A background task fills the template
 * from SharedPreferences and from the show record's field list. The page then talks back in two
 * ways: custom-scheme links caught by overrideUrl, and a JavaScript bridge whose callbacks resume
 * or cancel the one action the ActionController is holding. A save first checks required fields,
 * then checks for changes, and only then writes preferences and, for the personal profile, uploads
 * them. Pictures, contacts, social profiles and badge lookups all write into the same preference
 * store, after which the open form is refilled in place.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.Template.TemplateForm;
import com.talnora.android.followme.ila2015.R;
import com.mapsaurus.paneslayout.PanesActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rollbar.android.Rollbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the loader callback for the picked picture's media query and as its own URL listener, so
 * links clicked in the form page reach overrideUrl.
 */
public class MyProfileFragment extends FMTemplateFragment implements LoaderManager.LoaderCallbacks<Cursor>, FMTemplateFragment.URLListener {
	public static final String TAG = "MyProfileFragment";

	/**
	 * These strings are preference keys. The field-name keys below are also the form input names
	 * and the keys read back from submitted query parameters, so renaming one breaks that round
	 * trip.
	 */
	public static final String PUBLISH_PROFILE = "publish_profile";
	public static final String PROFILE_EDITED = "profile_edited";
	public static final String PROFILE_DIRTY = "profile_dirty";
	public static final String PROFILE_PICTURE = "FM_Profile_Picture";
	/**
	 * Longest side, in pixels, that picked pictures are sampled and scaled toward.
	 */
	public static final int PROFILE_PIC_MAX_SIZE = 300;

	public static final String FACEBOOK = "facebook_profile";
	public static final String TWITTER = "twitter_profile";
	public static final String LINKEDIN = "linkedin_profile";
	public static final String PHONE = "phone";
	public static final String COMPANY = "company";
	public static final String JOBTITLE = "title";
	public static final String EMAIL = "email";
	public static final String LNAME = "last_name";
	public static final String FNAME = "first_name";
	public static final String STATUS = "status";
	/**
	 * Incremented on each save that has changes. The badge link writes the server's version under
	 * the same literal key.
	 */
	public static final String VERSION = "profile_version";
	/**
	 * Key of the show record's array of custom field definitions. When it is present, it replaces
	 * the default field set in loading, saving and completeness checks.
	 */
	public static final String CUSTOM_FIELDS_KEY = "profile_fields";
	public static final String CAPTION_CONTEXT = "MyProfile";

	/**
	 * Static, so every instance shares it; each custom-field load overwrites it.
	 */
	private static JSONArray optionalFields;
	/**
	 * Static across instances. The first picture choice calls initLoader and later ones call
	 * restartLoader, so the loader queries the new URI.
	 */
	private static boolean loaderInitialized = false;

	/**
	 * Picture currently shown in the form. It can differ from the stored picture until a save
	 * writes it.
	 */
	private String profilePictureUri;
	
	/**
	 * Selects which preference store getProfileData returns; the init task reads it from the
	 * arguments.
	 */
	boolean isSharedProfile = false;
	boolean huntEnabled;
	boolean leadsEnabled;
	
	/**
	 * Theme icon shown when no picture is set; assigned in onActivityCreated.
	 */
	private String defaultPhotoPath;
	private Context ctx;
	private Template tpl;
	private TemplateForm tplForm;
	
	/**
	 * Holds the action that is waiting on a JavaScript answer; created in the init task's
	 * onPreExecute.
	 */
	private ActionController actionController;
	private final ContactAbstractor mContactAbstractor = ContactAbstractor.getInstance();
	
	public MyProfileFragment() {
		fragmentTag = TAG;
	}

	
	public static String getPhotoPath(Context ctx, String path) {
		if (path == null) { return null; }

		String oldPath = path;
		try {
			Uri imageUri = Uri.parse(path);
			if ("content".equals(imageUri.getScheme())) {
				Uri oldUri = imageUri;
				path = Utils.getRealPathFromURI(ctx, imageUri);
				imageUri = Uri.parse(path);
				// Resolution gave nothing new, so the content URI itself is kept.
				if (oldUri.getPath().equals(path)) {
					return oldPath;
				}
			}
			if (imageUri.getScheme() == null || (! "file".equals(imageUri.getScheme()) && ! "http".equals(imageUri.getScheme()))) {
				path = "file://" + path;
			}
		} catch (Exception ex) { ex.printStackTrace(); Rollbar.reportException(ex); }

		return path;
	}
	
	/**
	 * Uses the show's own required flags with no overrides.
	 */
	public static boolean profileFilledOut(Context context)
	{
		return profileFilledOut(context, null);
	}
	
	/**
	 * Decides whether the stored personal profile is complete. With a non-empty custom field list,
	 * every required non-separator field needs a non-empty stored value. Email becomes required
	 * when leads are on, and an entry in requiredFieldsOverride, keyed by field name, wins over
	 * both. Without custom fields, the default checks below apply. Any exception while reading
	 * yields false.
	 */
	public static boolean profileFilledOut(Context context, HashMap<String, Boolean> requiredFieldsOverride)
	{
		try{
	    // Always reads the personal store, never the shared one.
	    SharedPreferences myPrefs = ShellUtils.getSharedPreferences(context, "FM_Profile", Context.MODE_PRIVATE);
	    
	    JSONObject showRecord = SyncEngine.getShowRecord(context);
	    boolean areLeadsEnabled = SyncEngine.isFeatureEnabled(context, "leads", false);
	    if (showRecord.has(CUSTOM_FIELDS_KEY)) {
	    	JSONArray fields = showRecord.getJSONArray(CUSTOM_FIELDS_KEY);
	    	for (int i = 0; i < fields.length(); i++) {
	    		JSONObject field = fields.getJSONObject(i);
	    		String type = field.optString("type", "");
	    		boolean separator = "separator".equals(type);
	    		// The flag is compared as lowercased text, so a JSON true and the string "True"
	    		// both count as required.
	    		boolean required = "true".equals(field.optString("required", "false").toLowerCase());
	    		String name = field.getString("name");
	    		// A field named custom keeps its value under custom_name, matching how
	    		// loadCustomFields and save key it.
	    		if ("custom".equals(name)) {
	    			name = field.getString("custom_name");
	    		}
	    		if (name.equals("email") && areLeadsEnabled) {
	    			required = true;
	    		}
	    		if (requiredFieldsOverride != null && requiredFieldsOverride.containsKey(name)) {
	    			required = requiredFieldsOverride.get(name);
	    		}
	    		if (!separator && required) {
	    			String value = myPrefs.getString(name, null);
	    			// Values are not trimmed here, so a single space passes, unlike the
	    			// default-field checks below.
	    			if (value == null || value.length() < 1) {
	    				return false;
	    			}
	    		}
	    	}
	    	// An empty field array falls through to the default-field checks instead of counting
	    	// as complete.
	    	if (fields.length() > 0) {
	    		return true;
	    	}
	    }
	    // With leads off and no hunts, first name, last name and email must all be non-blank. With
	    // leads or hunts on, first name, last name and phone alone are enough, since email or
	    // phone will do.
	    if(!areLeadsEnabled && !treasureHuntsEnabled(context)) {
	    	if(myPrefs.getString(FNAME, null) != null
	    			&& myPrefs.getString(FNAME, null).trim().length() > 0 
	    			&& myPrefs.getString(LNAME, null) != null
	    			&& myPrefs.getString(LNAME, null).trim().length() > 0
	    			&& myPrefs.getString(EMAIL, null)!= null
	    			&& myPrefs.getString(EMAIL, null).trim().length() > 0) { return true; }
	      }
	    else
	    {
	    	if(myPrefs.getString(FNAME, null) != null
	    			&& myPrefs.getString(FNAME, null).trim().length() > 0 
	    			&& myPrefs.getString(LNAME, null) != null
	    			&& myPrefs.getString(LNAME, null).trim().length() > 0 
	    			&& ((myPrefs.getString(EMAIL, null) != null
	    			&& myPrefs.getString(EMAIL, null).trim().length() > 0) 
	    			|| (myPrefs.getString(PHONE, null) != null
	    			&& myPrefs.getString(PHONE, null).trim().length() > 0 )))
	    	{ return true; }
	    }
		} catch(Exception c) {c.printStackTrace();}
		
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTimedAction("My Profile");
		useActiveFragmentMenuOnly();
		defaultPhotoPath = SyncEngine.getThemeResourceUrl(activity, "user-icon-dark");
		
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.webview_no_actionbar);
	}

	@Override
	public void onLoadFinished(WebView view, String url) {
		if (!isSharedProfile) {
			helpManager.trigger("ch_tmpl_my_profile");
		} else {
			helpManager.trigger("ch_tmpl_shell_my_profile");
		}
	}
	
	/**
	 * Single slot for the action waiting on a JavaScript answer. A new pause replaces the held
	 * action, and continue or cancel run it without clearing the slot.
	 */
	private class ActionController
	{
		PausedAction pausedAction = null;
		
		private void pauseAction(PausedAction a)
		{
			pausedAction = a;
		}
		
		private void continueAction()
		{
			if(pausedAction != null)
			{
				pausedAction.resume();
			}
		}
		
		private void cancelAction()
		{
			if(pausedAction != null)
			{
				pausedAction.cancel();			
			}
		}
	}
	
	/**
	 * Base for deferred steps; both hooks do nothing unless overridden.
	 */
	private class PausedAction
	{
		public void resume(){}
		public void cancel(){}

	}
	
	/**
	 * Bridge registered on the WebView. The scripts run by requiredFieldCheck, saveChanges and
	 * onBackPressed call these methods on the Android object. As with any JavaScript interface,
	 * the calls arrive on a WebView thread rather than the UI thread.
	 */
	private class MyProfileWebInterface {
		Context c;
		public MyProfileWebInterface(Context context)
		{
			c = context;
		}
		
		@JavascriptInterface
		public void onCompleteCheck(boolean isComplete)
		{
			MyProfileFragment.this.onCompleteCheck(isComplete);
		}
		
		@JavascriptInterface
		public void hasProfileChanged(boolean changed)
		{
			MyProfileFragment.this.hasProfileChanged(changed);
		}
		
		@JavascriptInterface
		public void onSaveChanges(boolean changed)
		{
			MyProfileFragment.this.onSaveChanges(changed);
		}
	}

	/**
	 * Builds the form in three steps. onPreExecute sets shared state on the UI thread,
	 * doInBackground fills the template and renders the HTML, and onPostExecute loads it. populate
	 * relies on ctx, tpl and tplForm being assigned first.
	 */
	private class InitializeMyProfileTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			setActionBarTitle(SyncEngine.localizeString(activity, "My Profile"));
			
			Bundle args = getArguments();
			// Must be read before populate, which picks the preference store from it.
			if (args != null) { isSharedProfile = args.getBoolean("sharedProfile", false); }
			ctx = activity;
			actionController = new ActionController();
			
			tpl = FMTemplateTheme.getTemplate(ctx, CAPTION_CONTEXT, "my_profile", null);
			tplForm = new TemplateForm(activity, tpl);
			tplForm.setWebview(webView);
			tplForm.setJavascriptInterface(new MyProfileWebInterface(ctx));
			// Routes link clicks in the page to overrideUrl.
			setURLListener(MyProfileFragment.this);
		}
		
		@Override
		protected String doInBackground(Void... args) {
			// Treasure hunts never affect a shared profile's required fields.
			huntEnabled = ! isSharedProfile && treasureHuntsEnabled(ctx);
			leadsEnabled = SyncEngine.isFeatureEnabled(ctx, "leads", false);
			
			populate();
			
			return finishParsingTemplate(tpl);
		}

		@Override
		public void onPostExecute(String html) {
			// Loads the rendered markup directly, with no base URL.
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			rebuildActionBarMenuItems();
			tplForm.setTemplateLoaded(activity);
		}
	}
	
	private void init() {
		new InitializeMyProfileTask().execute();
	}

	/**
	 * True when the local treasureHunts table has at least one row. The cursor is closed before
	 * returning.
	 */
	public static boolean treasureHuntsEnabled(Context ctx) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT COUNT(rowId) FROM treasureHunts", null);
		boolean result = false;
		if (c.moveToFirst()) {
			result = c.getInt(0) > 0;
		}
		c.close();
		return result;
	}
	
	@Override
    protected void populateActionBarMenuItems(List<View> outItems){
		// Shows a single import button. A shared profile gets it when contact import is on, which
		// is the default; the personal profile gets it when contact, Facebook or LinkedIn import
		// is on. Both cases open importContact, which rebuilds the option list from the same
		// flags.
		if( isSharedProfile && (SyncEngine.isFeatureEnabled(ctx, "MSAImportfromContacts", true)))
		{
			ImageView sync = new ImageView(activity);
			sync.setClickable(true);
			sync.setImageResource(R.drawable.downloads);
			sync.setContentDescription(SyncEngine.localizeString(ctx, "Import Profile"));
			sync.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					importContact();
				}
			});
			
			outItems.add(sync);
	
		}
        else if(!isSharedProfile && (SyncEngine.isFeatureEnabled(ctx, "importContactToProfile", true) || SyncEngine.isFeatureEnabled(ctx, "importFacebookToProfile", false)  || SyncEngine.isFeatureEnabled(ctx, "importLinkedInToProfile", false) ) )
        {
			ImageView sync = new ImageView(activity);
			sync.setClickable(true);
			sync.setImageResource(R.drawable.downloads);
			sync.setContentDescription(SyncEngine.localizeString(ctx, "Import Profile"));
			sync.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					importContact();
				}
			});
			
			outItems.add(sync);
        }
    }

	/**
	 * Runs on the background thread and fills template variables and form controls from the
	 * preference store. The show abbreviation wins over the slug; with neither, no abbreviation or
	 * language is assigned. Form and photo links use the app's URL scheme so that overrideUrl can
	 * catch them.
	 */
	private void populate() {
		SharedPreferences myPrefs = MyProfileFragment.getProfileData(ctx, isSharedProfile);
		
		String baseURL = SyncEngine.urlscheme(ctx);
		if (SyncEngine.abbreviation(ctx) != null){
			tpl.assign("SHOWABBREV", SyncEngine.abbreviation(ctx));
			tpl.assign("LANGUAGE", SyncEngine.getLocale(ctx));
		} 
		else if (SyncEngine.slug(ctx) != null){
			tpl.assign("SHOWABBREV", SyncEngine.slug(ctx));
			tpl.assign("LANGUAGE", ShellUtils.getLocale(ctx));
		}
		
		tpl.assign("URLSUBMIT", baseURL + "://submitForm");
		tpl.assign("PHOTOUPLOADURL", SyncEngine.urlscheme(ctx) + "://uploadPhoto");
		tpl.assign("FORMATTR", "novalidate");
		
		loadProfilePicture();
		if (profilePictureUri != null) {
			// A # in a file path would be read as a URL fragment, so it is percent-encoded.
			tpl.assign("PHOTOTHUMB", getPhotoPath(activity, profilePictureUri).replaceAll("#", Uri.encode("#")));
		} else {
			// Marks the photo well as empty so the page shows its placeholder.
			tpl.assign("EMPTY", "empty");
		}

		// This is the first build, so controls are created rather than refilled.
		loadFields(false);
		
		// The publish toggle and the badge-link button exist only for the personal profile.
		if ( ! isSharedProfile) {
			if ( SyncEngine.isFeatureEnabled(ctx, "friendsAllowPublish", false) ) {
				tplForm.createToggle(PUBLISH_PROFILE, SyncEngine.localizeString(ctx, "publishProfileToAttendeeList", "Publish Profile"), null, myPrefs.getBoolean(PUBLISH_PROFILE, false), false);
			}
			if ( SyncEngine.isFeatureEnabled(ctx, "leadsAllowBadgeLink", false) ) {
				tplForm.createButton(SyncEngine.localizeString(ctx, "Link Badge"), baseURL + "://linkBadge");
			}
		}

		tplForm.createSubmitButton(SyncEngine.localizeString(ctx, "Save", "Save"));
		tpl.assign("PRIVACYPOLICYURL", SyncEngine.urlscheme(ctx) + "://privacyPolicy");
	}
	
	/**
	 * Sets profilePictureUri from the stored value when there is one. With nothing stored, the
	 * field keeps whatever it already held.
	 */
	private void loadProfilePicture() {
		SharedPreferences myPrefs = getProfileData(ctx, isSharedProfile);
		if (myPrefs.getString(PROFILE_PICTURE, null) != null) {
			Uri profilePicture = Uri.parse(myPrefs.getString(PROFILE_PICTURE, null));
			profilePictureUri = getPhotoPath(activity, profilePicture.toString());
		}
	}
	
	/**
	 * A show record with a custom field list selects loadCustomFields; otherwise the fixed default
	 * fields are used. When isReload is true, controls already on the page are refilled instead of
	 * created.
	 */
	private void loadFields(boolean isReload) {
		JSONObject showRecord = SyncEngine.getShowRecord(ctx);
		if ((showRecord != null && showRecord.has(CUSTOM_FIELDS_KEY))) {
			loadCustomFields(isReload);
		} else {
			loadDefaultFields(isReload);
		}
	}

	/**
	 * Builds or refills one control per custom field definition, in array order, taking each value
	 * from the preference store by field name. A field whose definition throws JSONException is
	 * skipped, while a failure to read the array stops the whole load.
	 */
	private void loadCustomFields(boolean isReload) {
		try {
			JSONObject showRecord = SyncEngine.getShowRecord(ctx);
			if (showRecord == null) { return; }

			optionalFields = showRecord.getJSONArray(CUSTOM_FIELDS_KEY);
		} catch(JSONException je) { je.printStackTrace(); return; }

		for (int i = 0; i < optionalFields.length(); i++) {
			try {
				JSONObject field = optionalFields.getJSONObject(i);
				SharedPreferences myPrefs = getProfileData(ctx, isSharedProfile);

				boolean required = field.optBoolean("required", false);
				String type = field.optString("type", "");
				String caption = field.optString("caption", "");
				String name = field.optString("name", "");
				if ("custom".equals(name)) {
					name = field.optString("custom_name");
				}
				
				if (isReload) {
					if ("singleline".equals(type) || "multiline".equals(type)) {
						tplForm.setTextFieldByName(name, myPrefs.getString(name, ""));
					} else if ("singleselect".equals(type)) {
						tplForm.setSingleselectByName(name, myPrefs.getString(name, ""));
					} else if ("multiselect".equals(type)) {
						// Multiselect values are stored comma-joined, so "a,b" becomes [a, b]. An
						// empty value splits into a single empty string.
						tplForm.setMultiselectByName(name, myPrefs.getString(name, "").split(","));
					} else if ("toggle".equals(type)) {
						// Toggles are stored as text, so only "true", in any case, turns one on.
						tplForm.setToggleByName(name, Boolean.valueOf(myPrefs.getString(name, "false")));
					}

					// A reload never creates controls. Types without a setter, such as separators,
					// are left as they are.
					continue;
				}

				// Attribute text passed to the page. Email and the social profile fields get
				// capitalization off; all others get it on.
				String auto = "autocaptialize=";
				if( ! name.equals(EMAIL) && ! name.equals(TWITTER) && ! name.equals(FACEBOOK) && ! name.equals(LINKEDIN)){
					auto += "\"on\"";
				} else {
					auto += "\"off\"";
				}

				// Leads need an email, matching the rule in profileFilledOut.
				if( name.equals(EMAIL) && leadsEnabled){
					required = true;
				}

				// Any field with a locked key, whatever its type, goes through the template's
				// fixed placeholders instead of a form control.
				if (field.has("locked")) {
					createStaticField(name, caption, myPrefs.getString(name, ""), auto, required);
				} else if ("singleline".equals(type)) {
					String inputType = field.optString("keyboard_type", "text");
					// The show's "default" keyboard maps to a plain text input.
					inputType = inputType.equals("default") ? "text" : inputType;
					tplForm.createSingleline(name, inputType, caption, myPrefs.getString(name, ""), auto, required);
				}  else if ("multiline".equals(type)) {
					tplForm.createMultiline(name, caption, myPrefs.getString(name, ""), null, required);
				} else if ("singleselect".equals(type)) {
					tplForm.createSingleSelect(field.getJSONArray("options"), name, caption, myPrefs.getString(name, ""), null, required);
				} else if ("multiselect".equals(type)) {
					tplForm.createMultiSelect(field.getJSONArray("options"), name, caption,
							null, myPrefs.getString(name, "").split(","), required);
				} else if ("toggle".equals(type)) {
					// Toggles are never marked required; false is always passed.
					tplForm.createToggle(name, caption, null, Boolean.valueOf(myPrefs.getString(name, "false")), false);
				} else if ("separator".equals(type)) {
					tplForm.createSeparator(caption);
				}
			} catch (JSONException je) { continue; }
		}
	}

	/**
	 * Fixed field set used when the show has no custom fields. First name, last name and email use
	 * fixed template placeholders and are always required. Phone is required when hunts or leads
	 * are on.
	 */
	private void loadDefaultFields(boolean isReload) {
		SharedPreferences myPrefs = getProfileData(ctx, isSharedProfile);
		// Only the seven fields below are refilled on reload; the Facebook and LinkedIn inputs
		// keep their current text.
		if (isReload) {
			tplForm.setTextFieldByName(FNAME, myPrefs.getString(FNAME, ""));
			tplForm.setTextFieldByName(LNAME, myPrefs.getString(LNAME, ""));
			tplForm.setTextFieldByName(EMAIL, myPrefs.getString(EMAIL, ""));
			tplForm.setTextFieldByName(JOBTITLE, myPrefs.getString(JOBTITLE, ""));
			tplForm.setTextFieldByName(COMPANY, myPrefs.getString(COMPANY, ""));
			tplForm.setTextFieldByName(PHONE, myPrefs.getString(PHONE, ""));
			tplForm.setTextFieldByName(TWITTER, myPrefs.getString(TWITTER, ""));
			return;
		}

		createStaticField(FNAME, SyncEngine.localizeString( ctx, "First Name" ), myPrefs.getString(FNAME, ""), "autocaptialize=\"on\"", true);
		createStaticField(LNAME, SyncEngine.localizeString( ctx, "Last Name" ), myPrefs.getString(LNAME, ""), "autocaptialize=\"on\"", true);
		createStaticField(EMAIL, SyncEngine.localizeString( ctx, "Email" ), myPrefs.getString(EMAIL, ""), true);

		tplForm.createSingleline(JOBTITLE, "default", SyncEngine.localizeString(ctx, "Title"), myPrefs.getString(JOBTITLE, ""), "autocaptialize=\"on\"", false);
		tplForm.createSingleline(COMPANY, "default", SyncEngine.localizeString(ctx, "Company"), myPrefs.getString(COMPANY, ""), "autocaptialize=\"on\"", false);
         
		tplForm.createSingleline(PHONE, "tel", SyncEngine.localizeString(ctx, "Phone"), myPrefs.getString(PHONE, ""), "autocaptialize=\"on\"", huntEnabled || leadsEnabled);
		tplForm.createSingleline(TWITTER, SyncEngine.localizeString(ctx, "Twitter"), myPrefs.getString(TWITTER, ""), false);
		tplForm.createSingleline(FACEBOOK, SyncEngine.localizeString(ctx, "Facebook"), myPrefs.getString(FACEBOOK, ""), false);
		tplForm.createSingleline(LINKEDIN, SyncEngine.localizeString(ctx, "LinkedIn"), myPrefs.getString(LINKEDIN, ""), false);
	}

	private void createStaticField(String fieldName, String caption, String value, boolean required) {
		createStaticField(fieldName, caption, value, null, required);
	}
	
	/**
	 * Writes a field into fixed template variables named after it, with underscores removed and
	 * letters uppercased. For example, first_name fills FIRSTNAME, FIRSTNAMEPLACEHOLDER and
	 * FIRSTNAMEREQUIRED. ATTR carries no field prefix, so every call assigns the same variable.
	 */
	private void createStaticField(String fieldName, String caption, String value, String attr, boolean required) {
		String field = fieldName.replaceAll("_","").toUpperCase();
		tpl.assign(field + "PLACEHOLDER", getLabel(caption, required));
		tpl.assign(field, value);
		tpl.assign(field + "REQUIRED", Boolean.toString(required));
		tpl.assign("ATTR", attr == null ? "" : attr );
	}

	/**
	 * Appends the localized word for Required in parentheses, so Email becomes Email (Required).
	 */
	private String getLabel(String text, boolean required) {
		return required ? text + " (" + SyncEngine.localizeString(ctx, "Required") + ")" : text;
	}

	/**
	 * A null uri falls back to the theme's default icon, which onActivityCreated must have set
	 * first. The uri is placed inside a single-quoted script string, so a single quote in it is
	 * percent-encoded.
	 */
	private void setImage(String uri) {
		uri = uri == null ? defaultPhotoPath : getPhotoPath(activity, uri);
		// The # is encoded for the same fragment reason as in populate.
		uri = uri.replaceAll("#", Uri.encode("#")).replaceAll("'", "%27");
		// Swaps the thumbnail source and removes the empty class that populate sets when there is
		// no picture.
		tplForm.executeUiJavascript(activity, "(function(){$(\"img.photo-thumb\").attr(\"src\", '" + uri + "');$(\"a.photo-well\").removeClass(\"empty\");})()");
	}
	
	/**
	 * Chains the save through two JavaScript round trips. First the page checks required fields;
	 * on success, the next step asks whether anything changed, and only then is the version bumped
	 * and the form written. A failed check shows the required-fields message. When nothing
	 * changed, the saved message appears but nothing is written.
	 */
	private void saveProfile(final Uri saveUri)
	{		
		final PausedAction saveChangesAction = new PausedAction()
		{
			@Override
			public void resume(){ 
				//save profile version
				final SharedPreferences myPrefs = MyProfileFragment.getProfileData(ctx, isSharedProfile);
				SharedPreferences.Editor prefsEditor = myPrefs.edit();
				// The version counts saves that had changes. A missing key starts at 0, so the
				// first such save stores 1.
				prefsEditor.putInt(VERSION, myPrefs.getInt(VERSION, 0) + 1);
				prefsEditor.commit();
				saveAndExit(saveUri);
				}
				
			@Override
			public void cancel(){
					Toast.makeText( ctx, SyncEngine.localizeString(ctx, "Profile Saved"), Toast.LENGTH_SHORT).show();
				}				
		};
		
		
		PausedAction a = new PausedAction()
		{
			@Override
			public void resume() {
				
				// The completeness answer arrives on the bridge thread, so the next script call is
				// posted to the UI thread.
				activity.runOnUiThread(
						new Runnable(){
							public void run(){
				saveChanges(saveChangesAction);
				}});
				
			}
			
			@Override
			public void cancel(){ Toast.makeText( ctx, SyncEngine.localizeString(ctx, "MyProfileRequiredError", "All required fields have not been filled in."), Toast.LENGTH_SHORT).show(); }
			
		};
		
		requiredFieldCheck(a);
	}
	
	private void saveAndExit(Uri saveUri) {
		save(saveUri);
		Toast.makeText( ctx, SyncEngine.localizeString(ctx, "Profile Saved"), Toast.LENGTH_SHORT).show();
		
		Bundle args = getArguments();
		if (args != null && args.containsKey("treasureHunt")) {
			String huntUri = SyncEngine.urlscheme(ctx) + "://huntCode?";
			if (args.containsKey("hunt")) {
				huntUri += "hunt=" + args.getString("hunt") + "&";
			}
			huntUri += "code=" + args.getString("code");
		
			Intent intent = new Intent();
			intent.putExtra("uri", huntUri);
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}
	
	/**
	 * The action must be parked before the script runs, because the answer comes back later
	 * through onCompleteCheck.
	 */
	private void requiredFieldCheck(PausedAction a)
	{
		actionController.pauseAction(a);
		tplForm.executeJavascript("Android.onCompleteCheck( Template.myProfileIsComplete() );");
	}
	
	/**
	 * Parks the action; the page's answer arrives through onSaveChanges.
	 */
	private void saveChanges(PausedAction a)
	{
		actionController.pauseAction(a);
		tplForm.executeJavascript("Android.onSaveChanges( Template.myProfileHasChanged() );" );
		
	}
	/**
	 * Copies the submitted query parameters into the profile store and commits once. First name,
	 * last name and email are always written, with a missing one stored as an empty string. With
	 * custom fields, only names present in the submission are written; otherwise the six default
	 * extras are. Afterwards the form's baseline is reset, and the personal profile is pushed to
	 * the message center and uploaded, while a shared one is synced.
	 */
	private void save(Uri saveUri) {
		final SharedPreferences myPrefs = MyProfileFragment.getProfileData(ctx, isSharedProfile);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();

		// Every save clears the sharing acceptance flag.
		prefsEditor.putBoolean("acceptedProfileSharing", false);
		boolean publish = false;
		try {
			JSONObject params = TemplateForm.getQueryParams(saveUri.toString());
			prefsEditor.putString(FNAME, params.optString(FNAME));
			prefsEditor.putString(LNAME, params.optString(LNAME));
			prefsEditor.putString(EMAIL, params.optString(EMAIL));

			JSONObject show = SyncEngine.getShowRecord(ctx);
			if (show != null && show.has(CUSTOM_FIELDS_KEY)) {
				try {
					JSONArray fields = show.getJSONArray(CUSTOM_FIELDS_KEY);
					for (int i = 0; i < fields.length(); i++) {
						try {
							JSONObject field = fields.getJSONObject(i);
							String name = field.getString("name");
							if ("custom".equals(name)) {
								name = field.getString("custom_name");
							}

							if (params.has(name)) {
								Object value = params.opt(name);
								String values = null;
								// A multiselect submission can arrive as an array, which is joined
								// with commas; a single value arrives as a string and is stored as
								// is.
								if ("multiselect".equals(field.getString("type")) && ! (value instanceof String)) {
									if (value != null) {
										JSONArray valuesArray = (JSONArray) value;
										values = jsonArrayToListString(valuesArray);
									}
								} else {
									values = (String) value;
								}

								prefsEditor.putString(name, values);
							}
						} catch (JSONException jsonEx) { jsonEx.printStackTrace(); }
					}
				} catch (JSONException jex) { jex.printStackTrace(); }
			} else {
				prefsEditor.putString(JOBTITLE, params.optString(JOBTITLE));
				prefsEditor.putString(COMPANY, params.optString(COMPANY));
				prefsEditor.putString(PHONE, params.optString(PHONE));
				prefsEditor.putString(TWITTER, params.optString(TWITTER));
				prefsEditor.putString(FACEBOOK, params.optString(FACEBOOK));
				prefsEditor.putString(LINKEDIN, params.optString(LINKEDIN));
			}
			publish = params.optBoolean(PUBLISH_PROFILE, false);
			prefsEditor.putBoolean(PUBLISH_PROFILE, publish);
		} catch (JSONException e) {
			// If the parameters cannot be parsed, the picture and flags below are still committed.
			e.printStackTrace();
		}
		
		// The picture path is normalized before storing, so the next onSaveChanges compares paths
		// in the same form.
		prefsEditor.putString(PROFILE_PICTURE, getPhotoPath(activity, profilePictureUri));
		// PROFILE_EDITED later stops a badge link from overwriting the profile.
		prefsEditor.putBoolean(PROFILE_EDITED, true);
		prefsEditor.putBoolean(PROFILE_DIRTY, true);
		prefsEditor.commit();
		
		if (publish) { UserDatabase.logAction(activity, "Profile Published"); }

		UserDatabase.logAction(activity, "Profile Saved");
		// Makes the current form values the new baseline for the page's change check.
		updateInitialProfileData();
		if ( ! isSharedProfile) {
			MessageCenterFragment.getInstance((PanesActivity) activity).loadProfileData();
			new UploadUserDataTask(ctx, profilePictureUri).execute();
		} else {
			ShellUtils.syncStats(ctx, this, null);
		}
	}
	
	private void updateInitialProfileData(){
		tplForm.executeUiJavascript(activity, "(function(){Template.initialFormJSON = JSON.stringify( $('form').serializeArray() );return true;})()");
	}

	/**
	 * Joins array items with commas: ["a","b","c"] gives "a,b,c", and an empty array gives an
	 * empty string.
	 */
	private String jsonArrayToListString(JSONArray valuesArray) throws JSONException {
		StringBuilder valuesBuilder = new StringBuilder();
		for (int j = 0; j < valuesArray.length(); j++) {
			if (j > 0) { valuesBuilder.append(","); }
			valuesBuilder.append(valuesArray.getString(j));
		}

		return valuesBuilder.toString();
	}
	
	@Override
	public boolean overrideUrl(WebView view, String url) {
		boolean handled = true;
				
		Uri uri = Uri.parse(url);
		String baseURL = SyncEngine.urlscheme(ctx);
		if (baseURL.equals(uri.getScheme())) {
			if (uri.getHost().equals("submitForm")) {
				saveProfile(uri);
			} else if (uri.getHost().equals("uploadPhoto")) {
				onPhotoClick();
			} else if (uri.getHost().equals("linkBadge")) {
				linkAccount();
			} else {
				handled = super.shouldOverrideUrlLoading(view, url);								
			}
		} else {
			handled = super.shouldOverrideUrlLoading(view, url);								
		}

		return handled;
	}

	/**
	 * With a picture already set, offers Change, Delete or Cancel. Otherwise it goes to
	 * pictureSelection, which opens the picker directly because the picture is still null.
	 */
	private void onPhotoClick() {
		if (profilePictureUri != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(SyncEngine.localizeString(ctx, "Profile Picture"));
			builder.setMessage(SyncEngine.localizeString(ctx, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?"));
			builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Change"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					pickPicture();
				}
			});
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Delete"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Delete removes the picture from the sync engine, the field and the store,
					// then shows the theme icon.
					SyncEngine.deleteProfilePicture(ctx);
					profilePictureUri = null;
					getProfileData(ctx, isSharedProfile).edit().remove(PROFILE_PICTURE).commit();
					setImage(defaultPhotoPath);
				}
			});
			builder.show();
		} else {
			pictureSelection();
		}
	}

	/**
	 * Opens the gallery; the result comes back to onActivityResult with request code 1001.
	 */
	public void pickPicture() {
		((PanesActivity) activity).disableSplashScreen();
		Intent imageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(imageIntent, 1001);
	}

	/**
	 * Same dialog as onPhotoClick. Reached from there only when no picture is set, so in that path
	 * it opens the picker.
	 */
	private void pictureSelection() {
		if (profilePictureUri != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(SyncEngine.localizeString(ctx, "Profile Picture"));
			builder.setMessage(SyncEngine.localizeString(ctx, "You have already selected a profile picture. Would you like to pick a different picture, delete your picture, or cancel?"));
			builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Change"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					pickPicture();
				}
			});
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Delete"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SyncEngine.deleteProfilePicture(ctx);
					profilePictureUri = null;
					getProfileData(ctx, isSharedProfile).edit().remove(PROFILE_PICTURE).commit();
					setImage(defaultPhotoPath);
				}
			});
			builder.show();
		} else {
			pickPicture();
		}
	}

	/**
	 * Asks for a badge number and last name, fetches the matching profile from the badge service,
	 * and writes it into the store. Both inputs are URI-encoded into the query. The reply is
	 * ignored once the profile has been edited, so a link never overwrites the user's edits.
	 */
	private void linkAccount() {
		final SharedPreferences myPrefs = MyProfileFragment.getProfileData(ctx, isSharedProfile);
		final SharedPreferences.Editor prefsEditor = myPrefs.edit();

		View v = LayoutInflater.from(ctx).inflate(R.layout.link_badge_dialog, null);
		final TextView badgeField = (TextView) v.findViewById(R.id.badge);
		final TextView lastNameField = (TextView) v.findViewById(R.id.last_name);

		new AlertDialog.Builder(ctx)
		.setTitle("Link Account")
		.setView(v)
		.setPositiveButton("Link", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String badge = badgeField.getText().toString();
				String lastName = lastNameField.getText().toString();
				String urlStr = "https://m.badge-link.example/" + SyncEngine.abbreviation(ctx) +
						"linkBadge?device_id=" + SyncEngine.getDeviceId(activity) +
						"&badge=" + Uri.encode(badge) +
						"&lastName=" + Uri.encode(lastName);

				new AsyncTask<String, Void, JSONObject>() {
					@Override
					protected JSONObject doInBackground(String... urls) {
						// obj stays null on any exception or an unreadable reply, which counts as failure.
						JSONObject obj = null;

						HttpURLConnection c = null;
						BufferedReader reader = null;
						try {
							URL url = new URL(urls[0]);
				            c = (HttpURLConnection)url.openConnection();
				            // Allows 30 seconds to connect and 60 seconds to read before the
				            // request fails.
				            c.setConnectTimeout(30000);
				            c.setReadTimeout(60000);
				            c.setRequestMethod("GET");
				            c.addRequestProperty("Content-Type", "application/json");
				            c.setDoInput(true);
				            c.connect();

				            StringBuilder b = new StringBuilder();
				            reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				            String oneLine;
				            while ((oneLine = reader.readLine()) != null) {
				            	b.append(oneLine).append('\n');
				            }

				            obj = new JSONObject(b.toString());
						} catch (Exception e) { } finally {
							try {
								if (reader != null) reader.close();
							} catch (IOException e) {
							}
							if (c != null) c.disconnect();
						}
						return obj;
					}

					@Override
					protected void onPostExecute(JSONObject obj) {
						// A reply without an error key counts as a failure, since the default is
						// true; the reply must say error false to be used.
						boolean error = obj == null || obj.optBoolean("error", true);

						if (error || myPrefs.getBoolean(PROFILE_EDITED, false)) {
							showError();
							return;
						} else {
							try {
								JSONObject profile = obj.getJSONObject("profile");
								prefsEditor.putString(FNAME, profile.optString("first_name", ""));
								prefsEditor.putString(LNAME, profile.optString("last_name", ""));
								prefsEditor.putString(EMAIL, profile.optString("email", ""));

								// The extra fields are copied only for a shared profile or when
								// the show has no custom fields.
								if (isSharedProfile || ! SyncEngine.getShowRecord(ctx).has(CUSTOM_FIELDS_KEY)) {
									prefsEditor.putString(JOBTITLE, profile.optString("title", ""));
									prefsEditor.putString(COMPANY, profile.optString("company", ""));
									prefsEditor.putString(PHONE, profile.optString("phone", ""));
									prefsEditor.putString(TWITTER, profile.optString(TWITTER, ""));
									prefsEditor.putString(FACEBOOK, profile.optString(FACEBOOK, ""));
									prefsEditor.putString(LINKEDIN, profile.optString(LINKEDIN, ""));
								}

								// A reply without a version is stored as version 1.
								prefsEditor.putInt("profile_version", profile.optInt("version", 1));
								prefsEditor.commit();
							} catch (JSONException e) {
								e.printStackTrace();
								showError();
							}
						}
					}
				}.execute(urlStr);
			}
		})
		.setNegativeButton("Cancel", null)
		.create().show();
	}
	
	private void showError() {
		new AlertDialog.Builder(ctx)
		.setTitle(SyncEngine.localizeString(ctx, "Error"))
		.setMessage(SyncEngine.localizeString(ctx, "Your badge could not be linked. Please re-check your settings and try again."))
		.setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
		.create().show();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Uri uri = Uri.parse(profilePictureUri);
		return new CursorLoader(
				ctx, uri, projection, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		String fileImagePath;
		if(cursor != null){
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			fileImagePath = cursor.getString(column_index);
		}else{
			Uri uri = Uri.parse(profilePictureUri);
			fileImagePath = uri.getPath();
		}
		setImage(getPhotoPath(ctx, profilePictureUri));
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	
	}	
	
	/**
	 * Answer from the page's completeness check. True resumes the parked action and false cancels
	 * it.
	 */
	private void onCompleteCheck( boolean result )
	{
		if(result)
		{
			actionController.continueAction();
		}
		else
		{
			actionController.cancelAction();
		}
	}
	
	private void onSaveChanges(boolean changed)
	{
		SharedPreferences myPrefs = MyProfileFragment.getProfileData(ctx, isSharedProfile);
		String oldPP = myPrefs.getString(PROFILE_PICTURE, "");
		String newPP = getPhotoPath(activity, profilePictureUri);
		if(newPP == null) newPP = "";
		boolean picChanged = !oldPP.equals(newPP);
		
		if( changed || picChanged)
			{ actionController.continueAction();}
		else
			{ actionController.cancelAction(); }
	}
	
	/**
	 * Collects the import sources the feature flags allow: contacts for either profile, and
	 * Facebook and LinkedIn only for the personal one. With no sources it returns silently. After
	 * the overwrite warning, a single source runs directly and several open a selection list.
	 */
	public void importContact()
	{
		final ArrayList<String> importOptions = new ArrayList<String>();
		
		if( (isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "MSAImportfromContacts", true)) ||
			(!isSharedProfile && SyncEngine.isFeatureEnabled(ctx, "importContactToProfile", true))){
			importOptions.add(SyncEngine.localizeString(ctx, "Contacts"));
		}
		
		if(!isSharedProfile)
		{
			if(SyncEngine.isFeatureEnabled(ctx, "importFacebookToProfile", false))
			{
				importOptions.add(SyncEngine.localizeString(ctx, "Facebook"));
			}
			
			if( SyncEngine.isFeatureEnabled(ctx, "importLinkedInToProfile", false))
			{
				importOptions.add(SyncEngine.localizeString(ctx, "Linkedin"));
			}
		}
		
		if( importOptions.size() == 0)
		{
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "Import Profile"));
		builder.setMessage(SyncEngine.localizeString(ctx, "profileImportWarning", "Importing will overwrite unsaved changes. Are you sure you want to continue?"));
		builder.setPositiveButton(SyncEngine.localizeString(ctx, "Import Profile"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			  
				if( importOptions.size() == 1)
				{
					doImportAction(importOptions.get(0));
					return;
				}
				else
				{													
					String options[] = new String[importOptions.size()];
					options = importOptions.toArray(options);
					
					showImportSelectionDialog(options);
				}
			}
		});
		
		builder.setNegativeButton( SyncEngine.localizeString(ctx, "Cancel"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.show();

	}

	
	private void showImportSelectionDialog(final String[] options)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(SyncEngine.localizeString(ctx, "Import From"));
		builder.setNegativeButton( SyncEngine.localizeString(ctx, "Cancel"), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int id) {
				
				// The index is bounds-checked before the chosen label is read.
				if(options.length == 0 || id < 0 || id >= options.length)
				{
					return;
				}
				
				String selection = options[id];
				
				doImportAction(selection);
			}
		});
		builder.show();
	}
	
	/**
	 * Matches the chosen label against the same localized strings that importContact added, so the
	 * two must stay identical.
	 */
	private void doImportAction(String selection)
	{
		if (activity instanceof PanesActivity) {
			((PanesActivity) activity).disableSplashScreen();
		}
		
		if(SyncEngine.localizeString(ctx, "Contacts").equals(selection)){
			importFromContacts();
		}else if(SyncEngine.localizeString(ctx, "Facebook").equals(selection)){
			facebookLogin();
		}else if(SyncEngine.localizeString(ctx, "Linkedin").equals(selection)){
			linkedinImport();
		}

	}
	
	/**
	 * The picked contact comes back with request code 1002.
	 */
	private void importFromContacts() {
		startActivityForResult(mContactAbstractor.getPickContactIntent(), 1002);
	}
	
	/**
	 * Logs out of any linked Facebook session first so that the login activity starts fresh; the
	 * result comes back with code 1003.
	 */
	private void facebookLogin() {
		if (FacebookLogin.isLinked(ctx)) {
			FacebookLogin.callFacebookLogout(ctx);
		}
		startActivityForResult(new Intent(ctx, FacebookLogin.class), 1003);
	}
	
	private void linkedinImport() {
	    // The result comes back with request code 1004.
	    Intent i = new Intent(ctx, LinkedinLogin.class);
	    startActivityForResult(i, 1004);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
			onPictureResult(data);
		} else if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
			onPickContactResult(data);
		} else if (requestCode == 1003) {
			onFacebookImportResult(resultCode, data);
		} else if (requestCode == 1004) {
		    onLinkedInImportResult(resultCode);
		}
	}
	
	/**
	 * Previews a picked image in a dialog before it becomes the profile picture. The image is
	 * decoded twice, first for its bounds only and then with an even sample size. Choosing Use
	 * only sets profilePictureUri and starts the loader; the store is written on the next save.
	 */
	private void onPictureResult(Intent data) {
		try {			
			final Uri selectedImage = Uri.parse( getPhotoPath( activity, data.getData().toString() ) );
			final BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPurgeable = true;
			o.inInputShareable = true;
			o.inJustDecodeBounds = true;
			System.gc();

			Bitmap temp = null;
			// URIs containing # skip direct decoding and are shown through the image loader
			// instead.
			if( !selectedImage.toString().contains("#") ){

				InputStream is = ctx.getContentResolver().openInputStream(selectedImage);

				BitmapFactory.decodeStream(is, null, o);
				is.close();
				int scale = 0;

				//the bounds decoded above give the dimensions to scale from
				if (o.outHeight > PROFILE_PIC_MAX_SIZE || o.outWidth > PROFILE_PIC_MAX_SIZE) {
					// The sample size is the ratio of the longer side to 300, rounded and then
					// raised to an even number. For example, 1200x900 gives 4; 1500x1000 gives 5,
					// raised to 6; 400x200 gives 1, raised to 2. Images within 300 on both sides
					// keep a scale of 0 and decode at full size.
					float originalScale = (float)Math.max(o.outHeight, o.outWidth) / (float)PROFILE_PIC_MAX_SIZE;
					scale = Math.round(originalScale);
					if (scale % 2 != 0) { scale += 1; }
				}

				try {
					//Decode bitmap with inSampleSize set
					final BitmapFactory.Options o2 = new BitmapFactory.Options();
					is = ctx.getContentResolver().openInputStream(selectedImage);

					// The sample size is set only above 1, since the decoder treats smaller values
					// as 1 anyway.
					if (scale > 1) {
						o2.inSampleSize = scale;
					}
					temp = BitmapFactory.decodeStream(is, null, o2);
					is.close();
				} catch (OutOfMemoryError e1) { e1.printStackTrace(); Rollbar.reportException(e1); }
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(SyncEngine.localizeString(ctx, "Profile Picture"));

			final ImageView imageView = new ImageView(ctx);
			boolean useImageLoader = true;
			imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			
		    if(temp != null){
				try {
					Bitmap profileBitmap = temp;
					// Before preview, the decoded bitmap goes through Utils' scaling to 300 and
					// then its rotation step.
					profileBitmap = Utils.scaleImage(profileBitmap, (float) PROFILE_PIC_MAX_SIZE);
					profileBitmap = Utils.autoRotateBitmap(ctx, profileBitmap, selectedImage);
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);						
					imageView.setImageBitmap(profileBitmap);
					useImageLoader = false;
				} catch(OutOfMemoryError merr) { merr.printStackTrace(); Rollbar.reportException(merr); } catch (Exception ex) { ex.printStackTrace();  Rollbar.reportException(ex);}
			}
			//fall back to the image loader when the bitmap could not be decoded directly
			if(useImageLoader){
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
				DisplayImageOptions options = ListUtils.getListDisplayImageOptions();
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageLoader.displayImage(getPhotoPath(ctx, selectedImage.toString()), imageView, options);
			}	

			builder.setView(imageView);
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Use"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					// Stores the normalized path; the loader then refreshes the thumbnail through
					// onLoadFinished.
					profilePictureUri = getPhotoPath(ctx, selectedImage.toString());
					if (!loaderInitialized) {
						loaderInitialized = true;
						activity.getSupportLoaderManager().initLoader(0, null, MyProfileFragment.this);
					} else {
						activity.getSupportLoaderManager().restartLoader(0, null, MyProfileFragment.this);
					}
				}
			});
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Change"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					pickPicture();
				}
			});
			builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies a picked contact into the store, then refreshes the form and uploads. The display
	 * name is split on whitespace, so "Ana Maria Lopez" gives first name Ana and last name Maria.
	 * Email, phone, company and title overwrite stored values only when non-empty. A contact
	 * without a display name changes nothing.
	 */
	private void onPickContactResult(Intent data) {
		UserDatabase.logAction(ctx, "Contact Profile Import");
		ContentResolver contentResolver = activity.getContentResolver();
		ContactInfo contactInfo = mContactAbstractor.loadContact(contentResolver, data.getData());
		if (contactInfo.getDisplayName() != null) {
			SharedPreferences myPrefs = MyProfileFragment.getProfileData(ctx, isSharedProfile);
			SharedPreferences.Editor prefsEditor = myPrefs.edit(); 
			String[] contactName = contactInfo.getDisplayName().split("\\s+");
			if (contactName.length > 0 && contactName[0] != null) { prefsEditor.putString(FNAME, contactName[0]); }
			if (contactName.length > 1 && contactName[1] != null) { prefsEditor.putString(LNAME, contactName[1]); }
			if (contactInfo.getEmailAddress() != null && contactInfo.getEmailAddress().length() > 0) { prefsEditor.putString(EMAIL, contactInfo.getEmailAddress()); }
			if (contactInfo.getPhoneNumber() != null && contactInfo.getPhoneNumber().length() > 0) { prefsEditor.putString(PHONE, contactInfo.getPhoneNumber()); }
			if (contactInfo.getCompany() != null && contactInfo.getCompany().length() > 0) { prefsEditor.putString(COMPANY, contactInfo.getCompany()); }
			if (contactInfo.getTitle() != null && contactInfo.getTitle().length() > 0) { prefsEditor.putString(JOBTITLE, contactInfo.getTitle()); }
			
			try {
				// load contact's photo if available
				long contactID = getContactId(data);
				if( contactID > -1)
				{
					Bitmap bmp = loadContactPhoto(contentResolver, contactID);
					if( bmp != null)
					{
						String imageURIString = getImageUri(activity, bmp).toString();
						prefsEditor.putString(PROFILE_PICTURE, imageURIString );
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			prefsEditor.commit();
		} else { return; }
		
		importSave();
	}
	
	/**
	 * Parses the text after the last slash of the result URI, so .../contacts/42 gives 42; with no
	 * slash it returns -1. Non-numeric text throws NumberFormatException, which the caller's catch
	 * absorbs.
	 */
	private long getContactId(Intent data)
	{
		String dataString = data.getDataString();
		for (int i = dataString.length() - 1; i >= 0; i--) { if (dataString.charAt(i) == '/') { return Long.parseLong(dataString.substring(i + 1, dataString.length())); } }
		return -1;
	}
	
	/**
	 * Returns null when the contact has no photo stream.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long  id) throws IOException {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
        if (input == null) {
            return null;
        }
        Bitmap bmp = BitmapFactory.decodeStream(input);
        input.close();
        return bmp;
    }
	
	/**
	 * Reloads the picture and fields from preferences into the open form, then uploads them.
	 */
	private void importSave() {
		repopulate();
		// Uploads using profilePictureUri as repopulate has just refreshed it.
		new UploadUserDataTask(ctx, profilePictureUri).execute();
	}

	/**
	 * Refills the open form from the store without rebuilding it. It then makes the refilled
	 * values the change-check baseline so that imported data does not count as unsaved edits.
	 */
	private void repopulate() {
		loadProfilePicture();
		setImage(getPhotoPath(ctx, profilePictureUri));
		loadFields(true);
    	updateInitialProfileData();
	}

	/**
	 * Parses the fb_profile extra as JSON, merges it into the store, then refreshes the form and
	 * uploads. A cancel is silent, while any other non-OK result shows an error toast. A parse
	 * error stops the whole import.
	 */
	private void onFacebookImportResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			UserDatabase.logAction(ctx, "Facebook Profile Import");
			try {
				JSONObject fbProfile = new JSONObject(data.getStringExtra("fb_profile"));

				final SharedPreferences myPrefs = MyProfileFragment.getProfileData(ctx, isSharedProfile);
				SharedPreferences.Editor prefsEditor = myPrefs.edit();

				// Facebook values only fill fields that are missing or empty. The profile URL is
				// written whenever present.
				if(!myPrefs.contains("first_name") || myPrefs.getString("first_name", "").length() == 0){
				  prefsEditor.putString(FNAME, fbProfile.optString("fb_first_name"));
				}
				
				if(!myPrefs.contains("last_name") || myPrefs.getString("last_name", "").length() == 0){
				  prefsEditor.putString(LNAME, fbProfile.optString("fb_last_name"));
				}
				
				if(!myPrefs.contains("email") || myPrefs.getString("email", "").length() == 0){
				  prefsEditor.putString(EMAIL, fbProfile.optString("fb_email"));
				}
				
				if(!myPrefs.contains("company") || myPrefs.getString("company", "").length() == 0){
				  prefsEditor.putString(COMPANY, fbProfile.optString("fb_company"));
				}
				
				if(!myPrefs.contains("title") || myPrefs.getString("title", "").length() == 0){
				  prefsEditor.putString(JOBTITLE, fbProfile.optString("fb_title"));
				}
				
				// The picture is fetched asynchronously and may arrive after the form refresh
				// below.
				if(fbProfile.has("fb_id"))
				{
					String fb_id = fbProfile.getString("fb_id");
					importFbPicture(fb_id);
				}
				
				if(fbProfile.has("fb_url")){
				  prefsEditor.putString(FACEBOOK, fbProfile.optString("fb_url"));
				}
	
				JSONObject show = SyncEngine.getShowRecord(ctx);
				if (show.has(CUSTOM_FIELDS_KEY)) {
					JSONArray fields = show.optJSONArray(CUSTOM_FIELDS_KEY);
					for (int i = 0; i < fields.length(); i++) {
						try {
							JSONObject field = fields.getJSONObject(i);
							String name = field.optString("name");
							if (name.equals("custom")) {
								name = field.optString("custom_name");
							}

							// Any existing key, even one with an empty value, keeps that custom
							// field out of the merge. The default fields above, by contrast, also
							// fill empty values.
							if( myPrefs.contains(name) ) continue;
							
							String type = field.optString("type");
							if ( "separator".equals(type) || ! fbProfile.has(name)) continue;

							if (! "multiselect".equals(type)) {
								String value = fbProfile.optString(name);
								if (value != null) {
									prefsEditor.putString(name, value);
								}
							} else {
								JSONArray values = fbProfile.optJSONArray(name);
								if (values != null) {
									String value = jsonArrayToListString(values);
									prefsEditor.putString(name, value);
								}
							}
						} catch (JSONException jex) {}
					}
				}
				
				prefsEditor.commit();
				importSave();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (resultCode != Activity.RESULT_CANCELED) {
			Toast.makeText( ctx , SyncEngine.localizeString( ctx, "Error importing Facebook profile"), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Fetches the Facebook picture only when no picture is set yet. The result is saved and shown
	 * only if the fragment is still attached and its activity is neither finishing nor changing
	 * configuration.
	 */
	private void importFbPicture(final String userFacebookId)
	{
		 if (profilePictureUri == null) {
			 
			 AsyncTask<Void,Void,Bitmap> getpic = new AsyncTask<Void, Void, Bitmap>() {
		
				@Override
				protected Bitmap doInBackground(Void... arg0) {
					
					Bitmap profile_pic = null;
					
					if (userFacebookId == null) { return null; }

					// Requests a 500 by 500 rendition of the picture by user id.
					String profilePicURL = String.format("https://graph.facebook.com/%s/picture?width=500&height=500", userFacebookId);

					try {
						final InputStream in = new URL(profilePicURL).openStream();
						profile_pic = BitmapFactory.decodeStream(in);
						in.close();
					} catch(Exception e) {e.printStackTrace();}
					
					return profile_pic;
				}
				
				@Override
				protected void onPostExecute(Bitmap profile_pic)
				{
					if (profile_pic != null && !activity.isChangingConfigurations() && ! activity.isFinishing() && isAdded()) {
						Uri imageURI = getImageUri(activity, profile_pic);
						if (imageURI == null) { return; }
	
						profilePictureUri = getPhotoPath(ctx, imageURI.toString());
						final SharedPreferences myPrefs = MyProfileFragment.getProfileData(ctx, isSharedProfile);
						SharedPreferences.Editor prefsEditor = myPrefs.edit();
						prefsEditor.putString(PROFILE_PICTURE, profilePictureUri);
						prefsEditor.commit();
						setImage(profilePictureUri);
					}
				}
			};
			
			getpic.execute();
	
		}
	}
	
	/**
	 * Saves the bitmap through Utils under the FBProfile name and returns its URI; contact photos
	 * use the same name.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		return Utils.getImageUri(inContext, inImage, "FBProfile");
	}
	
	/**
	 * The LinkedIn login activity writes the store itself, so on success the form is only
	 * refilled. Any other result, including a cancel, shows an error toast.
	 */
	private void onLinkedInImportResult(int resultCode) {
	    if(resultCode == Activity.RESULT_OK){
	        UserDatabase.logAction(ctx, "Linkedin Profile Import");
			repopulate();
	    }else{
	        Toast.makeText(ctx , SyncEngine.localizeString(ctx, "Error importing Linkedin profile"), Toast.LENGTH_SHORT).show();
	    }
	}

	/**
	 * Shared profiles live in the shell-level FM_Shared_Profile store and personal ones in
	 * FM_Profile. Every read and write in this class goes through this choice except in
	 * profileFilledOut and UploadUserDataTask, which open FM_Profile directly.
	 */
	public static SharedPreferences getProfileData(Context ctx, boolean shared) {
		return shared ? ShellUtils.getShellSharedPreferences(ctx, "FM_Shared_Profile", Context.MODE_PRIVATE) : ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
	}
	
	/**
	 * Sends the personal profile to the server, uploads the picture, then stores the picture path.
	 * The path is captured at construction, so later changes to the fragment's field do not affect
	 * a running upload. Does nothing for a shared profile.
	 */
	private class UploadUserDataTask extends AsyncTask<Void, Void, Void> {
		Context ctx;
		String profilePictureUri;
		
		public UploadUserDataTask(Context ctx, String profilePictureUri) {
			this.ctx = ctx;
			this.profilePictureUri = profilePictureUri;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (! isSharedProfile) {
				SyncEngine.sendUserInformation(ctx);
				if (profilePictureUri != null) {
					SyncEngine.uploadProfilePicture(ctx, Uri.parse(getPhotoPath(ctx, profilePictureUri)));
					SharedPreferences myPrefs = ShellUtils.getSharedPreferences(ctx, "FM_Profile", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = myPrefs.edit();
					prefsEditor.putString(PROFILE_PICTURE, profilePictureUri);
					prefsEditor.commit();
				}
			}
			
			return null;
		}
		
	}

	@Override
	public void onBackPressed(boolean hardwareButton)
	{
		// Back does not leave directly. The page reports whether the form changed, and
		// hasProfileChanged decides what happens.
		tplForm.executeJavascript("Android.hasProfileChanged( Template.myProfileHasChanged() );");
	}
	
	/**
	 * Unsaved changes need the user's confirmation before the fragment is popped; without changes
	 * it pops at once.
	 */
	public void hasProfileChanged(boolean changed)
	{
		if(changed)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(SyncEngine.localizeString(activity, "Profile Modified") );
			builder.setMessage(SyncEngine.localizeString(activity, "Are you sure you want to cancel your changes to the profile?"));
		 	builder.setPositiveButton(SyncEngine.localizeString(activity, "Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					dialog.dismiss();
					MyProfileFragment.this.popLastFragment();
				}
			});
		    builder.setNegativeButton(SyncEngine.localizeString(activity, "No"), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int id) {
		    		dialog.dismiss();
		    	}
		    });
		    
		    builder.setCancelable(true);
		    builder.show();
		}
		else
		{
			MyProfileFragment.this.popLastFragment();
		}
	}

}
