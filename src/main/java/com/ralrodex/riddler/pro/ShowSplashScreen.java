/*
 * Splash screen that counts a hit, sets up ads and fades in the logo. A background thread then
 * waits two seconds and opens master-password setup if no config exists, or the login box
 * otherwise. exitRequested is set on the main thread and read by that thread, which is why it is
 * volatile. Setting it, through back or onDestroy during the wait, stops the next screen from
 * opening.
 */
package com.ralrodex.riddler.pro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.ads.AdManager;

public class ShowSplashScreen extends Activity {
	TextView splashStatusView = null;
	TextView titleView = null;

	volatile boolean exitRequested = false;
	
	/**
	 * This runs on the background thread. A null config after loading means no master password has
	 * been chosen yet.
	 */
	public void continueToNextScreen() {
		//if the user has already made a config, open the login screen
		RiddlerHelper.loadConfig(this);
		if (RiddlerHelper.config == null) {
    		openChooseMasterPassword();
    	} else {
    		openLoginBox();
    	}
	}
	
	public void openChooseMasterPassword() {
		startActivity(new Intent(this, ShowChooseMasterPassword.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    	finish();
	}
	
	public void openLoginBox() {
		startActivity(new Intent(this, ShowLoginBox.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    	finish();
	}

	
	
	@Override 
	public void onBackPressed() {
		exitRequested = true;
		finish();
	}		
	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		
		setContentView(R.layout.showsplashscreen);
		
		Typeface impact = RiddlerHelper.loadTypeface(this, "fonts/impact.ttf");
		Typeface cd = RiddlerHelper.loadTypeface(this, "fonts/cd.ttf");
		
		RiddlerHelper.loadStats(this);
		// The hit counter goes up and is saved once per onCreate. ShowPreferences compares it with
		// the rate interval to decide when to prompt.
		RiddlerHelper.stats.setHitCounter(RiddlerHelper.stats.getHitCounter()+1);
		RiddlerHelper.saveStats(this);
		
		// Ads are disabled for premium users before AdManager.init runs.
		AdManager.setAdsDisabled(RiddlerHelper.isPremium(this));
		AdManager.init(this, getString(R.string.spinkeyappcode), getString(R.string.admob_app_id));
		
		titleView = (TextView)findViewById(R.id.title);
		titleView.setTypeface(impact);
		splashStatusView = (TextView)findViewById(R.id.splashstatus);
		splashStatusView.setTypeface(cd);
		((TextView)findViewById(R.id.lab2)).setTypeface(cd);
				
		Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);					
		LinearLayout logoPart = (LinearLayout)findViewById(R.id.logo);
		logoPart.startAnimation(fadeIn);
		
		// Any exception from onInitStub is ignored, so the splash still moves on.
		try {
			AdManager.onInitStub(this, getString(R.string.spinkeyappcode));
		} catch (Exception ex) {}
		
		Thread thread = new Thread(new Runnable() {
			public void run() {
				//sleep
				try {
					// If the sleep is interrupted, the exception is ignored and the exit check
					// still runs.
					Thread.sleep(2000);
				} catch (Exception e) {}
				if (!exitRequested)
					continueToNextScreen();
			} } );
		thread.start();
	}

	@Override
	public void onDestroy() {
		// A splash recreated on rotation leaves the next screen to its new instance's thread.
		exitRequested = true;
		super.onDestroy();
	}

	@Override
	public void onStart() {
		// The login state is cleared each time the splash starts, before super.onStart.
		RiddlerHelper.loginDone = false; //reset login state
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
