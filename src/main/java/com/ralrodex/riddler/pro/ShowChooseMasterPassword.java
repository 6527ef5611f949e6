/*
 * Collects the first master password and an optional hint. onCreate records the activity in the
 * static instance field, initializes AdManager with two string resources, sets ad ids and URLs,
 * applies fonts and shows the installed version name. onClick validates the fields as the
 * change-password screen does, but on success saves right away through RiddlerHelper.setupPassword
 * on the UI thread and moves to ShowMainScreen; the restore button moves to ShowBackupRestore
 * instead. Back asks for a quit confirmation before handleExit, which finishes, shows a
 * RateDialog, or shows an interstitial first.
 */
package com.ralrodex.riddler.pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.ads.AdActivityBase;
import com.ralrodex.ads.AdManager;

public class ShowChooseMasterPassword extends AdActivityBase implements OnClickListener {

	Button okButton = null;
	EditText passwordField = null;
	EditText confirmField = null;
	EditText hintField = null;
	TextView showHintLabel = null;
	Button restoreBackupButton = null;
	TextView backButton = null;
	LinearLayout hintPanel = null;

	/**
	 * Only sets ad ids and URLs; unlike the other two screens it sets no banner container and
	 * starts no ad loading.
	 */
	public void initAds() {
		setAdmobBannerIds(getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitialIds(getResources().getStringArray(R.array.admob_interstitials));
		setInterstitialUrl(getResources().getString(R.string.ralrodex_interstitial));
		setHouseBannerUrl(getResources().getString(R.string.ralrodex_banner));
	}

	/**
	 * With exit true, users who are neither premium nor on the same device get showInterstitial
	 * before finish; with false the screen just finishes.
	 */
	public void finishAfterAd(boolean exit) {
		if (exit) {
			if (!RiddlerHelper.isPremium(this) && !AdManager.isSameDevice()) {
				showInterstitial();
			}
		}
		this.finish();
	}

	@Override
	public boolean isOnline() {
		ConnectivityManager conMgr = ((ConnectivityManager) 
			this.getSystemService(Context.CONNECTIVITY_SERVICE));
		return (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnectedOrConnecting());
	}
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing ShowMainScreen in the task, and
	 * finish drops this screen so back does not return to it.
	 */
	public void openMainScreen() {
		startActivity(new Intent(this,ShowMainScreen.class).
			setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	@Override
	public void onInterstitialFinished() {
	}

	public void openRestoreBackup() {
		Intent intent = new Intent(this,ShowBackupRestore.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Passes the int extra optionsToDisplay as 1 to the restore screen.
		intent.putExtra("optionsToDisplay",1);
		startActivity(intent);
		finish();
	}

	public void handleExit() {
		if (AdManager.isSameDevice() || RiddlerHelper.isPremium(this)) {
			finishAfterAd(false);
		} else {
			// Same rule as the About screen: online, not yet rated, and a hit counter that is a
			// multiple of the interval, so interval 3 with counter 6 shows the RateDialog and
			// counter 7 leads to finishAfterAd(true).
			boolean conn = isOnline();
			if (conn && !RiddlerHelper.stats.isRated()
					&& ((RiddlerHelper.stats.getHitCounter() % RiddlerHelper.stats.getInterval()) == 0)) {
				Runnable hideCallback = new Runnable() {
					public void run() {
						finishAfterAd(false);
					}
				};
				new RateDialog(ShowChooseMasterPassword.this, hideCallback).show();
			} else {
				finishAfterAd(true);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Leaving needs a yes in the quit confirmation; the no callback is null.
		Runnable yesCallback = new Runnable() { public void run() {
			handleExit();
		}};
		RiddlerHelper.showConfirmDialog(this, 
				getString(R.string.quitappconfirm), 
				yesCallback, null, true);
	}

	public void onClick(View view) {
		if (view==okButton) {
			boolean ok = true;
			boolean clearAll = false;
			boolean clearConfirm = false;
			EditText focusField = passwordField;
			int errorMsg = 0;
			// An empty password shows a message only; under 5 characters or with control
			// characters clears all three fields; an empty confirmation takes focus; a mismatch
			// clears only the confirmation and focuses it.
			if (passwordField.getText().length()==0) {
				ok = false;
				errorMsg = R.string.passwordrequired;
			} else if (passwordField.getText().length()<5) {
				ok = false;
				clearAll = true;
				errorMsg = R.string.passwordtooshort;
			} else if (RiddlerHelper.containsControlChars(passwordField.getText().toString())) {
				ok = false;
				clearAll = true;
				errorMsg = R.string.invalidcharsmsg;
			} else if (confirmField.getText().length()==0) { 
				ok = false;
				focusField = confirmField;
				errorMsg = R.string.passwordconfirmrequired;
			} else if (! confirmField.getText().toString().equals(passwordField.getText().toString())) {
				ok = false;
				clearConfirm = true;
				focusField = confirmField;
				errorMsg = R.string.passworddoesntmatch;
			} 
			if (ok) {
				// confirmField holds the same text as passwordField here, since the mismatch check
				// has passed.
				RiddlerHelper.setupPassword(this, 
						confirmField.getText().toString(),
						hintField.getText().toString());
				openMainScreen();
			} else {
				RiddlerHelper.showMessageDialog(this, getResources().getString(errorMsg));
				if (clearAll) {
					passwordField.setText("");
					confirmField.setText("");
					hintField.setText("");
				}
				if (clearConfirm) {
					confirmField.setText("");
				}
				focusField.requestFocus();
			}
		} else if (view==restoreBackupButton) {
			openRestoreBackup();
		} else if (view==backButton) {
			onBackPressed();
		}
	}

    /**
     * Static reference to the most recently created instance of this screen, assigned in onCreate.
     */
    static Activity instance;
	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.showinputmasterpassword);
        instance = this;
        // AdManager is initialized here, before initAds, with the spinkeyappcode and admob_app_id
        // strings.
        AdManager.init(this, getString(R.string.spinkeyappcode), getString(R.string.admob_app_id));
        initAds();
        
        Typeface tf = RiddlerHelper.loadTypeface(this, "fonts/cd.ttf");
        TextView tv1 = (TextView) findViewById(R.id.tv1);
        tv1.setTypeface(tf);
        TextView tv2 = (TextView) findViewById(R.id.tv2);
        tv2.setTypeface(tf);
        TextView tv3 = (TextView) findViewById(R.id.tv3);
        tv3.setTypeface(tf);
        TextView tv4 = (TextView) findViewById(R.id.tv4);
        tv4.setTypeface(tf);
        TextView tv5 = (TextView) findViewById(R.id.tv5);
        tv5.setTypeface(tf);
        TextView tv6 = (TextView) findViewById(R.id.tv6);
        tv6.setTypeface(tf);
        TextView tv7 = (TextView) findViewById(R.id.tv7);
        tv7.setTypeface(tf);
        TextView tv8 = (TextView) findViewById(R.id.versionlabel2);
        String versionLabel = getString(R.string.sversion) + " ";
        // If the package lookup fails, the exception is swallowed and the label keeps only the
        // localized prefix and a trailing space.
        try {
        	versionLabel+=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ex) {
        }
        tv8.setText(versionLabel);
        tv8.setTypeface(tf);
        Typeface tf2 = RiddlerHelper.loadTypeface(this, "fonts/impact.ttf");
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setTypeface(tf2);
        
        passwordField = (EditText) findViewById(R.id.pwd);
        passwordField.setTypeface(tf);
        confirmField = (EditText) findViewById(R.id.pwdconfirm);
        confirmField.setTypeface(tf);
        hintField = (EditText) findViewById(R.id.pwdhint);
        hintField.setTypeface(tf);
        hintPanel = (LinearLayout) findViewById(R.id.pwdhintpanel);
        this.showHintLabel = (TextView) findViewById(R.id.showpwdhint);
        showHintLabel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        showHintLabel.setTypeface(tf);
        this.showHintLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// LinearLayout.VISIBLE and GONE are the inherited View constants, so the toggle
				// behaves as with View.VISIBLE; slideup hides the panel and slidedown shows it.
				if (hintPanel.getVisibility()==LinearLayout.VISIBLE) {
					Animation anim = AnimationUtils.loadAnimation(
							ShowChooseMasterPassword.this, R.anim.slideup);
					hintPanel.setAnimation(anim);
					hintPanel.setVisibility(LinearLayout.GONE);
				} else {
					Animation anim = AnimationUtils.loadAnimation(
							ShowChooseMasterPassword.this, R.anim.slidedown);
					hintPanel.setAnimation(anim);
					hintPanel.setVisibility(LinearLayout.VISIBLE);
				}
			}
		});
        
        restoreBackupButton = (Button) findViewById(R.id.restorebackup);
        restoreBackupButton.setTypeface(tf);
        restoreBackupButton.setOnClickListener(this);
        okButton = (Button) findViewById(R.id.ok);
        okButton.setTypeface(tf);
        okButton.setOnClickListener(this);
        backButton = (TextView) findViewById(R.id.backbutton);
        backButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        backButton.setTypeface(tf);
        backButton.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Unlike the other two screens, onStart does not call RiddlerHelper.ensureLogin.
		EasyTracker.getInstance(this).activityStart(this); 
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	

}
