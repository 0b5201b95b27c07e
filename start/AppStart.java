/*
 * The app's start here: the data server stand-in, then, under Robolectric, the launcher activity of
 * the manifest, started with its launcher intent; a picture of the screen goes to -Dpicture.
 */
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import dataserver.DataServer;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Robolectric draw real pixels, so the screenshot shows the actual
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, read back through port(); the data folder path
		// is relative to the working directory.
		DataServer server = new DataServer(0, Paths.get("stubs/server/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		Context context = InstrumentationRegistry.getInstrumentation().getTargetContext();
		// The launcher activity comes from the manifest, and setup takes it through create, start
		// and resume.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<?> launcher = Class.forName(launch.getComponent().getClassName());
		Robolectric.buildActivity(launcher.asSubclass(android.app.Activity.class), launch).setup();
		// Twenty rounds of idling the main looper with 50 ms pauses, about a second in all, let
		// work posted to the main thread run before the picture is taken.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Without -Dpicture the PNG goes to target/start.png.
		String picture = System.getProperty("picture", "target/start.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			InstrumentationRegistry.getInstrumentation().getUiAutomation().takeScreenshot()
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + launcher.getName() + "; the screen is in " + picture);
		server.stop();
	}
}
