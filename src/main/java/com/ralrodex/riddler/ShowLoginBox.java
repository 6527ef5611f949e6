/*
 * Master-password login screen, which is also where a file can be loaded. onCreate styles the
 * views and calls verifySetup, which sends the user to ShowChooseMasterPassword and closes this
 * screen when no master password is stored. The check button tests the typed text with
 * AppHelper.checkMasterPassword and opens ShowMainScreen on a match. The open-file button starts
 * ShowFileDialog in load mode, and onActivityResult loads the chosen file, runs verifySetup again
 * and confirms with a dialog. Back and the back label both ask for confirmation before leaving.
 */
package com.ralrodex.riddler;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.admanager.AdHelper;
import com.ralrodex.admanager.BaseActivity;
import com.ralrodex.admanager.ShowAppWall;

import java.io.File;

public class ShowLoginBox extends BaseActivity implements OnClickListener {

	String message = "";
	Button checkSetup = null;
	EditText openMasterPasswordSetup = null;
	Button openFileButton = null;
	TextView backLabel = null;
	TextView upgradeLabel = null;
	
	/**
	 * Same ad setup as the file dialog, but without startAds, so ads are configured here and not
	 * started.
	 */
	public void setupViews(){
		
	  this.setAdmobIds(this.getResources().getStringArray(R.array.admob_ids));
	  this.setCustomAdNetworkObjects(this.getResources().getStringArray(R.array.custom_ad_network_objects));
	  this.setQubitApiToken(this.getResources().getString(R.string.qubit_api_token));
	  this.setPollfishOrderId(this.getResources().getString(R.string.pollfish_order_id));
	  this.setLogoViewId(R.id.logo_house);
	  this.setupAds();

	}
	
	/**
	 * Saves settings and then finishes; false calls finish() directly and true goes through
	 * finishActivity, which calls finish() on both of its branches.
	 */
	public void onAdResult(boolean finish){
		
		AppHelper.saveSettings(this);
		
		if(!finish){
			finish();
		}
		else{

			finishActivity();
		}
	}
	
	/**
	 * loadMasterPassword refreshes AppHelper.masterPassword; a null value means none is set, so
	 * the user is sent to setup and this activity finishes.
	 */
	public void verifySetup() {
		AppHelper.loadMasterPassword(this);
		if (AppHelper.masterPassword == null) {
			openSetupScreen();
		}
	}

	public void openSetupScreen() {
		// CLEAR_TOP together with finish() keeps this screen from staying under the setup screen.
		startActivity(new Intent(this, ShowChooseMasterPassword.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}

	public void openMainScreen() {
		// Same pattern as openSetupScreen, so a correct login leaves no login screen behind.
		startActivity(new Intent(this, ShowMainScreen.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
	
	@Override
	public void onAdFinished() {
	}

	/**
	 * Shows a toast and stops when external storage can't be read. Otherwise it makes sure
	 * AppHelper.dataDir exists, because ShowFileDialog ignores a "root" extra that is not an
	 * existing directory, and asks for a file pick with request code 0, which onActivityResult
	 * checks for.
	 */
	public void openFileChooser() {
		if(!Environment.getExternalStorageDirectory().canRead()){
			AppHelper.showToast(this, getResources().getString(R.string.sdcard_inaccessible), Toast.LENGTH_SHORT);
		}
		else{
			File f = new File(AppHelper.dataDir);
			if(!f.exists()){
				f.mkdirs();
			}
			
			Intent i = new Intent(this, ShowFileDialog.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("type", 0);
			i.putExtra("file_icon", R.drawable.background_category_bottom);
			i.putExtra("mode", 0);
			i.putExtra("extensions", AppHelper.fileExtensions);
			i.putExtra("title", getResources().getString(R.string.choose_a_file));
			i.putExtra("root", AppHelper.dataDir);

			startActivityForResult(i, 0);
		}
	}

	/**
	 * Ad-free users finish at once. Otherwise the proceed dialog shows only when prompts are
	 * enabled and not turned off in stats, the launch count is a multiple of the prompt interval,
	 * and AppHelper.randomInt(2) returns 1. With interval 3, launch counts 3 and 6 qualify and 4
	 * does not; if any test fails, onAdResult(true) saves settings and finishes.
	 */
	public void proceedWithAd(){
		if(AdHelper.isAdFree() || AppHelper.isAdFreePurchased(this)){
			onAdResult(false);
		}
		else{

			// show dialog
			if(AppHelper.isPromptEnabled() && !AppHelper.stats.isPromptDisabled() && AppHelper.stats.getLaunchCount() % AppHelper.stats.getPromptInterval() ==0 && AppHelper.randomInt(2)==1){
				
				Typeface cd = AppHelper.getFont(this, "fonts/cd.ttf");
				
				Dialog dialog = new Dialog(this,
						android.R.style.Theme_Translucent_NoTitleBar);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_confirm_proceed_free);
				
				TextView title = (TextView) dialog.findViewById(R.id.message);
				TextView dialogTitle = (TextView)dialog.findViewById(R.id.title);
				dialogTitle.setTypeface(cd);
				title.setText(getString(R.string.proceed_question));

				ImageView yesView = (ImageView) dialog.findViewById(R.id.yes_button);
				ImageView noView = (ImageView) dialog.findViewById(R.id.no_button);
				Button startUpButton = (Button)dialog.findViewById(R.id.show_on_startup);
				startUpButton.setVisibility(View.GONE);
				startUpButton.setTypeface(cd);
				
				title.setTypeface(cd);

				yesView.setOnClickListener(new ProceedDialogYesListener(this, dialog));
				noView.setOnClickListener(new ProceedDialogNoListener(this, dialog));

				// Not cancelable, so the dialog only closes through ProceedDialogYesListener or
				// ProceedDialogNoListener.
				dialog.setCancelable(false);
				dialog.show();
			}
			else{
				// show ad
				onAdResult(true);
			}
		}
	}
	
	public void finishActivity(){
		// Both outcomes of the ad-network check end in finish().
		int show = ShowAppWall.isAdNetworkSelected() ? 1 : 0;
		if(show==1){
			finish();
		}
		else{
			finish();
		}
	}

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode,
			 Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		
		 // Only request code 0 from openFileChooser is handled, and the result code is not
		 // checked; ShowFileDialog signals a cancel with an empty "filename" instead.
		 if (requestCode==0){
			String result_str = data.getStringExtra("filename");
			if (result_str.equals("")){
				// a cancel pressed
			}
			else{
				// validate against setup
				
				File file = new File(result_str);
				// A missing file gets a toast; a directory in the next check is dropped without
				// any message.
				if(!file.exists()){
					AppHelper.showToast(this, getResources().getString(R.string.file_does_not_exist), Toast.LENGTH_SHORT);
					return;
				}
				
				if(file.isDirectory()){
					return;
				}
				
				AppHelper.loadFile(this,file);
				
				// Reloads the master password after the file is loaded and sends the user to setup
				// if none is found, without the loaded notice on this closing screen.
				verifySetup();
				// verifySetup may already have started the setup screen and finished this one.
				if (isFinishing()) {
					return;
				}
				
				Typeface cd = AppHelper.getFont(this, "fonts/cd.ttf");
				
				Dialog dialog = new Dialog(this,
						android.R.style.Theme_Translucent_NoTitleBar);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_confirm_proceed_free);
				
				TextView title = (TextView) dialog.findViewById(R.id.message);
				TextView dialogTitle = (TextView)dialog.findViewById(R.id.title);
				dialogTitle.setTypeface(cd);
				title.setText(getString(R.string.file_loaded));

				ImageView yesView = (ImageView) dialog.findViewById(R.id.yes_button);
				ImageView noView = (ImageView) dialog.findViewById(R.id.no_button);
				Button startUpButton = (Button)dialog.findViewById(R.id.show_on_startup);
				// Only the yes button stays visible, so LoadedDialogOkListener is the only way to
				// close this dialog.
				noView.setVisibility(View.GONE);
				startUpButton.setVisibility(View.GONE);
				
				startUpButton.setTypeface(cd);
				title.setTypeface(cd);

				yesView.setOnClickListener(new LoadedDialogOkListener(this, dialog));

				dialog.setCancelable(false);
				dialog.show();
				
			}
			
		}
	 }

	/**
	 * Back does not close the screen directly; a non-cancelable dialog asks first, and
	 * ExitDialogYesListener or ExitDialogNoListener handles the answer.
	 */
	@Override
	public void onBackPressed(){
		Typeface cd = AppHelper.getFont(this, "fonts/cd.ttf");
		
		Dialog dialog = new Dialog(this,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_confirm_proceed_free);
		
		TextView title = (TextView) dialog.findViewById(R.id.message);
		TextView dialogTitle = (TextView)dialog.findViewById(R.id.title);
		dialogTitle.setTypeface(cd);
		title.setText(getString(R.string.sure_close));

		ImageView yesView = (ImageView) dialog.findViewById(R.id.yes_button);
		ImageView noView = (ImageView) dialog.findViewById(R.id.no_button);
		Button startUpButton = (Button)dialog.findViewById(R.id.show_on_startup);
		startUpButton.setVisibility(View.GONE);
		
		startUpButton.setTypeface(cd);
		title.setTypeface(cd);

		yesView.setOnClickListener(new ExitDialogYesListener(this,dialog));
		noView.setOnClickListener(new ExitDialogNoListener(this,dialog));

		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		if (v == checkSetup) {

			// Empty input gets a warning and focus again, without calling checkMasterPassword.
			if (openMasterPasswordSetup.getText().length() == 0) {
				AppHelper.showAlert(this, getResources().getString(R.string.error),
						getResources().getString(R.string.empty_password));
				openMasterPasswordSetup.setText("");
				openMasterPasswordSetup.requestFocus();
			} else {

				boolean match = false;
				// If checkMasterPassword throws, match stays false, so the incorrect-password
				// alert and the field reset also run after the unexpected-error alert.
				try {
					match = AppHelper.checkMasterPassword(this, openMasterPasswordSetup.getText()
							.toString());
				} catch (Exception ex) {
					AppHelper.showAlert(
							this,
							getResources().getString(
									R.string.unexpected_error),
							getResources().getString(
									R.string.master_password_incorrect));
				}

				if (match) {
					openMainScreen();
				} else {
					AppHelper.showAlert(this, getResources().getString(R.string.error),
							getResources().getString(R.string.master_password_incorrect));
					openMasterPasswordSetup.setText("");
					openMasterPasswordSetup.requestFocus();
				}

			}

		} else if (v == openFileButton) {

			openFileChooser();

		} else if(v==backLabel) {
			// The back label reuses onBackPressed, so both paths show the same confirmation.
			this.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_check_master_password);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setupViews();
		
		Typeface cd = AppHelper.getFont(this, "fonts/cd.ttf");

		TextView sdRailTextView = (TextView) findViewById(R.id.sd_textview);
		sdRailTextView.setTypeface(cd);

		TextView openHintTextView = (TextView) findViewById(R.id.open_file_hint);
		openHintTextView.setTypeface(cd);

		TextView labelTextView = (TextView) findViewById(2131558451);
		labelTextView.setTypeface(cd);

		openMasterPasswordSetup = (EditText) findViewById(R.id.open_master_password);
		openMasterPasswordSetup.setTypeface(cd);
		
		this.backLabel = (TextView)findViewById(R.id.back_label);
		backLabel.setOnClickListener(this);
		backLabel.setTypeface(cd);
		
		this.upgradeLabel = (TextView)findViewById(R.id.upgrade_label);
		// onClick has no branch for upgradeLabel; for users without ad-free, onResume replaces
		// this listener with UpgradeClickListener.
		upgradeLabel.setOnClickListener(this);
		upgradeLabel.setTypeface(cd);

		TextView appTitle = (TextView) findViewById(R.id.app_title);
		appTitle.setTypeface(AppHelper.getFont(this, "fonts/impact.ttf"));

		checkSetup = (Button) findViewById(R.id.check_master_button);
		checkSetup.setTypeface(cd);
		checkSetup.setOnClickListener(this);

		openFileButton = (Button) findViewById(R.id.open_file_button);
		openFileButton.setTypeface(cd);
		openFileButton.setOnClickListener(this);

		TextView versionView = (TextView)findViewById(R.id.version);
		String version = "Version: ";
		// If the package lookup throws, the error is swallowed and the label shows only "Version:
		// ".
		try{
			PackageInfo pinfo;
			pinfo = getPackageManager( ).getPackageInfo(getPackageName( ), 0);
		    version += pinfo.versionName;
		}
		catch(Exception ex){}
		
	    versionView.setText(version);
		versionView.setTypeface(cd);
		
		// With no master password this starts setup and finishes the activity, but the rest of
		// onCreate still runs.
		verifySetup();

		ImageView riddlerImage = (ImageView) findViewById(R.id.riddler_image);
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.entrance_animation);
		riddlerImage.startAnimation(anim);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Checked on every resume, so a purchase made on another screen hides the label when the
		// user comes back.
		if(AdHelper.isAdFree() || AppHelper.isAdFreePurchased(this)){
			upgradeLabel.setVisibility(View.GONE);
		}
		else{
			upgradeLabel.setOnClickListener(new UpgradeClickListener(this));
		}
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
