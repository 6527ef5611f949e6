/*
 * Runs either as a program or as a JUnit test. main runs the single test with Robolectric's
 * preinstrumented jars turned off. start follows the app from its launch intent through each
 * activity it starts, and shoot saves each screen as a numbered PNG. The only state shared between
 * screens is the application, whose shadow records the intents that the activities start.
 */
package com.ralrodex.riddler.pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: does the host's part (the user's storage
 * permission, the manifest's lifecycle provider, the launcher activity, the activity that the
 * splash asks for) and writes a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Failure traces are printed before the JVM exits. The exit status is 0 only when every test
	 * passed, so a calling script can tell success from failure.
	 */
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// screen numbers the PNGs from 1. The loop ends on the first screen that leads to no
		// started intent.
		for (int screen = 1; intent != null; screen++) {
			// The activity class is taken from the intent's component, and the intent itself is
			// passed in so the activity sees its extras. setup() drives the activity through
			// create, start and resume, so its window has a size before it is drawn.
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
					.setup().get();
			shoot(activity, screen);
			// the splash asks for the next screen from its own thread after two seconds
			intent = null;
			// Only the first screen, the splash, is waited on: up to 50 × 100 ms, which is 5 s.
			// From screen 2 on this condition fails at once, intent stays null, and the outer loop
			// stops after that shot.
			for (int wait = 0; screen == 1 && intent == null && wait < 50; wait++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(app).getNextStartedActivity();
			}
		}
	}

	/**
	 * Draws the window's decor view into an ARGB_8888 bitmap at its current size and saves it as
	 * target/screens/<screen>-<class>.png, for example 1-ShowSplashScreen.png, relative to the
	 * working directory. A view that has not been laid out has width and height 0, and
	 * Bitmap.createBitmap rejects that size.
	 */
	static void shoot(Activity activity, int screen) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens", screen + "-" + activity.getClass().getSimpleName() + ".png");
		// The folder must exist before FileOutputStream opens the file, or opening fails. mkdirs
		// does nothing if the folder is already there.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so Android ignores the quality value of 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getClass().getSimpleName() + ": " + file.getAbsolutePath());
	}
}
