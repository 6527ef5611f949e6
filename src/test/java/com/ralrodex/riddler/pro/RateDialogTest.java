/*
 * Checks the rate dialog that may appear when the about box is left. leaveAtLaunch sets the launch
 * counter, starts ShowAboutBox and presses back; rate taps a star and then OK; ratedOnFile reloads
 * the stats to see what was stored. While the app is unrated, launches 5 and 10 ask and launch 4
 * does not; once rated, no later launch asks.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;

import com.ralrodex.ads.AdsTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RateDialogTest extends RiddlerTestBase {

	@Before
	public void ads() throws Exception {
		AdsTest.resetAds(Robolectric.buildActivity(Activity.class).get());
	}

	/** Leaves the about box at the given launch; the rate dialog shown then, or null. */
	private RateDialog leaveAtLaunch(int launch) {
		RiddlerHelper.stats.setHitCounter(launch);
		ShowAboutBox about = start(ShowAboutBox.class);
		Dialog before = latestDialog();
		about.onBackPressed();
		Dialog d = latestDialog();
		// Back either shows a new dialog and keeps the about box open, or finishes the box without
		// a dialog.
		assertEquals(d == before, about.isFinishing());
		return d == before ? null : (RateDialog) d;
	}

	private void rate(RateDialog d, int stars) {
		int[] ids = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
		// A touch down on a star sets the rating; stars counts from 1, so 4 touches R.id.star4.
		d.findViewById(ids[stars - 1]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		d.findViewById(R.id.ok).performClick();
	}

	private static boolean ratedOnFile(Activity a) {
		// Uses a fresh GameSettings filled from storage, so the result shows what was saved rather
		// than the in-memory flag.
		RiddlerHelper.stats = new GameSettings();
		RiddlerHelper.loadStats(a);
		return RiddlerHelper.stats.isRated();
	}

	@Test
	public void shownEveryNthLaunchUntilRatedAndFourStarsOpenTheStore() {
		assertNull(leaveAtLaunch(4));
		RateDialog d = leaveAtLaunch(5);
		assertTrue(d.isShowing());
		rate(d, 4);
		assertFalse(d.isShowing());
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Four stars open the store page for the app's own package name.
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
		assertTrue(ratedOnFile(d.activity));
		assertNull(leaveAtLaunch(10));
	}

	@Test
	public void fewerThanFourStarsRateWithoutTheStore() {
		rate(leaveAtLaunch(5), 3);
		// Three stars start no activity but still mark the app as rated.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(RiddlerHelper.stats.isRated());
	}

	@Test
	public void cancelLeavesItUnratedToAskAgain() {
		RateDialog d = leaveAtLaunch(5);
		d.findViewById(R.id.cancel).performClick();
		// Cancel finishes the about box and stores no rating, so launch 10 asks again.
		assertTrue(d.activity.isFinishing());
		assertFalse(ratedOnFile(d.activity));
		assertTrue(leaveAtLaunch(10) != null);
	}
}
