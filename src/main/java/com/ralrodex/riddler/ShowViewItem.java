/*
 * Shows one stored riddle without editing it. onCreate reads the "itemid" extra, loads that row
 * through ItemDao and fills the title, question, answer, link, notes and icon views, using the
 * untitled string wherever a field is empty. The answer starts masked as password input, and the
 * toggle switches it between masked and plain text. Taps copy the question or answer to the
 * clipboard, open the link, hand off to ShowEditItem, or raise a delete dialog. Leaving through
 * back or the back button can first show an interstitial, but only while ads are active.
 */
package com.ralrodex.riddler;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.admanager.AdHelper;
import com.ralrodex.admanager.BaseActivity;

/**
 * This one object is the click listener for every tappable view and the checked-change listener
 * for the answer toggle, so onClick and onCheckedChanged tell the sources apart by comparing the
 * view against these fields.
 */
public class ShowViewItem extends BaseActivity 
implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	ImageView itemImage = null;
	/**
	 * Filled in onCreate from the database. openEditor and the link branch of onClick read it, so
	 * they depend on that load having produced a row.
	 */
	Item item = null;
	TextView itemTitle = null, itemQuestion = null,
			itemAnswer = null, itemLink = null, itemNotes = null;
	Button rateButton = null;
	ToggleButton toggleShowAnswer = null; 
	TextView delButton = null, editButton = null, backButton = null,
			menuButton = null, removeAdsButton = null;
	ImageButton copyQuestion = null, copyAnswer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);        
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.activity_riddle_show);
	    getWindow().setSoftInputMode(
	    	      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    // Passes the icon, market-link and ad-container settings to BaseActivity and finishes its
	    // setup once the layout has been set.
	    populateViews();
	   
		Typeface font = AppHelper.loadFont(this, "fonts/cd.ttf");
		
		((TextView) findViewById(R.id.question_label)).setTypeface(font);
		((TextView) findViewById(R.id.answer_label)).setTypeface(font);
		((TextView) findViewById(R.id.notes_label)).setTypeface(font);
		((TextView) findViewById(R.id.link_label)).setTypeface(font);
		
		itemImage = (ImageView) findViewById(R.id.riddle_image);
		itemTitle = (TextView) findViewById(R.id.riddle_name);
		itemTitle.setTypeface(font);
		itemQuestion = (TextView) findViewById(R.id.riddle_question);
		itemQuestion.setTypeface(font);
		itemAnswer = (TextView) findViewById(R.id.riddle_answer);
		itemAnswer.setTypeface(font);
		itemLink = (TextView) findViewById(R.id.view_link_button);
		itemLink.setTypeface(font);
		// Show the link underlined
		itemLink.setPaintFlags(itemLink.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		itemLink.setOnClickListener(this);
		itemNotes = (TextView) findViewById(R.id.riddle_notes);
		itemNotes.setTypeface(font);
		
		toggleShowAnswer = (ToggleButton)findViewById(R.id.riddle_show_answer);
		toggleShowAnswer.setOnCheckedChangeListener(this);
		
		delButton = (TextView) findViewById(R.id.riddle_delete_button);
		delButton.setTypeface(font);
		delButton.setOnClickListener(this);
		
		editButton = (TextView) findViewById(R.id.riddle_edit_button);
		editButton.setTypeface(font);
		editButton.setOnClickListener(this);
		
		backButton = (TextView) findViewById(R.id.riddle_back);
		backButton.setTypeface(font);
		backButton.setOnClickListener(this);
		
		removeAdsButton = (TextView) findViewById(R.id.riddle_remove_ads);
		removeAdsButton.setTypeface(font);
		removeAdsButton.setOnClickListener(this);
		
		copyQuestion = (ImageButton) findViewById(R.id.riddle_copy_question);
		copyQuestion.setOnClickListener(this);
		
		copyAnswer = (ImageButton) findViewById(R.id.riddle_copy_answer);
		copyAnswer.setOnClickListener(this);	
		
		// -1 marks a missing extra, and in that case every view keeps its layout default.
		int itemID = getIntent().getIntExtra("itemid", -1);
		// If we know the item to show, fill in the fields
		if(itemID != -1) {
			DatabaseHelper myDBHelper = new DatabaseHelper(this);
			// The connection is opened and closed around this single read.
			SQLiteDatabase db = myDBHelper.getWritableDatabase();
			try
			{
				item = ItemDao.getItem(db, itemID);
			}
			catch (Exception e) { e.printStackTrace(); }
			db.close();
			
			// Stored icon indices are offset by one in the icon arrays, so -1 maps to slot 0 and
			// index 3 uses iconImages[4] and iconBackgrounds[4]. The upper bound keeps index+1
			// inside the arrays, and any index out of range leaves the layout's default image.
			if (item.getIconIndex() >= -1 && item.getIconIndex() < AppHelper.iconImages.length - 1)
			{
				itemImage.setImageBitmap(
	    		BitmapFactory.decodeResource( 
	    			getResources(), AppHelper.iconImages[item.getIconIndex() + 1]));
				itemImage.setBackgroundDrawable(getResources()
						.getDrawable(AppHelper.iconBackgrounds[item.getIconIndex() + 1]));
			}
			
			if (item.getTitle().equals("")) 
				itemTitle.setText(R.string.untitled_item);
			else itemTitle.setText(item.getTitle());
			
			// With no question there is nothing real to copy, so the copy button is hidden while
			// the placeholder is shown.
			if (item.getQuestion().equals("")) {
				copyQuestion.setVisibility(View.INVISIBLE);
				itemQuestion.setText(R.string.untitled_item);
			}
			else itemQuestion.setText(item.getQuestion());
			
			if (item.getLink().equals("")) 
				itemLink.setText(R.string.untitled_item);
			else itemLink.setText(item.getLink());
			
			// With no answer, the copy button and the reveal toggle are both hidden. Otherwise the
			// answer gets the password variation, so it stays masked until the toggle is checked.
			if (item.getAnswer().equals("")) {
				copyAnswer.setVisibility(View.INVISIBLE);
				toggleShowAnswer.setVisibility(View.INVISIBLE);
				itemAnswer.setText(R.string.untitled_item);
			}
			else {
				itemAnswer.setInputType(InputType.TYPE_CLASS_TEXT
			              | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				itemAnswer.setText(item.getAnswer());
			}
			
			if (item.getNotes().equals("")) 
				itemNotes.setText(R.string.untitled_item);
			else itemNotes.setText(item.getNotes());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.show_item_menu, menu);
	    return true;
	}
    
    @Override
    public void onResume(){
    	super.onResume();	
    	// The remove-ads button replaces the plain click handler set in onCreate with a
    	// RemoveAdsListener only while ads are active. When ads are off, the button is removed
    	// from the layout.
    	if (!AdHelper.isDisabled() && !AppHelper.isAdsRemoved(this))
    	{
			removeAdsButton.setOnClickListener(new RemoveAdsListener(this));
    	}
    	else removeAdsButton.setVisibility(View.GONE);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	// Analytics tracking starts here and is paired with activityStop in onStop.
    	EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    	EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
	@Override
	public void onClick(View v) {
		if (v == backButton || v == backButton)
		{
			finishWithAd();
		}
		else if (v == editButton) { openEditor(); }
		else if (v == copyAnswer)
		{
		    ClipboardManager myClipboard;
		    myClipboard = (ClipboardManager)
		    getSystemService(CLIPBOARD_SERVICE);
		    // Masking only changes how the answer is drawn, so the full answer text is copied even
		    // while it is hidden.
		    myClipboard.setText(itemAnswer.getText().toString());
		    AppHelper.showToast(this, 
		    	getString(R.string.clipboard), Toast.LENGTH_SHORT);
		}
		else if (v == copyQuestion)
		{
		    ClipboardManager myClipboard;
		    myClipboard = (ClipboardManager)
		    getSystemService(CLIPBOARD_SERVICE);
		    myClipboard.setText(itemQuestion.getText().toString());
		    AppHelper.showToast(this, 
		    	getString(R.string.clipboard), Toast.LENGTH_SHORT);
		}
		else if (v == itemLink && !item.getLink().equals(""))
		{
			Intent viewIntent = new Intent("android.intent.action.VIEW",
	                Uri.parse(itemLink.getText().toString()));
			startActivity(viewIntent);
		}
		else if (v == delButton) { showDeleteDialog(); }
		else if (v == menuButton) { openOptionsMenu(); }
		else if (v == rateButton) { AppHelper.rateApp(this); }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu offers the same delete and edit actions as the on-screen buttons. Other ids go
        // to the superclass.
        switch (item.getItemId()) {
        case R.id.show_item_delete:
            showDeleteDialog();
            return true;
        case R.id.show_item_edit:
        	openEditor();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The cast holds because only the answer toggle registers this listener.
		ToggleButton v = (ToggleButton) buttonView;
		if (v == toggleShowAnswer)
		{
			// Checked shows the answer as plain multi-line text. Unchecked restores the password
			// masking first set in onCreate.
			if (toggleShowAnswer.isChecked())
			{
				itemAnswer.setInputType(InputType.TYPE_CLASS_TEXT 
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			}
			else itemAnswer.setInputType(InputType.TYPE_CLASS_TEXT
		              | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		if (!AdHelper.isDisabled() && !AppHelper.isAdsRemoved(this))
		{
			// The interstitial is requested only when AppHelper.randomInt(2) returns 1, so not
			// every exit shows one.
			if (AppHelper.randomInt(2) == 1) 
				showInterstitial();
		}
		
		// The superclass call runs after the interstitial request and finishes the activity as
		// usual.
		super.onBackPressed();
	}
	
	public void finishWithAd()
	{
		// Uses the same ad gating and random draw as onBackPressed, for exits through the
		// on-screen back button.
		if (!AdHelper.isDisabled() && !AppHelper.isAdsRemoved(this))
		{
			if (AppHelper.randomInt(2) == 1) 
				showInterstitial();
		}
		this.finish();
	}

	public void openEditor() {
		// The editor receives the same "itemid" extra. CLEAR_TOP plus finish() makes sure this
		// viewer is not left on the stack beneath the editor.
		Intent myIntent = new Intent(this, ShowEditItem.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.putExtra("itemid", item.getId());
		startActivity(myIntent);
		finish();
	}

	public void showDeleteDialog() {
		final Typeface font = AppHelper.loadFont(this, "fonts/cd.ttf");
		
		// A translucent, title-less dialog whose layout is shared with other prompts. Because
		// setCancelable(false) is set below, it can only be closed through its yes or no button.
		final Dialog dialog = new Dialog(
				this,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_dynamic);

		final TextView textBody = (TextView) dialog
				.findViewById(R.id.dialog_dynamic_text);
		final TextView textTitle = (TextView) dialog
				.findViewById(R.id.dialog_dynamic_title);
		textTitle.setTypeface(font);
		textBody.setText(getString(R.string.delete_dialog_body));

		final ImageView yesbutton = (ImageView) dialog
				.findViewById(R.id.dialog_dynamic_yes_button);
		final ImageView nobutton = (ImageView) dialog
				.findViewById(R.id.dialog_dynamic_no_button);

		final Button extraButton = (Button)dialog
				.findViewById(R.id.dialog_dynamic_extra_button);
		// The shared layout's third button has no role in a yes/no delete prompt, so it is hidden.
		extraButton.setVisibility(View.GONE);
		extraButton.setTypeface(font);
		textBody.setTypeface(font);
		
		// Both listeners receive this activity and the dialog, so they can act on the item and
		// close the prompt.
		yesbutton.setOnClickListener(new ConfirmDeleteListener(this, 
				dialog));
		nobutton.setOnClickListener(new CancelDeleteListener(this, 
				dialog));

		dialog.setCancelable(false);
		dialog.show();
	}
	
	/**
	 * Nothing runs when an interstitial closes; the exit has already been started by finishWithAd
	 * or onBackPressed.
	 */
	@Override
	public void onAdDismissed() {
	}

	/**
	 * Reads the icon names and URLs arrays and the two market links from resources and hands them
	 * to the BaseActivity setters with the ad container id. It then calls applyConfig and
	 * finishSetup, in that order.
	 */
	public void populateViews() {
		String[] _iconNames = getResources()
				.getStringArray(R.array.icon_names);
		String[] _iconURLs = getResources()
				.getStringArray(R.array.icon_urls);
		setIconNames(_iconNames);
		setIconUrls(_iconURLs);
		setMarketLink(getResources().getString(R.string.play_market_link));
		setDeveloperLink(getResources().getString(R.string.play_market_dev_link));
		setAdContainer(R.id.ad_container);
		applyConfig();
		finishSetup();
	}

	/**
	 * Opens its own database connection for the delete and closes it afterwards. It then confirms
	 * with a toast and finishes, so the deleted riddle is no longer on screen.
	 */
	public void deleteItem(int id) {
		DatabaseHelper myDBHelper = new DatabaseHelper(this);
		SQLiteDatabase db = myDBHelper.getWritableDatabase();
		ItemDao.deleteItem(db, id);
		db.close();
		AppHelper.showToast(
				this,
				getString(
				R.string.delete_toast),
				Toast.LENGTH_SHORT);
		finish();
	}
}
