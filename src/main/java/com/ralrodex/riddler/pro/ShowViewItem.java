/*
 * Displays one stored PasswordItem read-only and lets the user copy, reveal, open, edit or delete
 * it. onCreate finds and styles the views, reads the item id from the "itemid" intent extra, loads
 * the item through RiddlerDao and fills each field, showing the undefined text for empty values.
 * Every on-screen control uses this activity's onClick, which dispatches by comparing the clicked
 * view with the fields. Leaving through the back link or the back key may first show an
 * interstitial for non-premium users, while delete and edit finish the screen directly.
 */
package com.ralrodex.riddler.pro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.ads.AdActivityBase;
import com.ralrodex.ads.AdManager;

public class ShowViewItem extends AdActivityBase implements OnClickListener {

	ImageView iconView = null;
	/**
	 * Loaded in onCreate and read later by the click handlers, delete and edit. It stays null when
	 * no item id is passed.
	 */
	PasswordItem item = null;
	TextView nameView = null;

	TextView usernameView = null;
	TextView passwordView = null;
	TextView urlView = null;
	TextView notesView = null;
	Button buyButton = null;
	ImageButton showPasswordButton = null;

	TextView deleteButton = null;
	TextView editButton = null;
	TextView backButton = null;
	TextView optionsButton = null;
	TextView proLabel = null;
	ImageButton copyUsernameButton = null;

	ImageButton copyPasswordButton = null;

	/**
	 * The image currently set on showPasswordButton is compared by identity with these two, so the
	 * image doubles as the show/hide state.
	 */
	Drawable seeDrawable = null;
	Drawable hideDrawable = null;
	Typeface typeface = null;

	/**
	 * Sets the banner and interstitial ids and the house ad URLs from resources, then starts both
	 * loads. The banner goes into adContainer1.
	 */
	public void setupAds() {
		setAdmobBannerIds(getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitialIds(getResources().getStringArray(
				R.array.admob_interstitials));
		setInterstitialUrl(getResources().getString(
				R.string.ralrodex_interstitial));
		setHouseBannerUrl(getResources().getString(
				R.string.ralrodex_banner));
		setBannerContainerId(R.id.adContainer1);
		loadBannerAds();
		loadInterstitialAds();
	}

	@Override
	public void onInterstitialFinished() {
	}

	/**
	 * An interstitial is attempted only when AdManager.isSameDevice is false, the user is not
	 * premium and RiddlerHelper.randomInt(2) returns 1. finish runs in every case.
	 */
	public void finishWithAd() {
		if (!AdManager.isSameDevice()) {
			if (!RiddlerHelper.isPremium(this)) {
				if (RiddlerHelper.randomInt(2) == 1)
					showInterstitial();
			}
		}
		finish();
	}

	/**
	 * Opens its own writable database and closes it after the delete, then finishes because the
	 * shown item no longer exists.
	 */
	public void deleteItem(int id) {
		DatabaseHelper mOpenHelper = new DatabaseHelper(this);
		SQLiteDatabase mDatabase = mOpenHelper.getWritableDatabase();
		RiddlerDao.deleteItem(mDatabase, id);
		mDatabase.close();
		RiddlerHelper.showToast(this,
				getString(R.string.itemdeleted), Toast.LENGTH_SHORT);
		finish();
	}

	/**
	 * The id travels in the same "itemid" extra this screen reads. Finishing here means back from
	 * the editor does not return to this screen.
	 */
	public void openEditor() {
		Intent i = new Intent(this, ShowEditItem.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("itemid", item.getId());
		startActivity(i);
		finish();
	}

	/**
	 * Builds a two-choice dialog: the yes image deletes, the no image only dismisses, and the
	 * cancel text button is hidden. The local typeface and deleteButton shadow the fields of the
	 * same names; this deleteButton is the dialog's no image.
	 */
	public void confirmDelete() {
		Typeface typeface = RiddlerHelper.loadTypeface(this,
				"fonts/cd.ttf");
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogconfirm);
		TextView message = (TextView) dialog.findViewById(R.id.confirmmessage);
		TextView title = (TextView) dialog.findViewById(R.id.title);
		title.setTypeface(typeface);
		message.setText(getString(R.string.deleteitemconfirm));
		ImageView okButton = (ImageView) dialog.findViewById(R.id.confirmyes);
		ImageView deleteButton = (ImageView) dialog.findViewById(R.id.confirmno);
		Button cancelButton = (Button) dialog.findViewById(R.id.confirmcancel);
		cancelButton.setVisibility(View.GONE);
		cancelButton.setTypeface(typeface);
		message.setTypeface(typeface);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				deleteItem(item.getId());

			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		// The dialog is not cancelable, so the back key can't close it and the user must tap one
		// of the two images.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Applies the same interstitial rule as finishWithAd before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		if (!AdManager.isSameDevice()) {
			if (!RiddlerHelper.isPremium(this)) {
				if (RiddlerHelper.randomInt(2) == 1)
					showInterstitial();
			}
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if ((view == backButton) || (view == backButton))
			finishWithAd();
		else if (view == editButton)
			openEditor();

		else if (view == copyUsernameButton) {
			// Copies the text as displayed. When the username is empty the view holds the
			// placeholder, but onCreate hides this button in that case.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(usernameView.getText().toString());
			RiddlerHelper.showToast(this,
					getString(R.string.copiedtoclipboard), Toast.LENGTH_SHORT);
		} else if (view == copyPasswordButton) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(passwordView.getText().toString());
			RiddlerHelper.showToast(this,
					getString(R.string.copiedtoclipboard), Toast.LENGTH_SHORT);
		} else if (view == urlView) {
			// The check reads the item's stored URL, not the view text, so a click on the
			// placeholder does nothing.
			if (!item.getUrl().equals("")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(urlView.getText().toString());
				// An address stored without a scheme opens as http://, the editor's first prefix.
				i.setData(uri.getScheme() != null ? uri : Uri.parse("http://" + urlView.getText()));
				startActivity(i);
			}
		} else if (view == deleteButton)
			confirmDelete();
		else if (view == optionsButton)
			openOptionsMenu();
		else if (view == buyButton)
			RiddlerHelper.openPremiumItems(this);
		else if (view == showPasswordButton) {
			// The eye image means the password is masked. In that case the password is revealed as
			// plain multi-line text and the button switches to the hide image; otherwise the
			// password is masked again.
			if (showPasswordButton.getDrawable() == seeDrawable) {
				showPasswordButton.setImageDrawable(hideDrawable);
				passwordView.setTypeface(typeface);
				passwordView.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			} else {
				showPasswordButton.setImageDrawable(seeDrawable);
				passwordView.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showviewitem);
		// Keeps the soft keyboard hidden when this window gets focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setupAds();

		seeDrawable = getResources().getDrawable(R.drawable.see);
		hideDrawable = getResources().getDrawable(R.drawable.hide);

		typeface = RiddlerHelper.loadTypeface(this,
				"fonts/cd.ttf");
		TextView label = (TextView) findViewById(R.id.tv1);
		label.setTypeface(typeface);
		label = (TextView) findViewById(R.id.tv2);
		label.setTypeface(typeface);
		label = (TextView) findViewById(R.id.tv3);
		label.setTypeface(typeface);
		label = (TextView) findViewById(R.id.tv4);
		label.setTypeface(typeface);

		iconView = (ImageView) findViewById(R.id.viewitemicon);
		nameView = (TextView) findViewById(R.id.viewitemname);
		nameView.setTypeface(typeface);
		usernameView = (TextView) findViewById(R.id.viewitemusername);
		usernameView.setTypeface(typeface);
		passwordView = (TextView) findViewById(R.id.viewitempassword);
		passwordView.setTypeface(typeface);
		urlView = (TextView) findViewById(R.id.viewitemurl);
		urlView.setTypeface(typeface);
		urlView.setOnClickListener(this);
		notesView = (TextView) findViewById(R.id.viewitemnotes);
		notesView.setTypeface(typeface);
		showPasswordButton = (ImageButton) findViewById(R.id.viewitemshowpwd);
		showPasswordButton.setOnClickListener(this);
		showPasswordButton.setImageDrawable(seeDrawable);
		deleteButton = (TextView) findViewById(R.id.delete);
		deleteButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		deleteButton.setTypeface(typeface);
		deleteButton.setOnClickListener(this);
		editButton = (TextView) findViewById(R.id.edit);
		editButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		editButton.setTypeface(typeface);
		editButton.setOnClickListener(this);
		backButton = (TextView) findViewById(R.id.backbutton);
		backButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		backButton.setTypeface(typeface);
		backButton.setOnClickListener(this);
		proLabel = (TextView) findViewById(R.id.pro);
		proLabel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		proLabel.setTypeface(typeface);
		// onResume replaces this listener, either with its own premium handler or by hiding the
		// label.
		proLabel.setOnClickListener(this);
		copyUsernameButton = (ImageButton) findViewById(R.id.viewitemcopyusername);
		copyUsernameButton.setOnClickListener(this);
		copyPasswordButton = (ImageButton) findViewById(R.id.viewitemcopypwd);
		copyPasswordButton.setOnClickListener(this);

		Intent intent = getIntent();
		int itemId = intent.getIntExtra("itemid", -1);
		// -1 means no id was passed, and the views keep their layout contents.
		if (itemId != -1) {
			DatabaseHelper mOpenHelper = new DatabaseHelper(this);
			SQLiteDatabase mDatabase = mOpenHelper.getWritableDatabase();
			try {
				item = RiddlerDao.loadItem(mDatabase, itemId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mDatabase.close();

			// Uses the same range rule as ItemsAdapter: category -1 maps to index 0. Categories
			// outside the range keep the layout's icon and background.
			if (item.getCategory() >= -1
					&& item.getCategory() < RiddlerHelper.categoryIcons.length - 1) {
				iconView.setImageBitmap(BitmapFactory.decodeResource(
						getResources(),
						RiddlerHelper.categoryIcons[item.getCategory() + 1]));
				iconView.setBackgroundDrawable(getResources().getDrawable(
						RiddlerHelper.buttonBackgrounds[item.getCategory() + 1]));
			}
			if (item.getName().equals(""))
				nameView.setText(R.string.undefined);
			else
				nameView.setText(item.getName());

			if (item.getUid().equals("")) {
				usernameView.setText(R.string.undefined);
				// INVISIBLE, unlike GONE, keeps the button's space, so the row layout does not
				// shift.
				copyUsernameButton.setVisibility(View.INVISIBLE);
			} else
				usernameView.setText(item.getUid());
			// An empty URL shows as yellow placeholder text. A stored URL shows as blue underlined
			// text that the urlView click opens.
			if (item.getUrl().equals("")) {
				urlView.setTextColor(ResourcesCompat.getColor(getResources(),
				    R.color.lightyellow, null)
				);
				urlView.setText(R.string.undefined);
			} else {
				urlView.setTextColor(ResourcesCompat.getColor(getResources(),
				    R.color.blue, null)
				);
				urlView.setPaintFlags(urlView.getPaintFlags()
						| Paint.UNDERLINE_TEXT_FLAG);
				urlView.setText(item.getUrl());
			}

			if (item.getPwd().equals("")) {
				copyPasswordButton.setVisibility(View.INVISIBLE);
				showPasswordButton.setVisibility(View.INVISIBLE);
				passwordView.setText(R.string.undefined);
			} else {
				// The password starts masked, which matches the eye image set on
				// showPasswordButton earlier in onCreate.
				passwordView
						.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				passwordView.setText(item.getPwd());
			}
			if (item.getNotes().equals(""))
				notesView.setText(R.string.undefined);
			else
				notesView.setText(item.getNotes());

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.viewitemoptions, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The menu's delete and edit entries go through the same confirmDelete and openEditor used by
	 * the on-screen links.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.viewitemdeleteoption:
			confirmDelete();
			return true;
		case R.id.viewitemeditoption:
			openEditor();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Runs on every resume, so the pro label follows premium status. It is hidden for premium
	 * users or when AdManager.isSameDevice is true; otherwise tapping it opens the premium items
	 * screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!AdManager.isSameDevice()) {
			if (!RiddlerHelper.isPremium(this))
				proLabel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						RiddlerHelper.openPremiumItems(ShowViewItem.this);
					}
				});

			else
				proLabel.setVisibility(View.GONE);
		} else
			proLabel.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starting analytics here pairs with activityStop in onStop. RiddlerHelper.ensureLogin
		// also runs on every start.
		EasyTracker.getInstance(this).activityStart(this);
		RiddlerHelper.ensureLogin(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
