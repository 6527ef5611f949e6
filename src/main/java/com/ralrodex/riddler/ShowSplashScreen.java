/*
 * Launch screen. onCreate loads settings, adds one to the stored launch count that ShowLoginBox
 * uses for its prompt interval, sets the ad-free flag, starts and preloads ads, plays the entrance
 * animation and runs SplashLoadTask on a new thread. routeToNextScreen opens master-password setup
 * or the login screen, depending on whether a master password is stored, and finishes this
 * activity either way.
 */
package com.ralrodex.riddler;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.admanager.AdHelper;

public class ShowSplashScreen extends Activity {

	TextView subtitleView = null;
	TextView titleView = null;
	/**
	 * Set when back is pressed while the splash is showing, just before the activity finishes.
	 */
	boolean exitRequested = false;

	/*
	 * Send the user to the setup or login screen depending on whether a master password exists
	 */
	public void routeToNextScreen() {

		// Refreshes AppHelper.masterPassword before the null test below.
		AppHelper.loadMasterPassword(this);

		if (AppHelper.masterPassword == null) {
			// send to the master password setup screen
			openMasterPasswordSetup();
		} else {
			// skip to the login screen
			openLogin();
		}

	}

	/*
	 * User has not set up a master password yet
	 */
	public void openMasterPasswordSetup() {
		startActivity(new Intent(this,ShowChooseMasterPassword.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	/*
	 * User has a password but is not logged in
	 */
	public void openLogin() {
		startActivity(new Intent(this,ShowLoginBox.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	@Override
	public void onBackPressed() {
		exitRequested = true;
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		Typeface impact = AppHelper.getFont(this, "fonts/impact.ttf");
		Typeface cd = AppHelper.getFont(this, "fonts/cd.ttf");

		AppHelper.loadSettings(this);
		// loadSettings has to run first so the increment applies to the saved count, and
		// saveSettings stores it right away.
		AppHelper.stats.setLaunchCount(AppHelper.stats.getLaunchCount() + 1);
		AppHelper.saveSettings(this);
		// The ad-free state is set before the ads are initialised and preloaded below.
		AdHelper.setAdFree(AppHelper.isAdFreePurchased(this));
		AdHelper.init(this, this.getString(2131165224));

		titleView = (TextView) this.findViewById(R.id.title);
		titleView.setTypeface(impact);

		subtitleView = (TextView) this.findViewById(R.id.copyright_text);
		subtitleView.setTypeface(cd);

		TextView loading = (TextView) findViewById(R.id.loading_text);
		loading.setTypeface(cd);

		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.entrance_animation);
		LinearLayout container = (LinearLayout) findViewById(R.id.riddler_image);
		container.startAnimation(anim);

		try {
			// A preload failure is ignored, so the splash still goes on to the load task.
			AdHelper.preload(this, this.getString(2131165224));
		} catch (Exception ex) {
		}

		// launch load task
		Thread loadThread = new Thread(new SplashLoadTask(this));
		// SplashLoadTask runs on its own thread, not on the UI thread.
		loadThread.start();

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
