/*
 * Lets the user replace the master password and hint. onClick checks the fields in a fixed order
 * and reports only the first failure; once all pass, a confirmation dialog starts
 * PasswordSaveTask, which calls RiddlerHelper.changePassword on a background thread while a
 * non-cancelable spinner covers the screen. The task then hides the spinner and shows a saved or
 * error dialog whose yes button leaves through onBackPressed, which first shows an interstitial
 * for users who are neither premium nor on the same device.
 */
package com.ralrodex.riddler.pro;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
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

public class ShowChangeMasterPassword extends AdActivityBase implements OnClickListener {

	Button okButton = null;
	TextView backButton = null;
	EditText passwordField = null;
	EditText confirmField = null;
	EditText hintField = null;
	TextView showHintButton = null;
	LinearLayout hintPanel = null;
	/**
	 * Current spinner, shared by showProgress and hideProgress; null when none is shown.
	 */
	StyledProgressDialog progressDialog = null;

	
	private void showProgress() {
		// Dismissing any open spinner first keeps at most one on screen and avoids losing the
		// reference to an older one.
		if (progressDialog!=null) {
			hideProgress();
		}
		progressDialog = new StyledProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
	}
	
	private void hideProgress() {
		// Any exception from dismiss, including a NullPointerException when no spinner is open, is
		// printed and ignored, and the field is still cleared.
		try {
			progressDialog.dismiss();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		progressDialog=null;
	}

	
	public void initAds() {
		setAdmobBannerIds(getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitialIds(getResources().getStringArray(R.array.admob_interstitials));
		setInterstitialUrl(getResources().getString(R.string.ralrodex_interstitial));
		setHouseBannerUrl(getResources().getString(R.string.ralrodex_banner));
		setBannerContainerId(R.id.adContainer1);
		loadBannerAds();
		loadInterstitialAds();
	}
	
	@Override
	public void onInterstitialFinished() {
	}

	@Override
	public void onBackPressed() {
		if (!RiddlerHelper.isPremium(this) && !AdManager.isSameDevice()) {
			showInterstitial();
		}
		// The interstitial is requested before the default back handling finishes the activity.
		super.onBackPressed();
	}

	public void onClick(View view) {
		if (view==okButton) {
			boolean ok = true;
			boolean clearAll = false;
			boolean clearConfirm = false;
			EditText focusField = passwordField;
			int errorMsg = 0;
			// Checks run in this order and stop at the first failure. An empty password only shows
			// a message; one shorter than 5 characters, such as "abcd", or one with control
			// characters clears the password, confirmation and hint. An empty confirmation moves
			// focus there, and a mismatch such as "abcde" against "abcdf" clears only the
			// confirmation and focuses it.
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
				// The field values are read when yes is tapped and passed as password then hint,
				// the order saveInBackground expects.
				Runnable yesCallback = new Runnable() { public void run() {
					new PasswordSaveTask().execute(passwordField.getText().toString(), hintField.getText().toString());
				}};
				RiddlerHelper.showConfirmDialog(this, getString(R.string.confirmpwdchange), 
					yesCallback, null, true);
			} else {
				RiddlerHelper.showMessageDialog(this, getString(errorMsg));
				if (clearAll) {
					passwordField.setText("");
					confirmField.setText("");
					hintField.setText("");
				}
				if (clearConfirm) {
					confirmField.setText("");
				}
				// focusField stays on the password field unless a confirmation check failed.
				focusField.requestFocus();
			}
		} else if (view==backButton) {
			onBackPressed();
		}
	}

	/** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.showchangemasterpassword);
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
        passwordField = (EditText) findViewById(R.id.pwd);
        confirmField = (EditText) findViewById(R.id.pwdconfirm);
        passwordField.setTypeface(tf);
        confirmField.setTypeface(tf);
        hintField = (EditText) findViewById(R.id.pwdhint);
        hintField.setTypeface(tf);
        hintPanel = (LinearLayout) findViewById(R.id.pwdhintpanel);
        showHintButton = (TextView) findViewById(R.id.showpwdhint);
        showHintButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        showHintButton.setTypeface(tf);
        showHintButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (hintPanel.getVisibility()==View.VISIBLE) {
					Animation anim = AnimationUtils.loadAnimation(
							ShowChangeMasterPassword.this, R.anim.slideup);
					hintPanel.setAnimation(anim);
					hintPanel.setVisibility(View.GONE);
				} else {
					Animation anim = AnimationUtils.loadAnimation(
							ShowChangeMasterPassword.this, R.anim.slidedown);
					hintPanel.setAnimation(anim);
					hintPanel.setVisibility(View.VISIBLE);
				}
			}
		});
        
        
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
		EasyTracker.getInstance(this).activityStart(this); 
		RiddlerHelper.ensureLogin(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	
	private class PasswordSaveTask  extends AsyncTask<String,Void,String> {

		private Exception saveError = null;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the spinner is up before the save
			// starts.
			showProgress();
		}
		
		protected void onProgressUpdate(Void... progress) {
			publishSaveProgress(progress);
		}
		
		@Override
		protected String doInBackground(String... params) {
			return saveInBackground(params);
		}
		@Override
		protected void onPostExecute(String result) {
			showSaveResult(result);
		}
		
		/**
		 * params: 0 password, 1 hint
		 */
		protected String saveInBackground(String... params) {
			// A failed change does not stop the task: the exception is kept in saveError for
			// showSaveResult to read on the UI thread.
			try {
				RiddlerHelper.changePassword(ShowChangeMasterPassword.this, 
						params[0], params[1]);
			} catch (Exception ex) {
				ex.printStackTrace();
				saveError = ex;
			}
			// The returned string is always empty; success or failure is carried only by
			// saveError.
			return "";
		}

		protected void publishSaveProgress(Void... progress) {

		}
		
		/**
		 * Runs on the UI thread after the save, so dismissing the spinner and showing a dialog
		 * here is allowed.
		 */
		protected void showSaveResult(String result) {
			hideProgress();
			Runnable yesCallback = new Runnable() { public void run() {
				onBackPressed();
			}};
			int msg = R.string.datasaved;
			// For example, a changePassword that throws gives the dbsevere message instead of
			// datasaved, but the yes button leaves the screen either way.
			if (saveError!=null) msg = R.string.dbsevere;
			RiddlerHelper.showConfirmDialog(ShowChangeMasterPassword.this, 
					getString(msg), 
					yesCallback, null, false);
		}
		

	}

	
}
