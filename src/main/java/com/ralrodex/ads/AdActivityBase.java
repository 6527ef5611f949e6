/*
 * Base activity that places banner and interstitial ads for its subclasses. Subclasses call the
 * setters for unit ids, house URLs and the container id, then call loadBannerAds and
 * loadInterstitialAds. Each of those asks AdManager for a random network and dispatches on its
 * tag: "admob" goes to Google Mobile Ads views and "ralrodex" goes to WebViews loading the house
 * URLs. showInterstitial later reads the network and loaded flag left by loadInterstitialAds, then
 * either shows the ad or calls the subclass back through onInterstitialFinished. The lifecycle
 * overrides forward pause, resume and destroy to any AdViews created.
 */
package com.ralrodex.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public abstract class AdActivityBase extends FragmentActivity {
	/**
	 * Layout ids of the LinearLayouts that receive banners. -1 means no container, and each banner
	 * loader skips that slot.
	 */
	private int bannerContainerId1 = -1;
	private int bannerContainerId2 = -1;

	/**
	 * The setters give these URLs a "?cc=" country suffix. The loaders treat an empty or null
	 * value as nothing to show.
	 */
	private String houseBannerUrl = "";
	/**
	 * Unit id pools from which each load picks one entry at random. A null or empty array makes
	 * the matching loader do nothing.
	 */
	private String[] admobBannerIds = null;
	private String[] admobInterstitialIds = null;
	private String interstitialUrl = "";

	/**
	 * Kept so the lifecycle overrides can pause, resume and destroy the banners; null until a
	 * banner is loaded.
	 */
	private AdView adBanner1 = null;
	private AdView adBanner2 = null;

	private WebView webBanner1 = null;
	private WebView webBanner2 = null;

	private InterstitialAd interstitialAd = null;
	/**
	 * Set true by the listener's onAdLoaded and cleared when shown, so one load yields at most one
	 * show.
	 */
	private boolean interstitialLoaded = false;

	/**
	 * Networks chosen by loadBannerAds and loadInterstitialAds. They are null until then, and the
	 * loaders return early on null.
	 */
	AdNetwork bannerNetwork = null;
	AdNetwork interstitialNetwork = null;

	/**
	 * True when an active network exists and is connected or connecting; false with no active
	 * network.
	 */
	public boolean isOnline() {
		ConnectivityManager cman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cman.getActiveNetworkInfo() != null && cman.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * Returns a value from 0 to bound-1, so bound 3 gives 0, 1 or 2. Random.nextInt throws for
	 * bound 0 or less, so callers check the array length first.
	 */
	public static int randomIndex(int bound) {
		Random r = new Random();
		return r.nextInt(bound);
	}

	/**
	 * Adds a transparent, JavaScript-enabled WebView that spans the width of each configured
	 * container, and loads the same url into every one of them. Containers left at -1 are skipped.
	 */
	public void loadHttpBanner(String url) {
		AdManager.logMessage("loadHTTPBanner()::url " + url);
		if (bannerContainerId1 != -1) {
			LinearLayout adContainer = (LinearLayout) findViewById(bannerContainerId1);
			webBanner1 = new WebView(this);
			webBanner1.getSettings().setJavaScriptEnabled(true);
			webBanner1.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			adContainer.addView(webBanner1, llp);
			webBanner1.loadUrl(url);
		}

		if (bannerContainerId2 != -1) {
			LinearLayout adContainer = (LinearLayout) findViewById(bannerContainerId2);
			webBanner2 = new WebView(this);
			webBanner2.getSettings().setJavaScriptEnabled(true);
			webBanner2.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			adContainer.addView(webBanner2, llp);
			webBanner2.loadUrl(url);
		}

	}

	// Called when the interstitial is closed or none could be shown.
	public abstract void onInterstitialFinished();

	/**
	 * Only the "admob" tag starts a load here; other tags load nothing. Any exception from the
	 * load is printed and swallowed.
	 */
	public void loadInterstitial(AdNetwork nt) {
		if (nt == null) {
			return;
		}

		if (AdManager.isSameDevice()) {
			return;
		}

		try {
			AdManager.logMessage("loadInterstitialAds() " + nt.toString());
			if (nt.getTag().equals("admob")) {
				loadAdmobInterstitial();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tags other than "admob" and "ralrodex" load nothing. Exceptions are not caught here.
	 */
	public void loadBanners(AdNetwork nt) {
		if (nt == null) {
			return;
		}

		if (AdManager.isSameDevice()) {
			return;
		}

		AdManager.logMessage("loadBannerAds(AdNetwork)  " + nt.toString());
		if (nt.getTag().equals("admob")) {
			loadAdmobBanners();
		} else if (nt.getTag().equals("ralrodex")) {
			loadHouseBanners();
		}
	}

	/**
	 * Each configured container gets its own SMART_BANNER AdView with an independently drawn
	 * random unit id, so both banners may use the same id.
	 */
	public void loadAdmobBanners() {
		AdManager.logMessage("loadAdmobBanners()");
		if (admobBannerIds == null) {
			return;
		}

		AdManager.logMessage("loadAdmobBanners() admobBannersIds.length: " + admobBannerIds.length);
		if (admobBannerIds.length > 0) {
			AdManager.logMessage("loadAdmobBanners() adContainer1Id: " + bannerContainerId1);
			if (bannerContainerId1 != -1) {
				int whichBanner = randomIndex(admobBannerIds.length);
				String id = admobBannerIds[whichBanner];
				LinearLayout adContainer = (LinearLayout) findViewById(bannerContainerId1);
				adBanner1 = new AdView(this);
				adBanner1.setAdSize(AdSize.SMART_BANNER);
				adBanner1.setAdUnitId(id);
				adContainer.addView(adBanner1);
				AdRequest adRequest = new AdRequest.Builder().build();
				adBanner1.loadAd(adRequest);
			}

			AdManager.logMessage("loadAdmobBanners() adContainer2Id: " + bannerContainerId2);
			if (bannerContainerId2 != -1) {
				int whichBanner = randomIndex(admobBannerIds.length);
				String id = admobBannerIds[whichBanner];
				LinearLayout adContainer = (LinearLayout) findViewById(bannerContainerId2);
				adBanner2 = new AdView(this);
				adBanner2.setAdSize(AdSize.SMART_BANNER);
				adBanner2.setAdUnitId(id);
				adContainer.addView(adBanner2);
				AdRequest adRequest = new AdRequest.Builder().build();
				adBanner2.loadAd(adRequest);
			}
		}
	}

	public void loadHouseBanners() {
		AdManager.logMessage("loadBrightloomBanners()");
		if (houseBannerUrl == null) {
			return;
		}

		if (houseBannerUrl.equals("")) {
			return;
		}

		loadHttpBanner(houseBannerUrl);
	}

	/**
	 * Builds a fresh InterstitialAd and clears interstitialLoaded, so a flag left by an earlier
	 * load cannot make showInterstitial show this not-yet-loaded ad.
	 */
	public void loadAdmobInterstitial() {
		AdManager.logMessage("loadAdmobInterstitial()");
		if (admobInterstitialIds == null) {
			return;
		}

		int whichInterstitial = 0;
		if (admobInterstitialIds.length > 0) {
			whichInterstitial = randomIndex(admobInterstitialIds.length);
			String interstitialId = admobInterstitialIds[whichInterstitial];

			interstitialAd = new InterstitialAd(this);
			interstitialLoaded = false;
			interstitialAd.setAdUnitId(interstitialId);
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			// onAdLoaded sets interstitialLoaded, which showInterstitial checks before show(). A
			// failed load only reaches onInterstitialFailed. Closing the ad hands control back
			// through onInterstitialFinished.
			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					onInterstitialFinished();
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					onInterstitialFailed(errorCode);
				}

				@Override
				public void onAdLoaded() {
					interstitialLoaded = true;
				}
			});
		}
	}

	/**
	 * Unlike loadInterstitialAds, this catches and logs failures from choosing the network or
	 * loading banners.
	 */
	public void loadBannerAds() {
		if (AdManager.isSameDevice()) {
			return;
		}

		try {
			AdManager.logMessage("loadBannerAds(void) ");
			bannerNetwork = AdManager.getRandomBannerNetwork();
			loadBanners(bannerNetwork);
		} catch (Exception e) {
			AdManager.logMessage("loadBannerAds(void) Exception " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Exceptions from AdManager.getRandomInterstitialNetwork reach the caller; loadInterstitial
	 * catches only its own.
	 */
	public void loadInterstitialAds() {
		if (AdManager.isSameDevice()) {
			return;
		}

		AdManager.logMessage("loadInterstitialAds() ");
		// Must run before showInterstitial, which reads interstitialNetwork.
		interstitialNetwork = AdManager.getRandomInterstitialNetwork();
		loadInterstitial(interstitialNetwork);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		AdManager.logMessage("onCreate");
		super.onCreate(arg0);
	}

	/**
	 * Only the AdViews are destroyed explicitly; the house-banner WebViews get no destroy call
	 * here.
	 */
	@Override
	public void onDestroy() {
		AdManager.logMessage("onDestroy");
		if (adBanner1 != null) {
			adBanner1.destroy();
		}

		if (adBanner2 != null) {
			adBanner2.destroy();
		}

		super.onDestroy();
	}

	/**
	 * Only logs, and onInterstitialFinished is not called on this path. Subclasses may override it
	 * to react to a failed interstitial load.
	 */
	public void onInterstitialFailed(int errorCode) {
		AdManager.logMessage("onInterstitialFailed");
	}

	/**
	 * Forwards pause to whichever AdViews exist; onResume mirrors this with resume.
	 */
	@Override
	public void onPause() {
		if (adBanner1 != null) {
			adBanner1.pause();
		}

		if (adBanner2 != null) {
			adBanner2.pause();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		if (adBanner1 != null) {
			adBanner1.resume();
		}

		if (adBanner2 != null) {
			adBanner2.resume();
		}

		super.onResume();
	}

	public void setAdmobBannerIds(String[] admobBannersIds) {
		this.admobBannerIds = admobBannersIds;
	}

	public void setAdmobInterstitialIds(String[] admobInterstitialIds) {
		this.admobInterstitialIds = admobInterstitialIds;
	}

	public void setBannerContainerId(int id) {
		this.bannerContainerId1 = id;
	}

	/**
	 * Appends "?cc=" and AdManager.countryCode, so a url u is stored as u?cc= followed by the
	 * code.
	 */
	public void setInterstitialUrl(String url) {
		url += "?cc=" + AdManager.countryCode;
		this.interstitialUrl = url;
	}

	public void setHouseBannerUrl(String houseBannersUrl) {
		houseBannersUrl += "?cc=" + AdManager.countryCode;
		this.houseBannerUrl = houseBannersUrl;
	}

	/**
	 * Passes an empty override, which showAppWallWithAddress does not send, so AppWallActivity
	 * picks its own address.
	 */
	public void showAppWall(boolean showAlert, boolean isDialog) {
		showAppWallWithAddress(showAlert, isDialog, "");
	}

	public void showAppWallAlert() {
		showAppWall(true, false);
	}

	/**
	 * Offline, it shows a toast only when showAlert is set. Online, it starts AppWallActivity with
	 * CLEAR_TOP, passing the flags as the "dialogmode" and "showalert" extras. A null or empty
	 * override is not sent.
	 */
	public void showAppWallWithAddress(boolean showAlert, boolean isDialog, String addressOverride) {
		if (!isOnline()) {
			if (showAlert) {
				AdManager.showToast(this, "No Connection", Toast.LENGTH_SHORT);
			}
		} else {
			Intent intapp = new Intent(this, AppWallActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intapp.putExtra("dialogmode", isDialog);
			intapp.putExtra("showalert", showAlert);
			if (addressOverride != null) {
				if (!addressOverride.equals("")) {
					intapp.putExtra("addressoverride", addressOverride);
				}
			}
			startActivity(intapp);
		}
	}

	/**
	 * Every branch except "ralrodex" either calls onInterstitialFinished or shows the admob ad,
	 * whose close calls it through the listener.
	 */
	public void showInterstitial() {
		if (AdManager.isSameDevice()) {
			onInterstitialFinished();
			return;
		}

		AdManager.logMessage("showInterstitial()");
		if (interstitialNetwork == null) {
			AdManager.logMessage("showInterstitial()::interrstitialNetwork==null");
			onInterstitialFinished();
		} else {
			if (interstitialNetwork.getTag().equals("admob")) {
				AdManager.logMessage("showInterstitial()::admobTag");
				if (this.interstitialLoaded) {
					// Cleared before show so that a second call without a new load takes the
					// onInterstitialFinished branch.
					interstitialLoaded = false;
					interstitialAd.show();
				} else {
					onInterstitialFinished();
				}
			} else if (interstitialNetwork.getTag().equals("ralrodex")) {
				AdManager.logMessage("showInterstitial()::brightloomTag");

				if (interstitialUrl == null) {
					return;
				}
				if (interstitialUrl.equals("")) {
					return;
				}

				showPromoDialog(interstitialUrl);
			} else {
				onInterstitialFinished();
			}

		}
	}

	public void showPromoDialog(String promoUrl) {
		HttpInterstitialDialog dialog = new HttpInterstitialDialog(this, promoUrl);
		dialog.show();
	}
}
