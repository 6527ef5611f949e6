/*
 * Shows the About screen with custom fonts, the app version, the app name and a status line.
 * Pressing back or tapping the support link runs showExitDialog. That method either shows a
 * non-cancelable rate prompt or calls dismissAbout, which releases resources, may show an
 * interstitial and finishes. On each resume, AdHelper.isAdsRemoved and AppHelper.isPurchased
 * decide whether the feedback button and about link are wired up or hidden behind a thank-you
 * message.
 */
package com.ralrodex.riddler;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.admanager.AdHelper;
import com.ralrodex.admanager.BaseActivity;

public class ShowAboutBox extends BaseActivity implements View.OnClickListener {

	Button rateButton = null;
	Button feedbackButton = null;
	TextView versionText = null;
	TextView statusText = null;
	TextView copyrightText = null;
	TextView supportLink = null;
	TextView aboutLink = null;

	/**
	 * Fills the base menu from the action_main and action_main_sub arrays and the app name and
	 * slogan, then has BaseActivity bind its views and listeners.
	 */
	public void initTexts() {
		String items[] = this.getResources().getStringArray(
				R.array.action_main);
		String subItems[] = this.getResources().getStringArray(
				R.array.action_main_sub);
		super.setItems(items);
		super.setSubItems(subItems);
		super.setHeader(this.getResources().getString(R.string.app_name));
		super.setFooter(this.getResources().getString(R.string.app_slogan));
		super.setMenuId(R.id.main_action);
		super.bindViews();
		super.bindListeners();

	}

	@Override
		public void onSetupComplete() {
			// do nothing
		}

	/**
	 * Back does not simply finish; it enters the exit flow.
	 */
	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	/**
	 * Both branches release resources and finish. Only the showAd branch may show an interstitial,
	 * and not when the app is purchased or ads are removed.
	 */
	public void dismissAbout(boolean showAd) {
		if (showAd) {
			AppHelper.releaseResources(this);
			if (!AppHelper.isPurchased(this) && !AdHelper.isAdsRemoved())
			{
				showInterstitial();
			}

			this.finish();
		} else {
			AppHelper.releaseResources(this);
			this.finish();
		}
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	/**
	 * There are three outcomes. With ads removed or the app purchased, it closes without an ad.
	 * With ads on, config not ready, the device online and ad mode 2 equal to 1, it shows the rate
	 * prompt. In any other case it closes with a possible interstitial.
	 */
	public void showExitDialog() {
		if (!AdHelper.isAdsRemoved() && !AppHelper.isPurchased(this)) {
			if (!AppHelper.config.isReady() && isOnline()
					&& AppHelper.getAdMode(2) == 1) {
				Typeface myDialogHeaderFace = null;
				myDialogHeaderFace = AppHelper.loadFont(this, "fonts/cd.ttf");

				Dialog dialog = new Dialog(this,
						android.R.style.Theme_Translucent_NoTitleBar);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.custom_dialog_alert);
				TextView headerText, contentText;
				headerText = (TextView) dialog.findViewById(R.id.dialog_header);

				headerText.setTypeface(myDialogHeaderFace);

				contentText = (TextView) dialog
						.findViewById(R.id.dialog_content);
				contentText.setText(getString(R.string.rate_us_dialog));

				ImageView rateButton = (ImageView) dialog
						.findViewById(R.id.dialog_ok_button);
				ImageView laterButton = (ImageView) dialog
						.findViewById(R.id.dialog_cancel_button);
				 // The remove-ads button is hidden here but still gets its font and listener.
				 Button remAds=(Button) dialog.findViewById(R.id.remove_ads_button);
				 remAds.setVisibility(View.GONE);
                 remAds.setTypeface(myDialogHeaderFace);

				contentText.setTypeface(myDialogHeaderFace);
				rateButton.setOnClickListener(new RateAppListener(this,
						dialog));
				laterButton.setOnClickListener(new ShareAppListener(this,
						dialog));
				remAds.setOnClickListener(new DialogDismissListener(this,
						dialog));
				// Not cancelable, so only the dialog's buttons close it.
				dialog.setCancelable(false);
				dialog.show();
			} else {
				dismissAbout(true);
			}
		} else
			dismissAbout(false);
	}

	@Override
	public void onClick(View control) {

		// The support link goes through onBackPressed to share the back key's exit path. aboutLink
		// has no branch here; onResume replaces its listener when ads are active.
		if (control == rateButton || control == supportLink)
			onBackPressed();

		else if (control == feedbackButton) {
			AppHelper.sendFeedback(this);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showaboutbox);

		Typeface myDialogHeaderFace = null;

		myDialogHeaderFace = AppHelper.loadFont(this, "fonts/cd.ttf");

		initTexts();
		
		TextView header = (TextView) this.findViewById(R.id.header);
		header.setTypeface(myDialogHeaderFace);
		TextView descr1 = (TextView) this.findViewById(R.id.disclaimer_text1);
		descr1.setTypeface(myDialogHeaderFace);
		TextView descr2 = (TextView) this.findViewById(R.id.disclaimer_text2);
		descr2.setTypeface(myDialogHeaderFace);
		TextView descr33 = (TextView) this.findViewById(R.id.disclaimer_text3);
		descr33.setTypeface(myDialogHeaderFace);

		versionText = (TextView) this.findViewById(R.id.version);
		versionText.setTypeface(myDialogHeaderFace);

		// If the package lookup throws, the label stays "Version: " with no number.
		String versionSt = "Version: ";
		try {
			PackageInfo pi = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			versionSt = "Version: " + pi.versionName;
		} catch (Exception ee) {

		}
		versionText.setText(versionSt);

		copyrightText = (TextView) this.findViewById(R.id.copyright);
		copyrightText.setText(AdHelper.appName);
		copyrightText.setTypeface(myDialogHeaderFace);

		statusText = (TextView) this.findViewById(R.id.status_message);
		statusText.setTypeface(myDialogHeaderFace);
		// The feedback button is the rate_button view; its click listener is attached only in
		// onResume.
		feedbackButton = (Button) this.findViewById(R.id.rate_button);
		feedbackButton.setTypeface(myDialogHeaderFace);
		supportLink = (TextView) this.findViewById(R.id.support_link);
		supportLink.setTypeface(myDialogHeaderFace);
		supportLink.setOnClickListener(this);
		aboutLink = (TextView) this.findViewById(R.id.about_scroll);
		aboutLink.setTypeface(myDialogHeaderFace);
		aboutLink.setOnClickListener(this);
		Typeface myHeaderFace = null;
		myHeaderFace = AppHelper.loadFont(this, "fonts/impact.ttf");
		TextView appHeader = (TextView) this.findViewById(R.id.appheader);
		appHeader.setTypeface(myHeaderFace);

	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	
	@Override
	public void onResume() {
		super.onResume();

		// Checked on every resume rather than once in onCreate.
		if (!AdHelper.isAdsRemoved() && !AppHelper.isPurchased(this)) {

			feedbackButton.setOnClickListener(this);

			aboutLink.setOnClickListener(new AboutLinkListener(this));
		} else {
			// Purchased or ad-free: hide the extra actions
			feedbackButton.setVisibility(View.GONE);
			aboutLink.setVisibility(View.GONE);
			statusText.setText(getString(R.string.thanks_for_purchase));
		}
	}

	
	/**
	 * Pairs with onStop so EasyTracker tracks the activity's visible span.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
