/*
 * Tests how AppWallActivity picks its page from a wall list served by a local HTTP server, falls
 * back to AdManager.appsPageUrl when the list is empty, and either closes or never opens when
 * offline. It reuses AdsTest's server helpers and reset, and reads the loaded page from the
 * WebView's shadow.
 */
package com.ralrodex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.ralrodex.riddler.pro.R;
import com.ralrodex.riddler.pro.RiddlerTestBase;
import com.ralrodex.riddler.pro.ShowAboutBox;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppWallTest extends RiddlerTestBase {
	HttpServer server;

	@Before
	public void ads() throws Exception {
		AdsTest.resetAds(Robolectric.buildActivity(Activity.class).get());
	}

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private String shownPage(AppWallActivity wall) {
		return shadowOf((WebView) wall.findViewById(R.id.appwallbrowser)).getLastLoadedUrl();
	}

	@Test
	public void showAppWallOpensTheWallWithAPageFromTheList() throws Exception {
		// The reply is ##-separated with the page URL in the middle field; with one entry, every
		// pick gives that page, which ten picks check.
		server = AdsTest.serve("/wall", "ADMOB##" + "http://localhost/page" + "##INTERSTITIAL");
		AdManager.wallUrl = AdsTest.url(server, "/wall");
		// Called directly so the list is fetched before the wall opens; the query must carry the
		// app code that resetAds gives to init.
		AppWallActivity.fetchNetworks();
		assertTrue(AdsTest.query.contains("appcode=riddler"));
		start(ShowAboutBox.class).showAppWall(true, false);
		AppWallActivity wall = follow(AppWallActivity.class);
		assertEquals("http://localhost/page", shownPage(wall));
		for (int i = 0; i < 10; i++)
			assertEquals("http://localhost/page", AppWallActivity.chooseNetwork(wall));
	}

	@Test
	public void withNoListTheWallShowsTheAppsPage() throws Exception {
		server = AdsTest.serve("/wall", "");
		AdManager.wallUrl = AdsTest.url(server, "/wall");
		AppWallActivity.fetchNetworks();
		start(ShowAboutBox.class).showAppWall(true, false);
		assertEquals(AdManager.appsPageUrl, shownPage(follow(AppWallActivity.class)));
	}

	@Test
	public void offlineTheWallClosesWithAMessage() {
		// Offline is set after showAppWall starts the wall but before the wall is created, so the
		// check that closes it is the wall's own.
		start(ShowAboutBox.class).showAppWall(true, false);
		offline();
		assertTrue(follow(AppWallActivity.class).isFinishing());
		assertEquals("No Connection", toastText());
	}

	@Test
	public void offlineShowAppWallOpensNothingAndSaysSo() {
		ShowAboutBox about = start(ShowAboutBox.class);
		// Here offline comes first, so showAppWall starts no activity at all.
		offline();
		about.showAppWall(true, false);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("No Connection", toastText());
	}
}
