/*
 * Shows the About screen: onCreate lays out the view, applies two loaded fonts, fills in a fixed
 * version string and AdManager.phoneCode, and starts banner and interstitial loading. onResume
 * then uses isPremium or AdManager.isSameDevice to decide whether to hide the upgrade controls or
 * wire them to RiddlerHelper.openPremiumItems. Leaving by the back link or the system back key
 * goes through handleBack, which either finishes at once, shows a RateDialog that finishes on
 * close, or shows an interstitial and finishes. onStart and onStop bracket analytics tracking, and
 * onStart also calls RiddlerHelper.ensureLogin.
 */
package com.ralrodex.riddler.pro;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.ads.AdActivityBase;
import com.ralrodex.ads.AdManager;

public class ShowAboutBox extends AdActivityBase implements OnClickListener {

	Button okButton = null;
	Button aboutAdFreeButton = null;
	TextView versionLabel = null;
	TextView licensedLabel = null;
	TextView userPinLabel = null;
	TextView backButton = null;
	TextView proLabel = null;


	public void initAds() {
		setAdmobBannerIds(getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitialIds(getResources().getStringArray(R.array.admob_interstitials));
		setInterstitialUrl(getResources().getString(R.string.ralrodex_interstitial));
		setHouseBannerUrl(getResources().getString(R.string.ralrodex_banner));
		setBannerContainerId(R.id.adContainer1);
		loadBannerAds();
		loadInterstitialAds();
	}
	
	/**
	 * With exit true, a non-premium user on another device gets showInterstitial before
	 * finishing. With false the screen just finishes, as it does after the RateDialog
	 * closes.
	 */
	public void finishAfterAd(boolean exit) {
		if (exit) {
			if (!RiddlerHelper.isPremium(this) && !AdManager.isSameDevice()) {
				showInterstitial();
			}
		}
		// finish runs in the same pass as showInterstitial; onInterstitialFinished is empty, so
		// nothing here waits for the ad to close.
		this.finish();
	}

	@Override
	public boolean isOnline() {
		ConnectivityManager conMgr = ((ConnectivityManager) 
			this.getSystemService(Context.CONNECTIVITY_SERVICE));
		// getActiveNetworkInfo returns null when no network is active, so the null test must come
		// before isConnectedOrConnecting; a network that is still connecting counts as online.
		return (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnectedOrConnecting());
	}
	
	public void handleBack() {
		if (AdManager.isSameDevice() || RiddlerHelper.isPremium(this)) {
			finishAfterAd(false);
		} else {
			boolean conn = isOnline();
			// The rate prompt needs a connection, no rating yet, and a hit counter that is a
			// multiple of the interval: with interval 5, counters 5 and 10 show the RateDialog,
			// while 7 falls through to finishAfterAd(true).
			if (conn && !RiddlerHelper.stats.isRated()
					&& ((RiddlerHelper.stats.getHitCounter() % RiddlerHelper.stats.getInterval()) == 0)) {
				Runnable hideCallback = new Runnable() {
					public void run() {
						finishAfterAd(false);
					}
				};
				new RateDialog(ShowAboutBox.this, hideCallback).show();
			} else {
				finishAfterAd(true);
			}
		}
	}
	
	@Override
	public void onInterstitialFinished() {
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	public void onClick(View view) {
		// Back-link clicks take the same path as the system back key, so the rate and interstitial
		// rules apply to both.
		if (view==okButton || view==backButton) {
			onBackPressed();
		} else if (view==aboutAdFreeButton) {
			RiddlerHelper.openPremiumItems(this);
		}
	}

	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.showaboutbox);
        Typeface tf = RiddlerHelper.loadTypeface(this, "fonts/cd.ttf");
        initAds();
        
        TextView tv1 = (TextView) findViewById(R.id.tv1);
        tv1.setTypeface(tf);
        TextView tv3 = (TextView) findViewById(R.id.tv3);
        tv3.setTypeface(tf);
        TextView tv5 = (TextView) findViewById(R.id.tv5);
        tv5.setTypeface(tf);
        TextView tv6 = (TextView) findViewById(R.id.tv6);
        tv6.setTypeface(tf);
        
        versionLabel = (TextView) findViewById(R.id.versionlabel);
		versionLabel.setTypeface(tf);
        // The version text is a fixed literal appended to the localized label, not read from the
        // package info.
        String ver = getString(R.string.sversion) + " 2.0.0";
        versionLabel.setText(ver);
        
        userPinLabel = (TextView) findViewById(R.id.userpin);
        userPinLabel.setText(AdManager.phoneCode);
        userPinLabel.setTypeface(tf);
        
        licensedLabel = (TextView) findViewById(R.id.licensedlab);
        licensedLabel.setTypeface(tf);
        
        aboutAdFreeButton = (Button) findViewById(R.id.aboutadfree);
        aboutAdFreeButton.setTypeface(tf);

        backButton = (TextView) findViewById(R.id.backbutton);
        backButton.setTypeface(tf);
        backButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        proLabel = (TextView) findViewById(R.id.pro);
        proLabel.setTypeface(tf);
        proLabel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        Typeface tf2 = RiddlerHelper.loadTypeface(this, "fonts/impact.ttf");
        TextView tvTitle = (TextView) findViewById(R.id.titlelabel);
        tvTitle.setTypeface(tf2);
        
        backButton.setOnClickListener(this);
        proLabel.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AdManager.isSameDevice() || RiddlerHelper.isPremium(this)) {
			aboutAdFreeButton.setVisibility(View.GONE);
			proLabel.setVisibility(View.GONE);
			licensedLabel.setText(getString(R.string.licensed));
		} else {
			aboutAdFreeButton.setOnClickListener(this);
			// Replaces the listener set in onCreate, whose onClick has no branch for proLabel; the
			// premium branch hides proLabel, so there it is never clickable.
			proLabel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					RiddlerHelper.openPremiumItems(ShowAboutBox.this);
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this); 
		RiddlerHelper.ensureLogin(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
}
