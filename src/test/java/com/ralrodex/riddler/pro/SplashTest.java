/*
 * Checks the splash screen: each launch is counted, and after its delay the splash starts the
 * master-password chooser when no password is stored, or the login when one is. Pressing back
 * during the delay starts nothing. The next screen is asked for off the main thread, so the tests
 * poll for it with afterSplash instead of reading it right after start.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashTest extends RiddlerTestBase {

	/**
	 * Polls up to 40 times with a real 100 ms sleep, so it waits about 4 s at most. Each round
	 * runs the main looper's queued work with idle() before reading the next started intent. It
	 * returns null when nothing was started, and the back test depends on that.
	 */
	private Intent afterSplash() throws InterruptedException {
		Intent next = null;
		for (int wait = 0; next == null && wait < 40; wait++) {
			Thread.sleep(100);
			idle();
			next = shadowOf(app).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void countsTheLaunchThenAsksForAMasterPasswordWhenNoneIsStored() throws Exception {
		start(ShowSplashScreen.class);
		assertEquals(1, RiddlerHelper.stats.getHitCounter());
		assertEquals(ShowChooseMasterPassword.class.getName(), afterSplash().getComponent().getClassName());
	}

	@Test
	public void opensTheLoginWhenAPasswordIsStored() throws Exception {
		choosePassword("secret1", "hint");
		start(ShowSplashScreen.class);
		assertEquals(ShowLoginBox.class.getName(), afterSplash().getComponent().getClassName());
	}

	@Test
	public void backDuringTheSplashOpensNothing() throws Exception {
		ActivityController<ShowSplashScreen> splash = Robolectric.buildActivity(ShowSplashScreen.class).setup();
		splash.get().onBackPressed();
		// Null here means about four seconds passed and no screen was started.
		assertNull(afterSplash());
	}
}
