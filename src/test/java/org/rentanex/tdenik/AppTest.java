/*
 * Prepares each Robolectric test: it copies the bundled server data into a fresh temporary
 * directory, starts a DataServer over that copy, routes HTTP to it through the standard proxy
 * system properties, and resets the static list filter and icon caches so no state carries over
 * from an earlier test. Subclasses drive activities with start, next, back and leave, which share
 * the controllers map. Every helper that acts on the UI idles the main looper, so posted work is
 * done before the test asserts.
 */
package org.rentanex.tdenik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dataserver.DataServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/** Starts the data server stand-in on a copy of its data, behind the proxy setting, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	DataServer server;
	/**
	 * Tests edit, move or delete files here to change what the server answers.
	 */
	Path data;

	@Before
	public void startServer() throws Exception {
		data = Files.createTempDirectory("data");
		// The walk yields the root first, whose empty relative path resolves to data itself. It
		// yields each directory before its contents, so copying a directory creates its target
		// before the files in it arrive.
		try (Stream<Path> files = Files.walk(Paths.get("stubs/server/data"))) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, data.resolve(Paths.get("stubs/server/data").relativize(f).toString()),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Port 0 asks for any free port; port() gives the one the proxy setting must name.
		server = new DataServer(0, data);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// AsyncTasks run inline, so a job started by a click has finished when the click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TuristickyDenik.inText = true;
		TuristickyDenik.filter.c_sort = TuristickyDenik.filter.c_found = 0;
		TuristickyDenik.filter.c_category = 0;
		// These icon caches are static and would otherwise keep icons from an earlier test.
		ImageLoader.allicons.clear();
		ImageLoader.iconsBD.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Keyed by activity, so back and leave can drive the lifecycle of an activity that start made.
	 */
	static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	/** The activity that the intent names, created, started and resumed. */
	static <T extends Activity> T start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
		controllers.put(controller.get(), controller);
		idle();
		return controller.get();
	}

	/** The user comes back to the activity from another screen. */
	static void back(Activity a) {
		controllers.get(a).pause().stop().restart().start().resume();
		idle();
	}

	/** The user leaves the activity with the back key. */
	static void leave(Activity a) {
		controllers.get(a).pause().stop().destroy();
		idle();
	}

	static <T extends Activity> T launch() throws Exception {
		return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
	}

	static <T extends Activity> T next(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivity());
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Clicks the view of the activity that shows the text of the string resource. */
	static void click(Activity a, int text) {
		find(a.getWindow().getDecorView(), a.getString(text)).performClick();
		idle();
	}

	/**
	 * Searches depth-first in child order, so the first matching TextView wins, and a Button
	 * counts as one. Returns null when nothing matches, which makes click throw.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The catalogue imported by the settings' update button. */
	static TDSettings importCatalogue() throws Exception {
		TDSettings s = start(new Intent(app(), TDSettings.class));
		// With the inline executor the update job has already run when this returns, so the
		// catalogue is in the database.
		click(s, R.string.update);
		return s;
	}

	static File external(String name) {
		return new File(android.os.Environment.getExternalStorageDirectory(), name);
	}
}
