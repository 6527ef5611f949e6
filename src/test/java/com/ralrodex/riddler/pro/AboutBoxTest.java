/*
 * Tests the about screen's labels and buttons for a free user and for a user free of ads, and that
 * the user pin survives a restart of the ad state.
 */
package com.ralrodex.riddler.pro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.ralrodex.ads.AdManager;
import com.ralrodex.ads.AdsTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutBoxTest extends RiddlerTestBase {

	@Before
	public void ads() throws Exception {
		AdsTest.resetAds(Robolectric.buildActivity(Activity.class).get());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsVersionPinAndFreeEditionAndOpensThePremiumItems() throws Exception {
		ShowAboutBox about = start(ShowAboutBox.class);
		String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertEquals(app.getString(R.string.sversion) + " " + version, text(about, R.id.versionlabel));
		// The pin is six characters long and equals the code that AdManager.loadPCode returns.
		assertEquals(6, text(about, R.id.userpin).length());
		assertEquals(AdManager.loadPCode(), text(about, R.id.userpin));
		assertEquals(app.getString(R.string.labelfreeversion), text(about, R.id.licensedlab));
		// Both the ad-free button and the pro button lead to ShowPremiumItems.
		about.findViewById(R.id.aboutadfree).performClick();
		follow(ShowPremiumItems.class);
		about.findViewById(R.id.pro).performClick();
		follow(ShowPremiumItems.class);
	}

	@Test
	public void aUserFreeOfAdsIsLicensedAndOffersNoUpgrade() {
		// Makes the user free of ads before the screen opens, so the screen shows licensed and
		// hides both upgrade buttons.
		AdManager.resetIpCode(false);
		ShowAboutBox about = start(ShowAboutBox.class);
		assertEquals(app.getString(R.string.licensed), text(about, R.id.licensedlab));
		assertEquals(View.GONE, about.findViewById(R.id.aboutadfree).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.pro).getVisibility());
	}

	@Test
	public void thePinStaysTheSameOnTheNextLaunch() throws Exception {
		String pin = text(start(ShowAboutBox.class), R.id.userpin);
		// resetAds acts as a new process, so the pin must come back from storage, not from memory.
		AdsTest.resetAds(Robolectric.buildActivity(Activity.class).get());
		assertEquals(pin, text(start(ShowAboutBox.class), R.id.userpin));
	}
}
