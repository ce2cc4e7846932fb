/*
 * Robolectric tests of the photo gallery (PhotoGalleryActivity with PhotosGridViewFragment), the
 * UploadPicture activity, and the Pictures tab of SocialActivity. The photo lists sit in static
 * fields, PhotosGridViewFragment.photos and SocialPictures.photos, so assertions read them
 * directly, and setUp clears the gallery list before each test. AsyncTask work waits in a paused
 * executor until TestShow.settle is given it, which lets tests stop at states such as an open
 * dialog or a pending result. Server answers come from the local show server, from a one-off JDK
 * HttpServer, or from no server after TestShow.serverDown.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mapsaurus.paneslayout.PanesActivity;
import com.sun.net.httpserver.HttpServer;
import com.talnora.android.followme.DataTypes.GalleryPhoto;
import com.talnora.android.followme.ila2015.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;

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

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
	private PausedExecutorService tasks;

	@Before
	public void setUp() throws Exception {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// The list is static and outlives each test; without this reset, an earlier test's photos
		// would hide a fetch that failed or never ran.
		PhotosGridViewFragment.photos = null;
		TestShow.startServer();
	}

	@After
	public void tearDown() {
		// Crouton notices are queued statically, so they are cancelled here to keep one test's
		// message out of the next test's views.
		Crouton.cancelAllCroutons();
		tasks.shutdownNow();
		TestShow.stopServer();
	}

	/** The photos link opens the gallery with the server's pictures; a picture chosen, captioned and uploaded is listed after a swipe refresh. */
	@Test
	public void photosLinkShowsGalleryAndUploadedPictureAfterRefresh() throws Exception {
		TestShow.sync(RuntimeEnvironment.getApplication());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FMUriLauncher.launchUri(host, Uri.parse("ila2015://photos"));
		FragmentActivity gallery = open(shadowOf(host).getNextStartedActivity());
		PhotosGridViewFragment grid = (PhotosGridViewFragment) gallery.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID);
		// The list is not empty, so the grid is shown and the emptyGallery placeholder is hidden.
		assertEquals(2, PhotosGridViewFragment.photos.size());
		assertEquals("Exhibition hall A", PhotosGridViewFragment.photos.get(0).caption);
		assertEquals(View.VISIBLE, grid.gridview.getVisibility());
		assertEquals(View.GONE, grid.findViewById(R.id.emptyGallery).getVisibility());

		// camera action -> Choose -> picked picture -> caption dialog -> Upload
		grid.actionbarMenuItems.get(0).performClick();
		// Item 0 of the camera dialog is Choose. It starts a pick for a result, which the test
		// answers itself below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A real JPEG from the show directory is copied into the cache so the returned file URI
		// points at readable image data.
		File picture = new File(gallery.getCacheDir(), "picked.jpg");
		Files.copy(new File(TestShow.showDir, "ila2015/pictures/stage.jpg").toPath(), picture.toPath());
		// Robolectric does not answer the pick on its own. Delivering RESULT_OK with the file URI
		// is what leads to the caption dialog once the queued work settles.
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		TestShow.settle(tasks);
		AlertDialog caption = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) caption.findViewById(R.id.photoCaptionEt)).setText("Runway & apron");
		// The caption contains an ampersand; the check after the refresh shows it comes back from
		// the server unchanged.
		caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestShow.settle(tasks);
		// Confirming starts UploadPicture for a result; the test then builds that activity itself
		// from the same intent.
		Intent upload = shadowOf(gallery).getNextStartedActivityForResult().intent;
		assertEquals(UploadPicture.class.getName(), upload.getComponent().getClassName());

		Activity uploader = Robolectric.buildActivity(UploadPicture.class, upload).setup().get();
		TestShow.settle(tasks);
		// Against the running show server the upload succeeds, and the activity sets RESULT_OK and
		// finishes with no user step.
		assertEquals(Activity.RESULT_OK, shadowOf(uploader).getResultCode());
		assertTrue(uploader.isFinishing());
		// The result goes back to the gallery by hand, since nothing forwards it in the test; the
		// gallery then shows the success text.
		shadowOf(gallery).receiveResult(upload, Activity.RESULT_OK, null);
		TestShow.settle(tasks);
		assertTrue(shows(gallery, "Your picture has been uploaded."));

		// onRefresh is the swipe-refresh callback. After it settles, the list holds the server's
		// two photos plus the upload: 2 + 1 = 3.
		grid.onRefresh();
		TestShow.settle(tasks);
		assertEquals(3, PhotosGridViewFragment.photos.size());
		boolean listed = false;
		// The position of the new photo is not fixed by the test, so its caption is searched for
		// anywhere in the list.
		for (GalleryPhoto p : PhotosGridViewFragment.photos) {
			listed |= "Runway & apron".equals(p.caption);
		}
		assertTrue(listed);

		// a tap opens the photo at that position
		grid.itemClicked(1);
		TestShow.settle(tasks);
		// A tap replaces the content pane with PhotoDetailFragment, which shows the caption of the
		// photo at that index.
		assertTrue(gallery.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID) instanceof PhotoDetailFragment);
		assertTrue(shows(gallery, PhotosGridViewFragment.photos.get(1).caption));
	}

	/** Entries missing a field or flagged by the user are dropped; no answer from the server leaves the empty gallery. */
	@Test
	public void entryFilterAndEmptyState() throws Exception {
		// These are the fields every entry carries besides full_image and caption. Height is the
		// bare number 10, so replacing "10" with a quoted word turns the fourth entry's height
		// into text.
		String good = "\"raw_id\":\"r\",\"id\":\"1\",\"original_url\":\"o\",\"thumbnail\":\"t\",\"service\":\"app\",\"height\":10,\"width\":20";
		// There are four entries: one kept, one whose URL is flagged below, one with no caption,
		// and one with a text height. Only the first should reach the list.
		final byte[] json = ("{\"images\":[{\"full_image\":\"http://x/a.jpg\",\"caption\":\"kept\"," + good + "},"
				+ "{\"full_image\":\"http://x/flagged.jpg\",\"caption\":\"flagged\"," + good + "},"
				+ "{\"full_image\":\"http://x/c.jpg\"," + good + "},"
				+ "{\"full_image\":\"http://x/d.jpg\",\"caption\":\"bad\"," + good.replace("10", "\"tall\"") + "}]}").getBytes("UTF-8");
		// Port 0 lets the system choose a free loopback port. The context "/" matches every path,
		// so any request gets the same fixed JSON.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, json.length);
			OutputStream out = ex.getResponseBody();
			out.write(json);
			out.close();
		});
		server.start();
		try {
			// The real port is only known after start, so the app's server URL is set from the
			// started server's address.
			TestShow.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
			ContentValues flagged = new ContentValues();
			flagged.put("url", "http://x/flagged.jpg");
			// The second entry's URL is flagged in the user database before the gallery loads, so
			// the filter sees it on the first fetch.
			UserDatabase.getDatabase(RuntimeEnvironment.getApplication()).insert("flaggedPhotos", null, flagged);
			PhotosGridViewFragment grid = gridOf(open(new Intent(RuntimeEnvironment.getApplication(), PhotoGalleryActivity.class)));
			assertEquals(1, PhotosGridViewFragment.photos.size());
			assertEquals("kept", PhotosGridViewFragment.photos.get(0).caption);
			// The grid adapter is fed from the filtered list, so it counts 1 rather than the four
			// raw entries.
			assertEquals(1, grid.gridview.getAdapter().getCount());
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			server.stop(0);
		}

		PhotosGridViewFragment.photos = null; // no list fetched before
		TestShow.serverDown();
		PhotosGridViewFragment grid = gridOf(open(new Intent(RuntimeEnvironment.getApplication(), PhotoGalleryActivity.class)));
		// With nothing fetched and no server, photos stays null, the grid is hidden, and the
		// placeholder is shown.
		assertEquals(null, PhotosGridViewFragment.photos);
		assertEquals(View.GONE, grid.gridview.getVisibility());
		assertEquals(View.VISIBLE, grid.findViewById(R.id.emptyGallery).getVisibility());
	}

	/** Choosing a picture lists the user's photos; a refresh that fails keeps the gallery shown. */
	@Test
	public void userPhotosPickedAndFailedRefreshKeepsGallery() throws Exception {
		FragmentActivity gallery = open(new Intent(RuntimeEnvironment.getApplication(), PhotoGalleryActivity.class));
		PhotosGridViewFragment grid = gridOf(gallery);
		grid.cameraIconPressed();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The Choose item here starts its pick on the external images content URI.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(gallery).getNextStartedActivityForResult().intent.getData());
		// Unlike the empty case above, photos was filled by the first load, so the refresh that
		// fails keeps those 2 photos and the grid stays visible.
		TestShow.serverDown();
		grid.onRefresh();
		TestShow.settle(tasks);
		assertEquals(2, PhotosGridViewFragment.photos.size());
		assertEquals(View.VISIBLE, grid.gridview.getVisibility());
	}

	/** Captions with letters beyond ASCII reach both galleries whole. */
	@Test
	public void utf8Captions() throws Exception {
		// The caption is written as UTF-8 bytes; both assertions compare the whole string, so any
		// change to the ü fails them.
		Files.write(new File(TestShow.showDir, "ila2015/pictures/hall-a.jpg.txt").toPath(), "Halle S\u00fcd".getBytes("UTF-8"));
		open(new Intent(RuntimeEnvironment.getApplication(), PhotoGalleryActivity.class));
		assertEquals("Halle S\u00fcd", PhotosGridViewFragment.photos.get(0).caption);
		// The social screen is only opened after syncing the show; the gallery check above ran
		// without a sync.
		TestShow.sync(RuntimeEnvironment.getApplication());
		SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
		TestShow.settle(tasks);
		((SocialFragment) social.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID)).tabWidget.getChildTabViewAt(3).performClick();
		// Tab 3 is the Pictures tab, which loads its own SocialPictures.photos apart from the
		// gallery's list.
		TestShow.settle(tasks);
		assertEquals("Halle S\u00fcd", SocialPictures.photos.get(0).caption);
	}

	/** An upload the server does not take finishes RESULT_CANCELED, and the gallery shows the error. */
	@Test
	public void failedUploadIsReported() throws Exception {
		FragmentActivity gallery = open(new Intent(RuntimeEnvironment.getApplication(), PhotoGalleryActivity.class));
		// The server goes down only after the gallery has opened, so only the upload meets the
		// missing server.
		TestShow.serverDown();
		File picture = new File(gallery.getCacheDir(), "picked.jpg");
		// The file content does not matter here; with no server the upload cannot be taken.
		Files.write(picture.toPath(), new byte[] {1, 2, 3});
		Intent upload = new Intent(gallery, UploadPicture.class).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)).putExtra("silent", true);
		Activity uploader = Robolectric.buildActivity(UploadPicture.class, upload).setup().get();
		TestShow.settle(tasks);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(uploader).getResultCode());
		assertTrue(uploader.isFinishing());

		// The result is delivered straight to the fragment with its upload request code, which is
		// the path a finished UploadPicture result takes.
		gridOf(gallery).onActivityResult(PhotosGridViewFragment.GALLERY_UPLOAD_PHOTO, Activity.RESULT_CANCELED, null);
		TestShow.settle(tasks);
		assertTrue(shows(gallery, "There was an error uploading this picture. Please try again later."));
		// A failed upload must also be logged as a "Photo Upload Failed" row in actionLog.
		assertTrue(UserDatabase.queryHasResults(gallery, "SELECT 1 FROM actionLog WHERE action = ?", new String[] { "Photo Upload Failed" }));
	}

	/** The Pictures tab of the social screen: gallery, post dialog (Choose -> caption -> UploadPicture), detail of its own list. */
	@Test
	public void socialPicturesPage() throws Exception {
		TestShow.sync(RuntimeEnvironment.getApplication());
		SocialActivity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
		TestShow.settle(tasks);
		SocialFragment fragment = (SocialFragment) social.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID);
		// Tab index 3 selects the Pictures page, read back as the tab controller's current page.
		fragment.tabWidget.getChildTabViewAt(3).performClick();
		TestShow.settle(tasks);
		SocialPictures page = (SocialPictures) fragment.tabController.getCurrentPage();
		assertEquals(2, SocialPictures.photos.size());
		assertEquals(2, page.gridview.getAdapter().getCount());

		File picture = new File(social.getCacheDir(), "picked.jpg");
		Files.copy(new File(TestShow.showDir, "ila2015/pictures/stage.jpg").toPath(), picture.toPath());
		AlertDialog caption = null;
		for (int round = 0; round < 2; round++) { // the first caption dialog is backed out of
			fragment.actionbarMenuItems.get(0).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Intent choose = shadowOf(social).getNextStartedActivityForResult().intent;
			// In the social flow Choose wraps the pick in a chooser intent, unlike the gallery's
			// ACTION_PICK.
			assertEquals(Intent.ACTION_CHOOSER, choose.getAction());
			shadowOf(social).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
			TestShow.settle(tasks);
			caption = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(caption.isShowing());
			if (round == 0) {
				// The first caption dialog is cancelled, and the second round must still open a
				// fresh caption dialog that is showing.
				caption.cancel();
				TestShow.settle(tasks);
			}
		}
		((EditText) caption.findViewById(R.id.photoCaptionEt)).setText("Flypast");
		caption.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestShow.settle(tasks);
		Intent upload = shadowOf(social).getNextStartedActivityForResult().intent;
		assertEquals(UploadPicture.class.getName(), upload.getComponent().getClassName());
		// The caption and picture URI travel to UploadPicture as intent extras; the upload itself
		// is not run in this test.
		assertEquals("Flypast", upload.getStringExtra("caption"));
		assertEquals(Uri.fromFile(picture), upload.getParcelableExtra(Intent.EXTRA_STREAM));

		page.itemClicked(1);
		TestShow.settle(tasks);
		// The detail view opened from the social page shows the caption of its own list's photo at
		// index 1.
		assertTrue(shows(social, SocialPictures.photos.get(1).caption));
	}

	private FragmentActivity open(Intent intent) throws Exception {
		// Fails early if the intent would start anything other than PhotoGalleryActivity; the
		// activity is then built and its load is settled before it is returned.
		assertEquals(PhotoGalleryActivity.class.getName(), intent.getComponent().getClassName());
		FragmentActivity activity = Robolectric.buildActivity(PhotoGalleryActivity.class, intent).setup().get();
		TestShow.settle(tasks);
		return activity;
	}

	private static PhotosGridViewFragment gridOf(FragmentActivity activity) {
		return (PhotosGridViewFragment) activity.getSupportFragmentManager().findFragmentById(PanesActivity.CONTENT_ID);
	}

	/**
	 * This searches the activity window's view tree, so it finds text in any fragment there. A
	 * dialog has its own window and is not searched.
	 */
	private static boolean shows(Activity activity, String text) {
		return contains(activity.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first search: a TextView matches only when its whole text equals the string, and the
	 * first match ends the walk.
	 */
	private static boolean contains(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return true;
		}
		// The instanceof check in the loop condition makes views that are not groups end the loop
		// at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (contains(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
