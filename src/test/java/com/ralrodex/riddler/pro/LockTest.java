/*
 * Checks that when the whole app goes to the background and comes back, the visible screen is
 * replaced by the login box. Process-wide lifecycle events come from ProcessLifecycleOwner, so its
 * initializer is run first. The finally block unwinds the activity so later tests start from a
 * clean lifecycle.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LockTest extends RiddlerTestBase {

	@Test
	public void comingBackFromTheBackgroundGoesToTheLogin() {
		// Without this provider the process lifecycle owner is never set up, and no background
		// event would fire.
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
		choosePassword("secret1", "h");
		ActivityController<ShowAboutBox> about = Robolectric.buildActivity(ShowAboutBox.class).setup();
		// With a password already chosen, starting the about box by itself opens nothing else.
		assertNull(shadowOf(app).getNextStartedActivity());
		about.pause().stop();
		// The process stop event is dispatched after a delay, so the looper is advanced a second
		// before the activity comes back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		about.restart();
		try {
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(ShowLoginBox.class.getName(), next.getComponent().getClassName());
			assertTrue(about.get().isFinishing());
		} finally {
			// leaves the process-wide lifecycle as it was: no activity started
			about.stop().destroy();
			idle();
		}
	}
}
