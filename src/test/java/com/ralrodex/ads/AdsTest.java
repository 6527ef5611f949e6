/*
 * Tests AdManager against a local HTTP server that answers as the ad balancer. It checks how the
 * reply picks banner and interstitial networks, what a free entry or a failed call does, and how
 * the house interstitial opens and reports its close. AdManager keeps its state in static fields,
 * so each test starts and ends with resetAds, which rewrites private fields by reflection. The
 * server's handler passes the request's query back through the static query field.
 */
package com.ralrodex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.ralrodex.riddler.pro.GameSettings;
import com.ralrodex.riddler.pro.R;
import com.ralrodex.riddler.pro.RiddlerHelper;
import com.ralrodex.riddler.pro.RiddlerTestBase;
import com.ralrodex.riddler.pro.ShowAboutBox;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AdsTest extends RiddlerTestBase {
	/**
	 * Holds the query string of the last request served, written by the server's handler thread.
	 */
	static String query;
	HttpServer server;

	public static class AboutProbe extends ShowAboutBox {
		int closes;

		@Override
		public void onInterstitialFinished() {
			closes++;
		}
	}

	/**
	 * Reads a static field of AdManager, private or not, after first setting it to value when set
	 * is true.
	 */
	static Object adStatic(String name, Object value, boolean set) throws Exception {
		Field f = AdManager.class.getDeclaredField(name);
		f.setAccessible(true);
		if (set)
			f.set(null, value);
		return f.get(null);
	}

	/** A new process's AdManager, initialized as the splash does, with no fetch in the background. */
	public static void resetAds(Activity activity) throws Exception {
		AdManager.initialized = false;
		// The lists are emptied in place because the fields hold them, so after init only what
		// init adds is there, such as the admob banner that aFailedBalancerCallKeepsTheNetworks
		// expects.
		adStatic("networksLoaded", true, true);
		adStatic("backupBannerNetwork", null, true);
		adStatic("backupInterstitialNetwork", null, true);
		((List<?>) adStatic("bannerNetworks", null, false)).clear();
		((List<?>) adStatic("interstitialNetworks", null, false)).clear();
		AppWallActivity.fetched = true;
		AppWallActivity.networkNames.clear();
		AdManager.init(activity, "riddler", "app");
	}

	static void notANthLaunch() throws Exception {
		// Sets the hit counter in RiddlerHelper's private static stats to 1; the tests that leave
		// the screen expecting the interstitial call this first.
		Field f = RiddlerHelper.class.getDeclaredField("stats");
		f.setAccessible(true);
		((GameSettings) f.get(null)).setHitCounter(1);
	}

	static HttpServer serve(String path, final String reply) throws Exception {
		// Port 0 lets the system pick a free port, which url reads back; the handler answers every
		// request under path with status 200 and reply.
		HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		s.createContext(path, ex -> {
			query = ex.getRequestURI().getQuery();
			byte[] b = reply.getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		return s;
	}

	static String url(HttpServer s, String path) {
		return "http://localhost:" + s.getAddress().getPort() + path;
	}

	@Before
	public void ads() throws Exception {
		resetAds(Robolectric.buildActivity(Activity.class).get());
	}

	@After
	public void stop() throws Exception {
		// The server is stopped and the ad state reset after each test too, so neither carries
		// over to the next test class.
		if (server != null)
			server.stop(0);
		resetAds(Robolectric.buildActivity(Activity.class).get());
	}

	void balancerSays(String reply) throws Exception {
		server = serve("/balancer", reply);
		// downloadNetworksSettings2 is called on the test thread, and the tests read its result as
		// soon as it returns.
		AdManager.adBalancerUrl = url(server, "/balancer");
		AdManager.downloadNetworksSettings2();
	}

	private LinearLayout container(Activity a) {
		return (LinearLayout) a.findViewById(R.id.adContainer1);
	}

	@Test
	public void anAdmobBannerGoesIntoTheContainer() {
		ShowAboutBox about = start(ShowAboutBox.class);
		assertEquals(1, container(about).getChildCount());
		assertTrue(container(about).getChildAt(0) instanceof AdView);
	}

	@Test
	public void theBalancersReplySetsTheNetworks() throws Exception {
		// Entries are separated by #, each as name,type,number,yes-or-no. As asserted, admob with
		// 0 becomes only the backup banner. amazon marked no, the unknown spam and the
		// interstitial marked YES in capitals are all left out, while the newline ending the
		// ralrodex banner entry is tolerated. ralrodex is then the only banner and admob the only
		// interstitial, which ten draws check.
		balancerSays("admob,banner,0,yes#amazon,banner,2,no#spam,banner,1,yes#ralrodex,banner,1,yes\n"
				+ "#ralrodex,interstitial,1,YES#admob,interstitial,2,yes");
		assertTrue(query.contains("appcode=riddler") && query.contains("uid=" + AdManager.phoneCode));
		for (int i = 0; i < 10; i++) {
			assertEquals("ralrodex", AdManager.getRandomBannerNetwork().getTag());
			assertEquals("admob", AdManager.getRandomInterstitialNetwork().getTag());
		}
		assertEquals("admob", ((AdNetwork) adStatic("backupBannerNetwork", null, false)).getTag());
		assertNull(AdManager.getBannerNetworkByTag("amazon"));
		assertNull(AdManager.getBannerNetworkByTag("spam"));
		assertNull(AdManager.getInterstitialNetworkByTag("ralrodex"));
	}

	@Test
	public void aFreeEntryMakesTheDeviceFreeOfAdsAndEmptiesTheLists() throws Exception {
		// A free entry anywhere in the reply empties all lists and the backup interstitial, and
		// isSameDevice stays true even after adsDisabled is set back to false.
		balancerSays("amazon,interstitial,1,yes#free,banner,1,yes#ralrodex,banner,1,yes");
		assertTrue(AdManager.isSameDevice());
		assertNull(AdManager.getRandomBannerNetwork());
		assertNull(AdManager.getRandomInterstitialNetwork());
		assertNull(adStatic("backupInterstitialNetwork", null, false));
		AdManager.adsDisabled = false;
		assertTrue(AdManager.isSameDevice());
	}

	@Test
	public void aFailedBalancerCallKeepsTheNetworks() throws Exception {
		// The server listens on /other and is stopped before the call, so the request to /balancer
		// fails and init's admob banner is kept.
		server = serve("/other", "free,banner,1,yes");
		AdManager.adBalancerUrl = url(server, "/balancer");
		server.stop(0);
		AdManager.downloadNetworksSettings2();
		assertEquals("admob", AdManager.getRandomBannerNetwork().getTag());
		assertFalse(AdManager.isSameDevice());
	}

	@Test
	public void theHouseInterstitialOpensOnLeavingAndReportsItsClose() throws Exception {
		// ralrodex with 1 against admob with 0 makes the house network the one drawn.
		balancerSays("ralrodex,interstitial,1,yes#admob,interstitial,0,yes");
		notANthLaunch();
		AboutProbe about = start(AboutProbe.class);
		about.onBackPressed();
		Dialog dialog = latestDialog();
		assertTrue(dialog instanceof HttpInterstitialDialog && dialog.isShowing());
		assertEquals(0, about.closes);
		dialog.findViewById(R.id.close).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(about.closes > 0);
	}

	@Test
	public void offlineTheHouseInterstitialClosesAtOnceAndReportsIt() throws Exception {
		balancerSays("ralrodex,interstitial,1,yes#admob,interstitial,0,yes");
		AboutProbe about = start(AboutProbe.class);
		// Offline is set after the screen opens and before showInterstitial, so the dialog finds
		// no network when it starts.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		about.showInterstitial();
		idle();
		assertFalse(latestDialog().isShowing());
		assertTrue(about.closes > 0);
	}

	@Test
	public void noneOfItForAUserFreeOfAds() throws Exception {
		// Makes the user free of ads; resetAds follows, so AdManager is set up again under that
		// state.
		AdManager.resetIpCode(false);
		resetAds(Robolectric.buildActivity(Activity.class).get());
		balancerSays("ralrodex,interstitial,1,yes");
		// The balancer still lists the house interstitial, yet no banner is added, back finishes
		// the screen without a dialog, and showInterstitial reports exactly one close at once.
		assertEquals("ralrodex", AdManager.getRandomInterstitialNetwork().getTag());
		notANthLaunch();
		AboutProbe about = start(AboutProbe.class);
		assertEquals(0, container(about).getChildCount());
		about.onBackPressed();
		assertNull(latestDialog());
		assertTrue(about.isFinishing());
		about.showInterstitial();
		assertEquals(1, about.closes);
	}
}
