/*
 * Lets a logged-in user edit one block of notes, stored encrypted with the master password held in
 * RiddlerHelper.config. onCreate loads and decrypts the text into notesField, a TextWatcher then
 * marks every edit dirty, and saveNotes encrypts and writes it back and clears dirty. Back or the
 * back link either exits at once or, with unsaved changes, first asks whether to save. Exiting may
 * show a rate dialog or an interstitial, depending on shared stats and premium status. A
 * case-insensitive search steps through matches from searchPosition, which edits and taps in the
 * notes also move, and onStart calls RiddlerHelper.ensureLogin each time the screen becomes
 * visible.
 */
package com.ralrodex.riddler.pro;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.ads.AdActivityBase;
import com.ralrodex.ads.AdManager;

/**
 * Notepad activity: just editor for notes
 * (all text goes fully encrypted on the database)
 *
 */
public class ShowNotepad  extends AdActivityBase implements View.OnClickListener 
{
	LinearLayout mainLayout;
	Button cancelButton=null;
	EditText notesField=null;
	TextView backButton=null;
	
	TextView proButton=null;

	TextView saveButton=null;
	
	//to know if changes were done on the notes
	boolean dirty=false;
	
	EditText searchField=null;
	ImageButton nextButton=null;
	//current search (cursor) index on notesField (notes text)
	private int searchPosition=0;
	//unused
	private final int minValue=0;
    private final int maxValue=1;
	
    /**
     * read notes text from internal database
     *
     */
	private void loadNotes()
	{
		// A new helper and connection are opened on each call and closed in finally, so no
		// database handle is kept between loads and saves.
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		//Open on writable - at first time execution it creates the database if not found
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try
		{
			// An empty stored value is shown as empty without decrypting; otherwise the notes are
			// read again and decrypted with the master password. Any failure leaves the field as
			// it was and shows a read-error toast.
			if (RiddlerDao.loadNotes(db).equals(""))
				this.notesField.setText("");
			else
				this.notesField.setText(
						Crypto.decrypt(RiddlerHelper.config.getPassword(), 
						RiddlerDao.loadNotes(db)));			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			RiddlerHelper.showToast(this,
					this.getString(R.string.errorreading),
					Toast.LENGTH_LONG);
		} finally {
			db.close();
		}

	}

	/**
	 * save notes text into internal database
	 *
	 */
	private void saveNotes()
	{
		String notesText=this.notesField.getText().toString();	
		DatabaseHelper dbHelper = new DatabaseHelper(this);
		//Open on writable - at first time execution it creates the database if not found
		SQLiteDatabase db = dbHelper.getWritableDatabase();		
			
		try
		{
			// dirty is cleared only after encryption and the write both succeed, so a failed save
			// still triggers the unsaved prompt on back.
			RiddlerDao.saveNotes(db, Crypto.encrypt(RiddlerHelper.config.getPassword(), notesText));
			dirty=false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			RiddlerHelper.showToast(this,
					this.getString(R.string.errorwriting),
					Toast.LENGTH_LONG);
		} finally {
			db.close();
		}
	}
	
	/**
	 * sets up the ads calls for this activity
	 */
	public void setupAds() {
		// Banner settings are set before loadBannerAds, and the interstitial is loaded now so one
		// can be ready when the user leaves through finishAfterAd(true).
		setAdmobBannerIds(getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitialIds(getResources().getStringArray(R.array.admob_interstitials));
	    
	    setInterstitialUrl(getResources().getString(R.string.ralrodex_interstitial));
	    setHouseBannerUrl(getResources().getString(R.string.ralrodex_banner));
	    
	    setBannerContainerId(R.id.adContainer1);
	    loadBannerAds();
	    //Background ad
	    this.loadInterstitialAds();
	}	
	
	/**
	 * finishes this activity, optionally showing an interstitial first
	 * @param showSplash
	 */
	public void finishAfterAd(boolean showSplash)
	{
		// The ad is shown only when asked for and only for non-premium users when isSameDevice is
		// false; finish always follows.
		if (showSplash)
		{
			if ((!RiddlerHelper.isPremium(this))&&(!AdManager.isSameDevice())) this.showInterstitial();
		}
		ShowNotepad.this.finish();
	}
	
	/**
	 * checks whether a network connection is available
	 */
	@Override
	public boolean isOnline() {
		// True only when an active network exists and is connected or connecting; with no active
		// network it returns false.
		ConnectivityManager conMgr = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return ((conMgr.getActiveNetworkInfo()!=null)&&
	    		(conMgr.getActiveNetworkInfo().isConnectedOrConnecting()));
	}
	
	public void showUnsavedDialog()
	{
		//typeface
	    // Font path
	    String fontPath = "fonts/cd.ttf";	 
	    // Loading Font Face
	    Typeface tf = RiddlerHelper.loadTypeface(this, fontPath);
		
		// A translucent dialog built on the shared confirm layout; its cancel control is hidden,
		// so the only choices are save then exit, or discard then exit.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogconfirm);
		TextView tv = (TextView)dialog.findViewById(R.id.confirmmessage);
		TextView titlebar = (TextView)dialog.findViewById(R.id.title);
		titlebar.setTypeface(tf);
	    tv.setText(getString(R.string.datachanged));
		
		ImageView yesButton = (ImageView)dialog.findViewById(R.id.confirmyes);
		ImageView noButton = (ImageView)dialog.findViewById(R.id.confirmno);
		Button cancelButton = (Button)dialog.findViewById(R.id.confirmcancel);
		//cancel invisible
		cancelButton.setVisibility(View.GONE);
		tv.setTypeface(tf);
		yesButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Yes saves the notes, shows the saved toast and exits through the same ad and
				// rate logic as a plain exit.
				dialog.dismiss();
				//persist data and exit
				saveNotes();
				RiddlerHelper.showToast(ShowNotepad.this,
						ShowNotepad.this.getString(R.string.datasaved),
						Toast.LENGTH_LONG);
				exitWithAd();
			}
		});
		
		noButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				exitWithAd();
			}
		});		
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Not cancelable, so the back key cannot close the prompt without a choice.
		dialog.setCancelable(false);

		dialog.show();	
	}

	/**
	 * not used
	 * override from parent class
	 */
	@Override
	public void onInterstitialFinished() {}
	
	/**
	 * exit and show interstitial ad only once in a while
	 */
	public void exitWithAd()
	{
		// Premium and same-device users exit with no ad and no rate prompt; others prompt only
		// when online, unrated and the hit counter is a multiple of the interval, e.g. counter 6
		// with interval 3 prompts, while counter 7 takes finishAfterAd(true).
		if ((AdManager.isSameDevice())||(RiddlerHelper.isPremium(this))) this.finishAfterAd(false);
		else {
			if ((this.isOnline())&&(!RiddlerHelper.stats.isRated())&&(RiddlerHelper.stats.getHitCounter()%RiddlerHelper.stats.getInterval()==0)) 
			{
				Runnable r = new Runnable() {
					public void run()
					{
						ShowNotepad.this.finishAfterAd(false);
					}
				};
				RateDialog dialog = new RateDialog(this, r);
	    		dialog.show();
			}
			else this.finishAfterAd(true);
		}
	}
	
	/**
	 * increase search position and try to find next occurrence of text
	 */
	public void findNext()
	{
		// Both strings are lowercased so the match ignores case, and an empty query or empty notes
		// ends the search with nothing selected.
		String sF=this.searchField.getText().toString().toLowerCase();
		String sN=this.notesField.getText().toString().toLowerCase();
		if ((sF==null)||(sF.length()==0)||(sN==null)||(sN.length()==0)) return;		
		if (searchPosition<0) searchPosition=0;
		// A position at or past the end, e.g. after the text was shortened, starts again from the
		// beginning.
		if (searchPosition>=sN.length()) searchPosition=0;
		
		if (sF.length()>sN.length()) return;		
		// The search starts at searchPosition and wraps once to the start; e.g. notes abcab, query
		// ab, position 2 finds 3, selects 3 to 5 and sets position 5, which the next call resets
		// to 0 and finds 0 again.
		int next=sN.indexOf(sF, searchPosition);
		if (next==-1) next=sN.indexOf(sF);
		if (next==-1) return;
		this.notesField.requestFocus();		
		// Asks the parent to bring notesField into view so the selection set next is visible.
		this.notesField.getParent().requestChildFocus(notesField, notesField);
	    this.notesField.setSelection(next, next+sF.length());
	    this.searchPosition = next+sF.length();
	}
	
	/**
	 * go back to main screen
	 */
    @Override
	public void onBackPressed() {
    	// Unsaved edits go through the save prompt; otherwise the screen exits directly.
    	if (dirty) this.showUnsavedDialog();
    	else this.exitWithAd();    
    }
	
    /**
     * process user actions
     */
	@Override
	public void onClick(View v) {
		if ((v==this.cancelButton)||(v==this.backButton)) this.onBackPressed();
		else if (v==this.saveButton) 
		{
			saveNotes();
			RiddlerHelper.showToast(ShowNotepad.this,
					ShowNotepad.this.getString(R.string.datasaved),
					Toast.LENGTH_LONG);
		} else if (v==this.nextButton) {
			this.findNext();
		} else if (v==this.notesField) {
			// A tap in the notes moves the search start to the cursor, so the next find begins
			// from where the user tapped.
			this.searchPosition=this.notesField.getSelectionStart();
		}
		
	}
	
	/**
     * activity creation
     */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        this.setContentView(R.layout.shownotes);
        
        //Applying typeface to all UI components
        Typeface tf = RiddlerHelper.loadTypeface(this, "fonts/cd.ttf");
     
        mainLayout=(LinearLayout)findViewById(R.id.ml);
        // Applies the typeface to the views under mainLayout in one call instead of one by one.
        RiddlerHelper.applyTypeface(this, mainLayout, tf);
        
        this.setupAds();
        
        this.searchField=(EditText)findViewById(R.id.narrow);
        this.notesField=(EditText)findViewById(R.id.notes);
        this.saveButton=(TextView)findViewById(R.id.save);        
        saveButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        saveButton.setOnClickListener(this);
        
        this.backButton=(TextView)findViewById(R.id.backbutton);        
        backButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.backButton.setOnClickListener(this);
        this.proButton=(TextView)findViewById(R.id.pro);
        proButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        this.proButton.setOnClickListener(this);
        
        this.nextButton=(ImageButton)findViewById(R.id.next);
        this.nextButton.setOnClickListener(this);
        // Notes are loaded before the TextWatcher is attached, so filling the field does not mark
        // it dirty.
        this.loadNotes();
        
        notesField.addTextChangedListener(new TextWatcher() {
    		
            @Override
            public void afterTextChanged(Editable editable) {
            	// Every later change marks the notes unsaved and moves the search start to the
            	// cursor.
            	dirty=true;
            	searchPosition=notesField.getSelectionStart();
            }
     
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)  {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}        
            
          });
        
        this.notesField.setFocusable(true);
        this.notesField.setFocusableInTouchMode(true);
        this.notesField.setOnClickListener(this);
        
        searchField.addTextChangedListener(new TextWatcher() {
    		
            @Override
            public void afterTextChanged(Editable editable)
            {
            }
     
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)  {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}        
            
          });
          
        this.searchField.setFocusable(true);
        this.searchField.setFocusableInTouchMode(true);
        
    }
    
    /**
     * activity destruction
     */
    @Override
	public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
   	public void onResume()
    {
       	super.onResume();
       	
        // Same rule as the login screen: the pro link is hidden, or its listener is replaced on
        // every resume to open the premium items.
        if (AdManager.isSameDevice()||RiddlerHelper.isPremium(this)) proButton.setVisibility(View.GONE);
        else {
        	proButton.setOnClickListener(new View.OnClickListener() {			
        		@Override
        		public void onClick(View v) {
        			RiddlerHelper.openPremiumItems(ShowNotepad.this);
        		}
        	});
        }    	
       }
    
    @Override
	public void onStart() {
        super.onStart();
      	EasyTracker.getInstance(this).activityStart(this);
      	// ensureLogin runs on every start, including a return from the background, after analytics
      	// tracking has started.
      	RiddlerHelper.ensureLogin(this);
    }

    @Override
	public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
  }
