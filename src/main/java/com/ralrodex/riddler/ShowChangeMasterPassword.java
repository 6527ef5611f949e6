/*
 * Lets the user set a new master password. The two fields are checked in a fixed order, and once
 * every check passes, a non-cancelable confirmation dialog appears with PasswordOkListener and
 * PasswordCancelListener on its buttons. savePassword stores the value through
 * AppHelper.setMasterPassword and closes the screen. Leaving by the back key or the back link may
 * show an interstitial unless the app is purchased or ads are removed.
 */
package com.ralrodex.riddler;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.admanager.AdHelper;
import com.ralrodex.admanager.BaseActivity;

public class ShowChangeMasterPassword extends BaseActivity implements
		View.OnClickListener {

	Button saveButton = null;
	TextView backLink = null;
	EditText newPasswordInput = null;
	EditText confirmPasswordInput = null;

	/**
	 * Fills the base menu from the action_main and action_main_sub arrays and the app name and
	 * slogan, then binds BaseActivity's views and listeners.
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

	public void closeActivity() {
		this.finish();
	}

	@Override
	public void onSetupComplete() {
		// do nothing
	}

	/**
	 * Stores first, then finishes, so the screen closes only after AppHelper.setMasterPassword
	 * returns.
	 */
	public void savePassword(String password) {
		AppHelper.setMasterPassword(this, password);
		closeActivity();

	}

	/**
	 * The interstitial is requested before the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed() {

		if (!AppHelper.isPurchased(this) && !AdHelper.isAdsRemoved())
			showInterstitial();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		// Checks stop at the first failure: blank new password, then too short, then common, then
		// blank confirmation, then mismatch.
		if (v == saveButton) {
			if (newPasswordInput.getText().length() == 0) {
				AppHelper.showDialog(this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.master_pw_blank));
				newPasswordInput.requestFocus();

			} else if (newPasswordInput.getText().length() < 5) {
				AppHelper.showDialog(this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.master_pw_length));
				newPasswordInput.setText("");
				confirmPasswordInput.setText("");
				newPasswordInput.requestFocus();

			} else if (AppHelper.isCommonPassword(newPasswordInput.getText()
					.toString())) {
				AppHelper.showDialog(this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.common_password));
				newPasswordInput.setText("");
				confirmPasswordInput.setText("");
				newPasswordInput.requestFocus();

			} else if (confirmPasswordInput.getText().length() == 0) {
				AppHelper.showDialog(this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.master_pw_blank2));
				confirmPasswordInput.requestFocus();

			} else if (!confirmPasswordInput.getText().toString()
					.equals(newPasswordInput.getText().toString())) {
				AppHelper.showDialog(this,
						getResources().getString(R.string.error),
						getResources().getString(R.string.password_mismatch));
				confirmPasswordInput.setText("");
				confirmPasswordInput.requestFocus();
			} else {
                // Input is valid: ask for confirmation before saving
                Typeface myDialogHeaderFace = null;

                myDialogHeaderFace = AppHelper.loadFont(this, "fonts/cd.ttf");

                // Reuses the custom_dialog_alert layout with the password_dialog text; the
                // remove-ads button is hidden.
                Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.custom_dialog_alert);
                TextView headerText, contentText;
                headerText = (TextView) dialog.findViewById(R.id.dialog_header);


                headerText.setTypeface(myDialogHeaderFace);

                contentText = (TextView) dialog.findViewById(R.id.dialog_content);
                contentText.setText(getString(R.string.password_dialog));

                ImageView okButton = (ImageView) dialog.findViewById(R.id.dialog_ok_button);
                ImageView laterButton = (ImageView) dialog.findViewById(R.id.dialog_cancel_button);
                Button remAds=(Button) dialog.findViewById(R.id.remove_ads_button);
                remAds.setVisibility(View.GONE);

                contentText.setTypeface(myDialogHeaderFace);


                okButton.setOnClickListener(new PasswordOkListener(this, dialog));
                laterButton.setOnClickListener(new PasswordCancelListener(this, dialog));
                // Not cancelable, so only the OK or cancel image closes it.
                dialog.setCancelable(false);
                dialog.show();
            }
		} else if (v == backLink) {
			// The back link gets the same interstitial check as the back key.
			onBackPressed();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showchangemasterpassword);
		initTexts();

		Typeface myDialogHeaderFace = null;

		myDialogHeaderFace = AppHelper.loadFont(this, "fonts/cd.ttf");

		TextView dh = (TextView) this.findViewById(R.id.header);
		dh.setTypeface(myDialogHeaderFace);

		TextView dh2 = (TextView) this.findViewById(R.id.sub_header);
		dh2.setTypeface(myDialogHeaderFace);

		TextView dh4 = (TextView) this.findViewById(R.id.disclaimer_text1);
		dh4.setTypeface(myDialogHeaderFace);

		TextView dh5 = (TextView) this.findViewById(R.id.sub_header2);
		dh5.setTypeface(myDialogHeaderFace);

		TextView dh6 = (TextView) this.findViewById(R.id.disclaimer_text2);
		dh6.setTypeface(myDialogHeaderFace);

		TextView dh7 = (TextView) this.findViewById(R.id.disclaimer_text3);
		dh7.setTypeface(myDialogHeaderFace);

		// Only the save button and the back link use this activity as their click listener.
		newPasswordInput = (EditText) this.findViewById(R.id.new_password);
		confirmPasswordInput = (EditText) this
				.findViewById(R.id.confirm_password);
		newPasswordInput.setTypeface(myDialogHeaderFace);
		confirmPasswordInput.setTypeface(myDialogHeaderFace);
		saveButton = (Button) this.findViewById(R.id.create_password_button);
		saveButton.setTypeface(myDialogHeaderFace);
		saveButton.setOnClickListener(this);
		backLink = (TextView) this.findViewById(R.id.support_link);
		backLink.setTypeface(myDialogHeaderFace);
		backLink.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Pairs with onStop so EasyTracker sees the activity start and stop.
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
