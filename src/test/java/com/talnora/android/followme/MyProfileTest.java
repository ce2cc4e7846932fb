package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.Template.TemplateForm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The profile screen on the MyProfile activity; the page's script answers are played by calling "Android". */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
	private PausedExecutorService tasks;
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * This is the preference file the screen saves into and profileFilledOut reads. Tests seed it
	 * before opening the screen.
	 */
	private final SharedPreferences prefs = ctx.getSharedPreferences("FM_Profile", Context.MODE_PRIVATE);
	/**
	 * Web view of the most recently loaded profile pane. load() sets it, and submit() and page()
	 * use it.
	 */
	private WebView web;

	@Before
	public void setUp() {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Each test starts with the server down. Only the first test starts it, and the badge test
		// expects a failed link in this state.
		TestShow.serverDown();
	}

	@After
	public void tearDown() {
		tasks.shutdownNow();
		TestShow.stopServer();
	}

	/** A hunt code with no profile opens MyProfile for result; an incomplete form is refused, a filled one saved, uploaded and handed back as the hunt link; reopening shows it; back with changes asks. */
	@Test
	public void profileFromHuntSavesReturnsHuntLinkAndReopensFilled() throws Exception {
		TestShow.startServer();
		// Only this test syncs, and the sync must succeed before the hunt link is opened.
		assertTrue(TestShow.sync(ctx));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FMUriLauncher.launchUri(host, Uri.parse("ila2015://huntCode?hunt=H1&code=C1"));
		// With no profile stored, the hunt code link shows a dialog. Its neutral button leads to
		// the profile screen, which is started for a result.
		click(DialogInterface.BUTTON_NEUTRAL);
		Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
		// The recorded intent is built into a real MyProfile activity so that both the form and
		// the returned result can be checked.
		MyProfile screen = Robolectric.buildActivity(MyProfile.class, open).setup().get();
		load(screen);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The form submits by GET to the submitForm link with browser validation off. The values
		// arrive as a query string, and the app checks them itself.
		assertTrue(page.contains("<form action=\"ila2015://submitForm\" method=\"get\" novalidate>"));
		assertTrue(page.contains("placeholder=\"First Name (Required)\""));
		assertTrue(page.contains("<input type=\"tel\" name=\"phone\" value=\"\" placeholder=\"Phone\" data-required=\"true\""));

		// With every field empty, the page answers false to the completeness check. The app then
		// shows a toast and stores nothing.
		submit("first_name=&last_name=&email=&title=&company=&phone=&twitter_profile=&facebook_profile=&linkedin_profile=");
		page("onCompleteCheck", false);
		assertEquals("All required fields have not been filled in.", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("first_name"));

		// In form encoding, '+' decodes to a space and %40 to '@', as the stored last name and
		// e-mail show.
		submit("first_name=Ann&last_name=Lee+Smith&email=ann%40example.org&title=Pilot&company=ACME&phone=%2B49+30+2&twitter_profile=&facebook_profile=&linkedin_profile=");
		// Each save step is a JavaScript call into the page whose answer returns through the
		// Android interface: completeness comes first, then whether anything changed.
		assertEquals("javascript:Android.onCompleteCheck( Template.myProfileIsComplete() );", shadowOf(web).getLastLoadedUrl());
		page("onCompleteCheck", true);
		assertEquals("javascript:Android.onSaveChanges( Template.myProfileHasChanged() );", shadowOf(web).getLastLoadedUrl());
		// A true answer saves the profile. Fields are written decoded, profile_version becomes 1
		// and profile_edited becomes true, and the profile is uploaded. Because the screen was
		// opened from the hunt, it finishes with RESULT_OK and puts the hunt link in the 'uri'
		// extra.
		page("onSaveChanges", true);
		assertEquals("Profile Saved", ShadowToast.getTextOfLatestToast());
		assertEquals("Lee Smith", prefs.getString("last_name", null));
		assertEquals("ann@example.org", prefs.getString("email", null));
		assertEquals("Pilot", prefs.getString("title", null));
		assertEquals(1, prefs.getInt("profile_version", 0));
		assertTrue(prefs.getBoolean("profile_edited", false));
		assertTrue(MyProfileFragment.profileFilledOut(ctx));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("ila2015://huntCode?hunt=H1&code=C1", shadowOf(screen).getResultIntent().getStringExtra("uri"));
		// Exactly one upload reaches the stub server's profiles directory, and it holds the
		// company in JSON.
		File[] uploads = new File(TestShow.showDir, "ila2015/profiles").listFiles();
		assertEquals(1, uploads.length);
		assertTrue(new String(Files.readAllBytes(uploads[0].toPath()), "UTF-8").contains("\"company\":\"ACME\""));

		// The plain profile link starts MyProfile without expecting a result. The form is filled
		// from the saved preferences.
		FMUriLauncher.launchUri(host, Uri.parse("ila2015://profile"));
		screen = Robolectric.buildActivity(MyProfile.class, shadowOf(host).getNextStartedActivity()).setup().get();
		load(screen);
		page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("name=\"last_name\" value=\"Lee Smith\""));
		assertTrue(page.contains("name=\"company\" value=\"ACME\""));
		// Back first asks the page whether the profile changed. A true answer keeps the screen
		// open behind the Profile Modified dialog, and the dialog's positive button finishes it.
		screen.onBackPressed();
		assertEquals("javascript:Android.hasProfileChanged( Template.myProfileHasChanged() );", shadowOf(web).getLastLoadedUrl());
		page("hasProfileChanged", true);
		assertEquals("Profile Modified", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(screen.isFinishing());
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	/** profile_fields give the controls (keyboard, selects with the stored choices, toggle, separator); a save stores a multiselect comma-joined and the toggle's "false". */
	@Test
	public void customFieldsRenderStoredValuesAndSave() throws Exception {
		// profile_fields define the form: a required first_name, a phone with a tel keyboard, and
		// a multiselect stored under its custom_name 'topics'. They also add a single select, a
		// toggle, a multiline field and a separator heading.
		show("{\"profile_fields\":[{\"name\":\"first_name\",\"type\":\"singleline\",\"caption\":\"First\",\"required\":true},"
				+ "{\"name\":\"phone\",\"type\":\"singleline\",\"caption\":\"Phone\",\"keyboard_type\":\"tel\"},"
				+ "{\"name\":\"custom\",\"custom_name\":\"topics\",\"type\":\"multiselect\",\"caption\":\"Topics\",\"options\":[\"Drones\",\"Space\",\"Jets\"]},"
				+ "{\"name\":\"diet\",\"type\":\"singleselect\",\"caption\":\"Diet\",\"options\":[\"Veg\",\"Any\"]},"
				+ "{\"name\":\"news\",\"type\":\"toggle\",\"caption\":\"News\"},{\"name\":\"about\",\"type\":\"multiline\",\"caption\":\"About\"},"
				+ "{\"name\":\"sep\",\"type\":\"separator\",\"caption\":\"More\"}]}");
		// These stored values should appear in the form. 'Space,Jets' selects two options, 'Any'
		// selects the single choice, 'true' checks the toggle, and 'A & B' is HTML-escaped inside
		// the textarea.
		prefs.edit().putString("topics", "Space,Jets").putString("diet", "Any").putString("news", "true").putString("about", "A & B").commit();
		load(Robolectric.buildActivity(MyProfile.class).setup().get());
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<input type=\"text\" name=\"first_name\" value=\"\" placeholder=\"First\" data-required=\"true\""));
		assertTrue(page.contains("<input type=\"tel\" name=\"phone\""));
		assertTrue(page.contains("<select multiple name=\"topics\" data-required=\"false\" onchange=\"Template.syncEmpty(this)\" ><option value=\"Drones\" >Drones</option>"
				+ "<option value=\"Space\" selected>Space</option><option value=\"Jets\" selected>Jets</option></select>"));
		assertTrue(page.contains("<option value=\"Any\" selected>Any</option>"));
		assertTrue(page.contains("name=\"news\" value=\"true\" checked"));
		assertTrue(page.contains(">A &amp; B</textarea>"));
		assertTrue(page.contains("<h3 class=\"separator\">More</h3>"));

		// topics is repeated, which gives an array that is stored comma-joined as 'Drones,Jets'.
		// news=false is stored as the string 'false'.
		submit("first_name=Ann&phone=123&topics=Drones&topics=Jets&diet=Veg&news=false&about=Hi+there");
		page("onCompleteCheck", true);
		page("onSaveChanges", true);
		assertEquals("Drones,Jets", prefs.getString("topics", null));
		assertEquals("false", prefs.getString("news", null));
		assertEquals("Hi there", prefs.getString("about", null));
		assertEquals("123", prefs.getString("phone", null));
	}

	/** Custom required fields decide (email joins them when leads are on); without them first, last name and email, or with leads email or phone. */
	@Test
	public void profileFilledOutRules() throws Exception {
		// Stored: first and last name, phone and the custom badge, but no e-mail.
		prefs.edit().putString("first_name", "Ann").putString("last_name", "Lee").putString("phone", "1").putString("badge", "7").commit();
		// The required custom field badge is filled, and a required flag written as the string
		// 'TRUE' counts. The profile counts as filled even though the e-mail is missing, because
		// that field is not required and the required separator is not counted.
		record("{\"profile_fields\":[{\"name\":\"custom\",\"custom_name\":\"badge\",\"type\":\"singleline\",\"required\":\"TRUE\"},{\"name\":\"email\",\"type\":\"singleline\"},{\"name\":\"x\",\"type\":\"separator\",\"required\":true}]}");
		assertTrue(MyProfileFragment.profileFilledOut(ctx));
		// With leads on, email joins the required fields. No e-mail is stored, so the profile is
		// not filled.
		record("{\"features\":{\"leads\":true},\"profile_fields\":[{\"name\":\"email\",\"type\":\"singleline\"}]}");
		assertFalse(MyProfileFragment.profileFilledOut(ctx));
		// With leads on and no custom required fields, an e-mail or a phone is enough, and a phone
		// is stored.
		record("{\"features\":{\"leads\":true},\"profile_fields\":[]}");
		assertTrue(MyProfileFragment.profileFilledOut(ctx));
		// With no record, first name, last name and e-mail are required, and the e-mail is still
		// missing.
		record("{}");
		assertFalse(MyProfileFragment.profileFilledOut(ctx));
		// A last name of only spaces counts as empty, while spaces around the e-mail do not stop
		// the profile from counting once the last name is restored.
		prefs.edit().putString("email", " a@b.c ").putString("last_name", " ").commit();
		assertFalse(MyProfileFragment.profileFilledOut(ctx));
		prefs.edit().putString("last_name", "Lee").commit();
		assertTrue(MyProfileFragment.profileFilledOut(ctx));
	}

	/** The action-bar import button's Contacts choice picks a contact; its name, e-mail, phone, company and title fill the profile. */
	@Test
	public void contactImportFillsProfile() throws Exception {
		show("{}");
		// The Contacts provider below answers under the contacts authority.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		MyProfile screen = Robolectric.buildActivity(MyProfile.class).setup().get();
		MyProfileFragment profile = load(screen);
		// The first action-bar item is the import button, and the positive button of its dialog
		// chooses Contacts.
		profile.actionbarMenuItems.get(0).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		// The picker returns contact 42. Its three-word display name yields the first word as the
		// first name and the second word as the last name. The e-mail, phone and organization rows
		// fill the remaining fields.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/42")));
		// The import completes only after the settle has run the paused tasks, so the preferences
		// are read after it.
		TestShow.settle(tasks);
		assertEquals("Mary", prefs.getString("first_name", null));
		assertEquals("Ann", prefs.getString("last_name", null));
		assertEquals("mary@example.org", prefs.getString("email", null));
		assertEquals("+49 30 1", prefs.getString("phone", null));
		assertEquals("ACME", prefs.getString("company", null));
		assertEquals("Pilot", prefs.getString("title", null));
	}

	/** The photo opens the pictures of shared storage; a contact's photo replaces an older picture and stays stored. */
	@Test
	public void pictureFromGalleryAndContactPhoto() throws Exception {
		show("{}");
		// An older picture URI is stored so that the test can see it replaced.
		prefs.edit().putString("FM_Profile_Picture", "file:///sdcard/old.jpg").commit();
		// The contact's photo is the sample theme's PNG. The Media provider and the output stream
		// registered for its first inserted row let that photo be written into the media store.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get().photo =
				Files.readAllBytes(new File("stubs/server/show/ila2015/data/theme/user-icon-dark.png").toPath());
		Robolectric.buildContentProvider(Media.class).create("media");
		shadowOf(ctx.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), new java.io.ByteArrayOutputStream());
		MyProfile screen = Robolectric.buildActivity(MyProfile.class).setup().get();
		MyProfileFragment profile = load(screen);
		// The client consumes the page's photo link, and the neutral button of the dialog that
		// follows opens the image picker on shared storage.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ila2015://uploadPhoto"));
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(screen).getNextStartedActivityForResult().intent.getData());

		profile.actionbarMenuItems.get(0).performClick();
		click(DialogInterface.BUTTON_POSITIVE);
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/42")));
		TestShow.settle(tasks);
		// After the contact import, the stored picture points at the media-store row that the
		// Media provider's insert reported.
		assertTrue(prefs.getString("FM_Profile_Picture", "").startsWith("content://media/external/images/media/"));
	}

	/** Link in the badge dialog asks the badge server in the background; a failed link shows the error then. */
	@Test
	public void badgeLinkAsksInTheBackground() throws Exception {
		show("{}");
		load(Robolectric.buildActivity(MyProfile.class).setup().get());
		// The linkBadge link opens a dialog, and its positive button starts the lookup.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ila2015://linkBadge"));
		android.app.AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
		link.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper alone leaves the link dialog as the latest one. The lookup is
		// waiting on the paused executor.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(link, ShadowAlertDialog.getLatestAlertDialog());
		// Once the task has run against the down server, an error dialog replaces it.
		TestShow.settle(tasks);
		assertEquals("Your badge could not be linked. Please re-check your settings and try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Form links: values decoded, a repeated name gives an array, a bare name "". */
	@Test
	public void queryParams() throws Exception {
		// '+' decodes to a space and %2B to '+', so a is '1 2+3'. b appears three times and
		// becomes an array in order, with %26 decoded to '&'. c has no '=' and maps to the empty
		// string.
		JSONObject p = TemplateForm.getQueryParams("ila2015://submitForm?a=1+2%2B3&b=x&b=%26y&b=z&c");
		assertEquals("1 2+3", p.getString("a"));
		assertEquals(new JSONArray("[\"x\",\"&y\",\"z\"]").toString(), p.getJSONArray("b").toString());
		assertEquals("", p.getString("c"));
		// A link with no query gives an empty object.
		assertEquals(0, TemplateForm.getQueryParams("ila2015://submitForm").length());
	}

	/** Contacts provider: contact 42 (Mary Ann Smith) with one e-mail, phone and organization, and photo when set. */
	public static class Contacts extends ContentProvider {
		/**
		 * Photo bytes served for the contact's photo path. Null leaves that path with an empty
		 * cursor.
		 */
		byte[] photo;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "data1", "data4" });
			if (path.equals("/contacts/42/photo") && photo != null) {
				c.addRow(new Object[] { photo, null, null, null });
			} else if (path.equals("/contacts/42")) {
				c.addRow(new Object[] { "42", "Mary Ann Smith", null, null });
			} else if (path.startsWith("/data") && "42".equals(args[0])) {
				c.addRow(new Object[] { "1", null, path.endsWith("emails") ? "mary@example.org" : path.endsWith("phones") ? "+49 30 1" : "ACME", "Pilot" });
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Media store: takes one stored image. */
	public static class Media extends Contacts {
		/**
		 * Each insert reports row 1 under the given URI, which matches the output stream the photo
		 * test registers. Each update reports one changed row.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
	}

	private void record(String json) throws Exception {
		// Overwrites show.json in the files directory. The profileFilledOut calls that follow use
		// the new record, as profileFilledOutRules shows.
		Files.write(new File(ctx.getFilesDir(), "show.json").toPath(), json.getBytes("UTF-8"));
	}

	/** The show record, and the sample show's theme as a sync leaves it. */
	private void show(String json) throws Exception {
		record(json);
		// Files.copy throws when a target file already exists, so show() can be called only once
		// per test.
		File sample = new File("stubs/server/show/ila2015/data");
		// The theme folder must exist before the icon is copied into it.
		new File(ctx.getFilesDir(), "theme").mkdirs();
		for (String f : new String[] { "theme.json", "theme/user-icon-dark.png" }) {
			Files.copy(new File(sample, f).toPath(), new File(ctx.getFilesDir(), f).toPath());
		}
	}

	private MyProfileFragment load(MyProfile screen) throws Exception {
		// The settle comes first so that the fragment and its page have loaded before its webView
		// field is read.
		TestShow.settle(tasks);
		MyProfileFragment profile = (MyProfileFragment) screen.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID);
		web = profile.webView;
		return profile;
	}

	private void click(int button) {
		// Presses a button of the most recent dialog, then drains whatever the press started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		TestShow.settle(tasks);
	}

	private void submit(String query) {
		// Submitting is a navigation to the submitForm link that carries the query. The client
		// must consume it by returning true.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ila2015://submitForm?" + query));
	}

	/** The page calling back Android.<method>(value) (private class: reflection). */
	private void page(String method, boolean value) throws Exception {
		Object android = shadowOf(web).getJavascriptInterface("Android");
		// getMethod finds the public method, but the enclosing class is not public, so invoke
		// needs setAccessible. The settle then runs whatever the answer started.
		Method m = android.getClass().getMethod(method, boolean.class);
		m.setAccessible(true);
		m.invoke(android, value);
		TestShow.settle(tasks);
	}
}
