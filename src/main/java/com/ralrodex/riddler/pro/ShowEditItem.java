/*
 * Screen for creating a new password entry or editing a stored one, with ads and analytics around
 * it. onCreate binds the form, then either builds a fresh PasswordItem when there is no "itemid"
 * extra, or loads the stored row and copies its fields into the widgets, splitting the URL into a
 * prefix spinner choice plus the remainder. currentItem is the shared state: saveItem copies the
 * widgets into it and stores it, while confirmExit compares it with the widgets to decide whether
 * to warn about unsaved changes. Saving, the back key and the back link all end in confirmExit,
 * which finishes directly or through a three-way dialog.
 */
package com.ralrodex.riddler.pro;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.ads.AdActivityBase;
import com.ralrodex.ads.AdManager;

import java.util.ArrayList;
import java.util.Arrays;

public class ShowEditItem extends AdActivityBase implements OnClickListener {
	
	/**
	 * Uses the banner container from the layout, so onCreate calls this only after setContentView.
	 */
	public void setupAds() {
		setAdmobBannerIds(getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitialIds(getResources().getStringArray(R.array.admob_interstitials));
		setInterstitialUrl(getResources().getString(R.string.ralrodex_interstitial));
		setHouseBannerUrl(getResources().getString(R.string.ralrodex_banner));		
		setBannerContainerId(R.id.adContainer1);		
		loadBannerAds();
		loadInterstitialAds();
	}
	
	
	LinearLayout mainLayout;
	Spinner categorySpinner=null;
	EditText nameField=null;
	EditText usernameField=null;	
	EditText passwordField=null;
	ImageButton toggleButton=null;
	Drawable showIcon;
	Drawable hideIcon;
	Typeface typeface;
	ImageButton generatorButton=null;
		
	Spinner urlPrefixSpinner=null;
	EditText urlField=null;
	EditText notesField=null;
	
	TextView saveButton = null;	
	TextView backButton = null;
	TextView infoLabel = null;
	
	PasswordItem currentItem = null;
	
	
	/**
	 * Pairs category index i with RiddlerHelper.categoryIcons[i], so the icon array needs at least
	 * as many entries as R.array.categories.
	 */
	public void populateCategories(Spinner spinner)
	{
		ArrayList<ImageEntry> mylist = new ArrayList<ImageEntry>();
		String [] categories = this.getResources().getStringArray(R.array.categories);
		for( int i=0; i<categories.length; i++ )
		{
			Bitmap bm = BitmapFactory.decodeResource(getResources(), RiddlerHelper.categoryIcons[i]);
			mylist.add(new ImageEntry(i,categories[i],bm));
		}
		  
		CategoryAdapter adapter = new CategoryAdapter(this, R.layout.spinneritem, mylist);
		spinner.setAdapter(adapter);
	}

	TextView saveLabel = null;
	TextView proButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.showedititem);
	    
	    setupAds();
	    showIcon = getResources().getDrawable(R.drawable.see);
	    hideIcon = getResources().getDrawable(R.drawable.hide);
	    
		typeface = RiddlerHelper.loadTypeface(this,"fonts/cd.ttf");		
		mainLayout = (LinearLayout) findViewById(R.id.ml);
		RiddlerHelper.applyTypeface(this, mainLayout, typeface);	
	    
		categorySpinner = (Spinner) findViewById(R.id.editcategories);
		populateCategories(categorySpinner);
		categorySpinner.getBackground().setAlpha(160);
		
		nameField = (EditText)findViewById(R.id.name); 
		usernameField = (EditText)findViewById(R.id.username);
		passwordField = (EditText)findViewById(R.id.password);
		toggleButton = (ImageButton)findViewById(R.id.toggleShowPassword);
		toggleButton.setOnClickListener(this);
		toggleButton.setImageDrawable(showIcon);
		
		generatorButton = (ImageButton)findViewById(R.id.generator);
		generatorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PasswordGeneratorDialog pgd = new PasswordGeneratorDialog(ShowEditItem.this);
				pgd.show();
			}
		});
		
		
		urlPrefixSpinner = (Spinner)findViewById(R.id.urlprefix);
		urlField = (EditText)findViewById(R.id.url);		
		notesField = (EditText)findViewById(R.id.notes);
		
		saveButton = (TextView)findViewById(R.id.save);
		saveButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		saveButton.setOnClickListener(this);
		backButton = (TextView)findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);
		backButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		proButton = (TextView)findViewById(R.id.pro);
		proButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		proButton.setOnClickListener(this);
		
		saveLabel = (TextView)findViewById(R.id.save);
		saveButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		saveLabel.setOnClickListener(this);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		int itemId=getIntent().getIntExtra("itemid", -1);	
		
		// Both the spinner adapter and the longest-prefix match below use this one array, so
		// spinner position i always corresponds to prefix[i].
		String [] prefix = getResources().getStringArray(R.array.urlprefix);
		ArrayList<String> prefixsource = new ArrayList<String>(Arrays.asList(prefix));
		TextListAdapter arrayAdapter = new TextListAdapter(this,R.layout.textlist,prefixsource,true);
		urlPrefixSpinner.setAdapter(arrayAdapter);
		
		if( itemId == -1 )
		{
			// new item
			currentItem = new PasswordItem();
			currentItem.setCreated(RiddlerHelper.currentUnixTime());
			try {
				currentItem.setSalt(RiddlerHelper.randomSalt());
			} catch (Exception e) {				
			}
			// Used directly as a spinner position, defaulting to 0; unlike stored categories it is
			// not shifted by one.
			int preselect = getIntent().getIntExtra("categoryindex", 0);
			categorySpinner.setSelection(preselect);
		}
		else
		{
			// item to edit
			DatabaseHelper dp = new DatabaseHelper(this);
			SQLiteDatabase db = dp.getWritableDatabase();
			try {
				currentItem = RiddlerDao.loadItem(db, itemId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			db.close();
			
			// Spinner positions run one ahead of stored categories: category 2 shows as position
			// 3, and saveItem maps position 0 back to category -1.
			categorySpinner.setSelection(currentItem.getCategory()+1);
			nameField.setText(currentItem.getName());
			usernameField.setText(currentItem.getUid());
			passwordField.setText(currentItem.getPwd());
			
			urlField.setText(currentItem.getUrl());
			// Keeps the longest prefix that starts the stored URL and shows only the rest. With
			// prefixes "x" and "xy" and URL "xyz", "x" first selects position 0 with text "yz",
			// then "xy" wins with position 1 and text "z"; with no match the full URL stays in the
			// field.
			String longest="";
			for( int i=0; i<prefix.length; i++ )
			{
				if( currentItem.getUrl().startsWith(prefix[i]) && prefix[i].length()>longest.length() )
				{
					longest=prefix[i];
					urlPrefixSpinner.setSelection(i);
					urlField.setText(currentItem.getUrl().substring(prefix[i].length()));
				}
			}
			
			notesField.setText(currentItem.getNotes());
		}
	}
	
	
	public void setPassword(String passwd) {
		passwordField.setText(passwd);		
	}
	
	/**
	 * Save paths call this before saveItem, so an empty name shows the message, focuses the field
	 * and stores nothing.
	 */
	public boolean validateName() {
		if( nameField.getText().length()==0 ) {
			RiddlerHelper.showMessageDialog(this, getResources().getString(R.string.namerequired));
			nameField.requestFocus();			
			return false;
		}
		return true;						
	}
	
	/**
	 * The URL becomes the selected prefix plus the typed rest, or "" when the rest is empty, so a
	 * prefix alone is never stored. Id -1 selects insert, any other id update. A DAO exception
	 * propagates to the caller before db.close runs.
	 */
	public void saveItem() throws Exception
	{			
        currentItem.setName(nameField.getText().toString());
        currentItem.setCategory(categorySpinner.getSelectedItemPosition()-1);
        currentItem.setUid( usernameField.getText().toString());       
        currentItem.setPwd(passwordField.getText().toString());
        currentItem.setUrl(urlField.getText().length()>0 ? (urlPrefixSpinner.getSelectedItem().toString()+urlField.getText().toString()):"" );
        currentItem.setNotes(notesField.getText().toString());
                
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        if( currentItem.getId()==-1 ) {
        	RiddlerDao.insertItem(db, currentItem);        	
        } else {
        	RiddlerDao.updateItem(db, currentItem);        	
        }
        db.close();	
	}
	
	public void confirmExit() {
		boolean confirm = false;
		// Category counts as changed only for stored items, so a new item's preselected category
		// alone never triggers the prompt.
		if( (categorySpinner.getSelectedItemPosition()-1)!=currentItem.getCategory() && currentItem.getId()!=-1 )
		{
			confirm=true;
		}
		if( !currentItem.getName().equals(nameField.getText().toString()) ) {
			confirm=true;
		}
		if( !currentItem.getUid().equals(usernameField.getText().toString()) ) {
			confirm=true;
		}
		if( !currentItem.getPwd().equals(passwordField.getText().toString()) ) {
			confirm=true;
		}
		// Mirrors saveItem's URL rule: an empty field means "" whatever the prefix, otherwise
		// prefix plus text is compared.
		if( urlField.getText().toString().equals("") ) {
			if( !currentItem.getUrl().equals("") ) {
				confirm=true;
			}
		}  else
			if( !currentItem.getUrl().equals(urlPrefixSpinner.getSelectedItem().toString()+urlField.getText().toString()) ) {
				confirm=true;
			}
		
		if( !currentItem.getNotes().equals(notesField.getText().toString()) ) {
			confirm=true;
		}
		
		// Finishes at once, with an interstitial only when randomInt(2) returns 1 and the user is
		// neither premium nor on the same device.
		if( confirm==false )
		{
			if( !AdManager.isSameDevice() && !RiddlerHelper.isPremium(this) && RiddlerHelper.randomInt(2)==1 ) showInterstitial();
			finish();
		}
		
		// Yes validates, saves and finishes; no discards and finishes; cancel only dismisses and
		// keeps the edits. setCancelable(false) forces one of these choices.
		if( confirm )
		{
			final Typeface face = RiddlerHelper.loadTypeface(this,"fonts/cd.ttf");
			final Dialog d = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
	        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        d.setContentView(R.layout.dialogconfirm);
	        TextView tmsg = (TextView) d.findViewById(R.id.confirmmessage);
	        TextView ttitle = (TextView) d.findViewById(R.id.title);

	        ttitle.setTypeface(face);
	        tmsg.setText(getString(R.string.datachanged));

	        ImageView imgyes = (ImageView)d.findViewById(R.id.confirmyes);
	        ImageView imgno = (ImageView)d.findViewById(R.id.confirmno);
	        Button btncancel = (Button)d.findViewById(R.id.confirmcancel);
	        
	        btncancel.setTypeface(face);
			tmsg.setTypeface(face);
	        
	        imgyes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
					if( !validateName() ) return;
					try {
						saveItem();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if( !AdManager.isSameDevice() && !RiddlerHelper.isPremium(ShowEditItem.this) && RiddlerHelper.randomInt(2)==1 ) showInterstitial();
					finish();
				}
	        });
	        imgno.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					d.dismiss();
					if( !AdManager.isSameDevice() && !RiddlerHelper.isPremium(ShowEditItem.this) && RiddlerHelper.randomInt(2)==1 ) showInterstitial();
					finish();
				}
	        });
	        btncancel.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	if( !AdManager.isSameDevice() && !RiddlerHelper.isPremium(ShowEditItem.this) && RiddlerHelper.randomInt(2)==1 ) showInterstitial();
			    	d.dismiss();			    	
			    }
			});	        
	        d.setCancelable(false);
	        d.show();
		}		
	}
	
	@Override
	public void onBackPressed() {
		confirmExit();
	}
	
	@Override
	public void onClick(View v) {
		if(v==backButton) {
			confirmExit();
			return;
		}
		// Right after saveItem the item matches the widgets, so confirmExit normally finishes
		// without the prompt.
		if( v==saveButton || v==saveLabel ) {
			if( !validateName() ) return;
			try {
				saveItem();
			} catch (Exception e) {
				e.printStackTrace();
			}
			confirmExit();
		} else
		if( v==infoLabel )
		{
			RiddlerHelper.openPremiumItems(this);
		}
		if( v==toggleButton ) {
			// Identity comparison works because only the two Drawables loaded in onCreate are ever
			// set on the button. Showing switches to plain multi-line text in the app typeface;
			// hiding restores the password variation, which masks the characters.
			if( toggleButton.getDrawable() == showIcon ) {				
				toggleButton.setImageDrawable(hideIcon);								
				passwordField.setTypeface(typeface);	            
				passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			}
			else
			{
				toggleButton.setImageDrawable(showIcon);
				passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
	}
	
	@Override
	public void onDestroy()	{
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// For other users this replaces the listener set in onCreate, so taps open the premium
		// items directly instead of going through onClick.
		if( AdManager.isSameDevice() || RiddlerHelper.isPremium(this) ) {
			proButton.setVisibility(View.GONE);
		} else {
			proButton.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					RiddlerHelper.openPremiumItems(ShowEditItem.this);
				}
			});
		}
	}
	
	@Override
    public void onInterstitialFinished() { }
	
	@Override
	public void onStart() {
		super.onStart();
		
		EasyTracker easyTracker = EasyTracker.getInstance(this);		
		easyTracker.activityStart(this);
		RiddlerHelper.ensureLogin(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStop(this);
	}
}
