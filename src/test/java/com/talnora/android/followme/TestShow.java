package com.talnora.android.followme;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import showserver.ShowServer;

/**
 * Test fixture: the show server stand-in on a temporary copy of the sample show
 * (stubs/server/show), with the app's "Prefs" serverUrl pointed at it.
 */
public class TestShow {
	public static ShowServer server;
	public static File showDir;

	public static ShowServer startServer() throws IOException {
		Path source = new File(System.getProperty("basedir", "."), "stubs/server/show").toPath();
		Path copy = Files.createTempDirectory("show");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, copy.resolve(source.relativize(p).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		showDir = copy.toFile();
		server = new ShowServer(showDir, 0);
		server.start();
		setServerUrl("http://127.0.0.1:" + server.getPort());
		return server;
	}

	/** Points the app at a port where nothing listens. */
	public static void serverDown() {
		setServerUrl("http://127.0.0.1:9");
	}

	public static void setServerUrl(String url) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
				.putString("serverUrl", url).commit();
	}

	/** Runs a whole sync from the server to the end. */
	public static boolean sync(Context ctx) {
		return SyncEngine.syncNow(ctx);
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Runs queued AsyncTasks, the main looper and what other threads post to it, until all is quiet. */
	public static void settle(PausedExecutorService tasks) {
		for (int i = 0; i < 50; i++) {
			shadowOf(getMainLooper()).idle();
			if (tasks.runAll() == 0) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				shadowOf(getMainLooper()).idle();
				if (tasks.runAll() == 0) {
					return;
				}
			}
		}
	}
}
