/*
 * Shows and edits the app settings: whether automatic backups are on, how many backup slots to
 * keep and how many hours to wait between backups. It also shows database details and offers links
 * to delete all data, change the master password or change its hint. onCreate finds the views and
 * attaches listeners, and onResume reads Preferences and puts the saved values into the checkbox
 * and spinners. Each listener writes a change back at once with Preferences.load(...).setX(...)
 * followed by Preferences.save. Leaving the screen goes through handleBackPressed, which may show
 * a rate dialog or an interstitial ad before finish().
 */
package com.ralrodex.riddler.pro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.ads.AdActivityBase;
import com.ralrodex.ads.AdManager;

import java.util.ArrayList;
import java.util.Arrays;

public class ShowPreferences extends AdActivityBase {
	Spinner autoBackupSlotsSpinner;
	Spinner autoBackupWaitSpinner;
	CheckBox autoBackupCheckBox;

	TextView dbVersionView;
	TextView dbCreatedByView;
	TextView dbCreatedOnView;


	TextView deleteDataButton;
	TextView changePasswordButton;
	TextView changePasswordHintButton;

	
	TextView backButton = null;
	TextView proButton = null;
	
	StyledProgressDialog pendingDialog = null;

	/**
	 * Each spinner fires onItemSelected once when it is first laid out. These flags make that
	 * first event do nothing, so it does not overwrite the saved value. Only that first event is
	 * skipped; every later selection is saved.
	 */
	boolean skipBackupSlotEvent = true;
	boolean skipBackupWaitEvent = true;
	
	/**
	 * Reads the ad unit ids and house ad URLs from resources and sets the banner container before
	 * anything is loaded. It is called from onCreate right after setContentView.
	 */
	public void initAdsAndSettings() {
		setAdmobBannerIds(getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitialIds(getResources().getStringArray(R.array.admob_interstitials));
		setInterstitialUrl(getResources().getString(R.string.ralrodex_interstitial));
		setHouseBannerUrl(getResources().getString(R.string.ralrodex_banner));
		setBannerContainerId(R.id.adContainer1);
		
		loadBannerAds();	
		loadInterstitialAds();
	}
	
	/**
	 * finish() runs in every case. The interstitial is shown only when showInterstitial is true,
	 * the user is not premium, and AdManager.isSameDevice() is false.
	 */
	public void finishWithAd(boolean showInterstitial)
	{
		if (showInterstitial)
		{			
			if (RiddlerHelper.isPremium(this)==false && AdManager.isSameDevice()==false)
			{
				showInterstitial();
			}
		}
		finish();
	}

	@Override
	public boolean isOnline() {
		// Returns true only when there is an active network that is connected or connecting. With
		// no active network it returns false.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);	
		return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting());
	}
	
	public void handleBackPressed()
	{
		if (isOnline()) { //do this only if connection available
			// The rate prompt appears when the app is not rated and the hit counter is a multiple
			// of the interval. For example, with interval 5, a counter of 10 gives 10 % 5 == 0 and
			// shows the RateDialog, while 11 goes straight to finishWithAd(true). The counter goes
			// up once for each splash screen creation.
			if (!RiddlerHelper.stats.isRated() && RiddlerHelper.stats.getHitCounter() % RiddlerHelper.stats.getInterval() == 0) {
				//show interstitial
				Runnable backgroundRunnable = new Runnable() {
					public void run() {
						// Passing false stops finishWithAd from showing a second ad after the
						// RateDialog.
						finishWithAd(false);	
					}	
				};
				new RateDialog(this, backgroundRunnable).show();
			} else {
				finishWithAd(true);
			}
		}
		else
		{
			// When offline, the rate prompt is skipped. Whether an ad actually appears is still
			// decided by the premium and device checks in finishWithAd.
			finishWithAd(true);
		}
	}	
	
	/**
	 * Nothing to do here: finishWithAd has already called finish() right after starting the
	 * interstitial.
	 */
	@Override
	public void onInterstitialFinished() {
	}

	
	
	
	/**
	 * Deletion takes two steps: this confirmation dialog runs performDeleteDb only through its
	 * runnable.
	 */
	public void confirmDeleteDb()
	{
		Runnable runnable = new Runnable() {
			public void run() {
				performDeleteDb();
			}	
		};
		RiddlerHelper.showConfirmDialog(this, getString(R.string.confirmdeletedb), runnable, null, true);		
	}
	
	public void performDeleteDb()
	{
		// After the database file is deleted, a second dialog must be acknowledged. Its runnable
		// then takes the user back to password setup.
		RiddlerHelper.deleteDatabaseFile(this);
		//ok...now db is deleted; I hope we don't need to do anything else...
		Runnable runnable = new Runnable() {
			public void run() {
				returnToPasswordSetup();
			}	
		};
		RiddlerHelper.showConfirmDialog(this, getString(R.string.dbdeleted), runnable, null, false);
	}
		
	public void returnToPasswordSetup()
	{
		// The main screen is reached through its static instance and finished, so it does not stay
		// running over the deleted database. Any exception from finish is ignored.
		if (ShowMainScreen.instance != null)
			try { ShowMainScreen.instance.finish(); } catch (Exception ex) {}
		
		// FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
		// ShowChooseMasterPassword in the task. This screen then finishes itself.
		startActivity(new Intent(this, ShowChooseMasterPassword.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
	
	public void showChangeHintDialog()
	{
		ChangePasswordHintDialog dialog = new ChangePasswordHintDialog(this);
		dialog.show();
	}
	
	@Override
	public void onBackPressed() {
		handleBackPressed();
	}

	@Override
	public void onCreate(final Bundle b) {
		super.onCreate(b);
		// Android requires requestWindowFeature to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showpreferences);
		Typeface cd = RiddlerHelper.loadTypeface(this, "fonts/cd.ttf");
		
		initAdsAndSettings();
		
		((TextView)findViewById(R.id.tv1)).setTypeface(cd);
		((TextView)findViewById(R.id.tv2)).setTypeface(cd);
		((TextView)findViewById(R.id.tv3)).setTypeface(cd);
		((TextView)findViewById(R.id.tv4)).setTypeface(cd);
		((TextView)findViewById(R.id.tv5)).setTypeface(cd);
		((TextView)findViewById(R.id.tv6)).setTypeface(cd);
		((TextView)findViewById(R.id.tv7)).setTypeface(cd);
		((TextView)findViewById(R.id.tv8)).setTypeface(cd);

		//version
		dbVersionView = (TextView)findViewById(R.id.dbversion);
		dbVersionView.setTypeface(cd);
		dbVersionView.setText(""+RiddlerHelper.config.getOsVersion());
		
		//created by
		dbCreatedByView = (TextView)findViewById(R.id.dbcreatedby);
		dbCreatedByView.setTypeface(cd);
		dbCreatedByView.setText(getString(R.string.shortname)+" "+RiddlerHelper.config.getAppVersion());

		//created on
		dbCreatedOnView = (TextView)findViewById(R.id.dbcreatedon);
		dbCreatedOnView.setTypeface(cd);
		try {
			// The created time is stored in seconds. Multiplying by 1000L works in long
			// arithmetic, so 1,000,000,000 s becomes 1,000,000,000,000 ms without overflow. A
			// value of zero or less leaves the field empty, and formatting errors are only
			// printed.
			if (RiddlerHelper.config.getCreated()>0)		
				dbCreatedOnView.setText(RiddlerHelper.formatDate(RiddlerHelper.config.getCreated()*1000L)); //seconds to millis
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		
		deleteDataButton = (TextView)findViewById(R.id.deletedata);
		deleteDataButton.setTypeface(cd);
		// setPaintFlags replaces the paint flags with the underline flag alone, which makes the
		// text look like a link.
		deleteDataButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		deleteDataButton.setOnClickListener(new OnClickListener() { public void onClick(View arg0) {
			confirmDeleteDb(); 
		} });
		
		changePasswordButton = (TextView)findViewById(R.id.changepassword);
		changePasswordButton.setTypeface(cd);
		changePasswordButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		changePasswordButton.setOnClickListener(new OnClickListener() { public void onClick(View arg0) {
			openChangePassword(); 
		} });

		changePasswordHintButton = (TextView)findViewById(R.id.changepasswordhint);
		changePasswordHintButton.setTypeface(cd);
		changePasswordHintButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		changePasswordHintButton.setOnClickListener(new OnClickListener() { public void onClick(View arg0) {
			showChangeHintDialog(); 
		} });

		
		//autoBackups
		autoBackupCheckBox = (CheckBox)findViewById(R.id.autobackups);
		autoBackupCheckBox.setTypeface(cd);
		// Every toggle is saved straight away. The setChecked call in onResume can also fire this
		// listener, which then saves back the value it just loaded.
		autoBackupCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				Preferences.load(ShowPreferences.this).setAutoBackupEnabled(isChecked);
				Preferences.save(ShowPreferences.this);
			} });
		
		autoBackupSlotsSpinner = (Spinner)findViewById(R.id.autobackupslots);

		// Spinner position i maps to {5,10,15}[i]. The switch below and the reverse switch in
		// onResume depend on this order, so all three must change together.
		String list[] = new String[]{ "5","10","15" };
		ArrayList<String> array = new ArrayList<String>(Arrays.asList(list));
		autoBackupSlotsSpinner.setAdapter(new TextListAdapter(this, R.layout.textlist, array, false));
		
		autoBackupSlotsSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view,	int position, long id ) {			
				if (skipBackupSlotEvent) {
					skipBackupSlotEvent = false;
				} else {
					//this onItemSelectedEvent happens as soon as we create ShowPreferences.java form!
					//this causes saving settings!
					//let's prevent firing by using skipBackupSlotEvent
					switch (position) {
						case 0:
							Preferences.load(ShowPreferences.this).setAutoBackupSlots(5);
							break;
						case 1:
							Preferences.load(ShowPreferences.this).setAutoBackupSlots(10);
							break;
						case 2:
							Preferences.load(ShowPreferences.this).setAutoBackupSlots(15);
							break;
					}
					// Save runs after the switch even for a position outside 0–2, and in that case
					// it writes the settings unchanged.
					Preferences.save(ShowPreferences.this);
				}
		}
			
			public void onNothingSelected(AdapterView<?> arg0) { }
		} );

		
		//autoBackups
		
		autoBackupWaitSpinner = (Spinner)findViewById(R.id.autobackupwait);

		String hoursString = " "+getString(R.string.hours);
		// Positions 0–3 map to 12, 24, 36 and 48 hours. Each label gets the localized hours
		// suffix, but the listener uses only the position and never reads the text.
		list = new String[]{ "12"+hoursString,"24"+hoursString,"36"+hoursString, "48"+hoursString };
		array = new ArrayList<String>(Arrays.asList(list));
		autoBackupWaitSpinner.setAdapter(new TextListAdapter(this, R.layout.textlist, array, false));
		
		autoBackupWaitSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view,	int position, long id ) {
				if (skipBackupWaitEvent) {
					skipBackupWaitEvent = false;
				} else {
					switch (position) {
						case 0:
							Preferences.load(ShowPreferences.this).setAutoBackupWaitHours(12);
							break;
						case 1:
							Preferences.load(ShowPreferences.this).setAutoBackupWaitHours(24);
							break;
						case 2:
							Preferences.load(ShowPreferences.this).setAutoBackupWaitHours(36);
							break;
						case 3:
							Preferences.load(ShowPreferences.this).setAutoBackupWaitHours(48);
							break;
					}
					Preferences.save(ShowPreferences.this);
				}
			}
			
			public void onNothingSelected(AdapterView<?> arg0) { }
		} );
			
		backButton = (TextView)findViewById(R.id.backbutton);
		backButton.setTypeface(cd);
		backButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		// The back link calls onBackPressed, so it gets the same rate dialog and ad handling as
		// the hardware back key.
		backButton.setOnClickListener(new OnClickListener() { public void onClick(View arg0) {
			onBackPressed();
		} });

		
		// Its click listener is attached in onResume, and only for users who can still buy premium
		// items.
		proButton = (TextView)findViewById(R.id.pro);
		proButton.setTypeface(cd);
		proButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		//see onResume();
		
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//read...
		autoBackupCheckBox.setChecked(Preferences.load(this).isAutoBackupEnabled());		
		RiddlerHelper.logMessage("RESUME "+Preferences.load(this).toString());
		
		// If the saved slot count is not 5, 10 or 15, the default branch leaves the spinner where
		// it is. The same applies to the hour values below.
		int slots = Preferences.load(this).getAutoBackupSlots();
		switch (slots) {
			case 5:
				autoBackupSlotsSpinner.setSelection(0);
				break;
			case 10:
				autoBackupSlotsSpinner.setSelection(1);
				break;
			case 15:
				autoBackupSlotsSpinner.setSelection(2);
				break;
			
			default:
				break;
		}
		
		int hours = Preferences.load(this).getAutoBackupWaitHours();
		switch (hours) {
			case 12:
				autoBackupWaitSpinner.setSelection(0);
				break;
			case 24:
				autoBackupWaitSpinner.setSelection(1);
				break;
			case 36:
				autoBackupWaitSpinner.setSelection(2);
				break;
			case 48:
				autoBackupWaitSpinner.setSelection(3);
				break;
			default:
				break;
		}
		
		// Premium users and same-device users have the pro link hidden. For everyone else, a new
		// listener is set on each resume and replaces the previous one.
		if (AdManager.isSameDevice() || RiddlerHelper.isPremium(this))
		{
			proButton.setVisibility(View.GONE);
		}
		else
		{
			proButton.setOnClickListener(new OnClickListener() { public void onClick(View arg0) {
				RiddlerHelper.openPremiumItems(ShowPreferences.this);
			} });
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics start here is paired with activityStop in onStop. ensureLogin runs on
		// every start, including when the user returns from another screen.
		EasyTracker.getInstance(this).activityStart(this);
		RiddlerHelper.ensureLogin(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	public void openChangePassword() {
		// This screen is not finished, so pressing back on the change-password screen comes back
		// here.
		startActivity(new Intent(this, ShowChangeMasterPassword.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	
}
