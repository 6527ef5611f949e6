/*
 * Guards entry to the app. At creation it loads the stored config, and if there is none it sends
 * the user to choose a master password; otherwise it waits for a password in passwordField. A
 * click on okButton checks the password through RiddlerHelper, migrates older data on success and
 * then opens the main screen. restoreButton jumps straight to backup restore, and back asks for
 * confirmation before quitting. Quitting may first show a rate dialog or an interstitial,
 * depending on shared stats and premium status, while onStart and onStop bracket analytics
 * tracking.
 */
package com.ralrodex.riddler.pro;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.ads.AdActivityBase;
import com.ralrodex.ads.AdManager;

/**
 * Main login screen.
 */
public class ShowLoginBox extends AdActivityBase implements View.OnClickListener {

	String pendingText="";
	
	Button okButton=null;
	EditText passwordField=null;
	Button restoreButton=null;
	
	TextView backButton=null;
	TextView proButton=null;
	TextView showPasswordHint=null;
	
	/**
	 * sets up the ads calls for this activity
	 */
	public void setupAds() {
		
		// Ids, URLs and the container id are all set before loadBannerAds is called, so the banner
		// load sees them; this method itself preloads no interstitial.
		setAdmobBannerIds(getResources().getStringArray(R.array.admob_banners));
		setAdmobInterstitialIds(getResources().getStringArray(R.array.admob_interstitials));
	    
	    setInterstitialUrl(getResources().getString(R.string.ralrodex_interstitial));
	    setHouseBannerUrl(getResources().getString(R.string.ralrodex_banner));
	    
	    setBannerContainerId(R.id.adContainer1);
	    loadBannerAds();
	    
	}
	
	/**
	 * this activity only finishes to quit, optionally showing an interstitial first
	 */
	public void finishAfterAd(boolean showSplash)
	{
		// With showSplash false the screen closes with no ad; with true an interstitial is shown
		// only for non-premium users when AdManager.isSameDevice is false, and finish runs right
		// after in both cases.
		if (showSplash)
		{
			if ((!RiddlerHelper.isPremium(this))&&(!AdManager.isSameDevice())) this.showInterstitial();
		}
		ShowLoginBox.this.finish();
	}
	
	public void checkPasswordSet()
	{
		// loadConfig fills the shared RiddlerHelper.config; null afterwards means no master
		// password exists yet, so the user is sent to create one instead of logging in.
		RiddlerHelper.loadConfig(this);
		if (RiddlerHelper.config==null)
		{
			this.openChooseMasterPassword();
		}    		
	}
	
	/**
	 * not used
	 * override from parent class
	 */
	@Override
	public void onInterstitialFinished() {}

	/**
	 * go to choose master password screen, when no configuration is stored yet
	 */
	public void openChooseMasterPassword()
	{
		// CLEAR_TOP clears activities above an existing instance of the target, and finishing this
		// screen keeps back from returning to the login.
		startActivity(
				new Intent(ShowLoginBox.this, 
						ShowChooseMasterPassword.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		ShowLoginBox.this.finish();
	}	
	
	/**
	 * go to main screen, after successfully identifying the user
	 */
	public void openMainScreen()
	{
		startActivity(
				new Intent(ShowLoginBox.this, 
						ShowMainScreen.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		ShowLoginBox.this.finish();
	}
	
	/**
	 * shortcut to open restore option directly from here 
	 */
	public void openBackupRestore()
	{
		// The Intent is built first, unlike the other navigation methods, so the optionsToDisplay
		// extra can be attached before it starts.
		Intent intent = new Intent(ShowLoginBox.this, 
				ShowBackupRestore.class)
		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("optionsToDisplay", 1);
		startActivity(intent);
		ShowLoginBox.this.finish();
	}
	
	/**
	 * exit application
	 */
    public void showAdAndFinish()
    {
    	// A rate prompt replaces the ad only when online, not yet rated and the hit counter is an
    	// exact multiple of the interval, e.g. counter 10 with interval 5 gives 10%5==0 and
    	// prompts, while counter 11 goes to finishAfterAd(true).
    	if ((this.isOnline())&&(!RiddlerHelper.stats.isRated())&&(RiddlerHelper.stats.getHitCounter()%RiddlerHelper.stats.getInterval()==0))
		{
    		// The Runnable passed to RateDialog finishes with finishAfterAd(false), so this path
    		// never shows an interstitial as well as the rate prompt.
    		Runnable r = new Runnable() {
    			public void run()
    			{
    				ShowLoginBox.this.finishAfterAd(false);
    			}
    		};
    		RateDialog dialog = new RateDialog(ShowLoginBox.this, r);
    		dialog.show();
		}
    	else this.finishAfterAd(true);
    }

    /**
     * exit on back-press (with confirmation)
     */
    @Override
	public void onBackPressed() {
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				showAdAndFinish();
			}
		};

		// The quit work is wrapped in a Runnable for the confirm dialog, so back does not close
		// the screen by itself; showAdAndFinish runs only through that dialog.
		RiddlerHelper.showConfirmDialog(this, getString(R.string.quitappconfirm), r, null, true);
	}
	
    /**
     * process user clicks, either login or else, or else exit
     */
	@Override
	public void onClick(View v) {
		
		if (v==this.okButton)
		{
			// An empty field is rejected before any password check: a message is shown, the field
			// is cleared and refocused, and the method returns.
			if (this.passwordField.getText().length()==0)
			{
				RiddlerHelper.showMessageDialog(ShowLoginBox.this,
						getResources().getString(R.string.passwordrequired));
				this.passwordField.setText("");
				this.passwordField.requestFocus();
				return;
			}
			
			// valid stays false when checkPassword throws, so an exception also falls through to
			// the invalid-password branch below.
			boolean valid=false;
			try {
				valid = RiddlerHelper.checkPassword(this, this.passwordField.getText().toString());			
			} catch (Exception e)
			{
				RiddlerHelper.showMessageDialog(ShowLoginBox.this,
						getResources().getString(R.string.invalidpasswordmsg));
			}
			// Data of an older format moves to the current one on its first good login
			if (valid && RiddlerHelper.config.getOsVersion() < 30) {
				// Migration runs only after a correct password; if it throws, its message is shown
				// and the method returns, so the main screen is not opened and the user stays
				// here.
				try {
					RiddlerHelper.reencryptDatabase(this);
				} catch (Exception e) {
					RiddlerHelper.showMessageDialog(ShowLoginBox.this, e.getMessage());
					return;
				}
			}
			// On a wrong password the field is cleared and refocused for another try.
			if (valid) this.openMainScreen();
			else {
				RiddlerHelper.showMessageDialog(ShowLoginBox.this,
						getResources().getString(R.string.invalidpasswordmsg));
				this.passwordField.setText("");
				this.passwordField.requestFocus();
			}
		}
		else
		if (v==this.restoreButton)
		{
			this.openBackupRestore();
		}		
		else
		if (v==this.backButton) onBackPressed();
		
	}
	
	/**
	 * on activity startup
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The title bar must be dropped before setContentView, since Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        
        this.setContentView(R.layout.showloginbox);
        // Keeps the soft keyboard hidden when the screen opens, even though passwordField is an
        // input.
        getWindow().setSoftInputMode(
        	      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	     
        // Runs after setContentView because setupAds refers to adContainer1, which exists only
        // once the layout is inflated.
        setupAds();
        
        //typeface
        // Font path
        String fontPath = "fonts/cd.ttf";
        // Loading Font Face
        Typeface tf = RiddlerHelper.loadTypeface(this, fontPath);
        
        // Applying font
        ((TextView)findViewById(R.id.tv1)).setTypeface(tf);
        ((TextView)findViewById(R.id.tv2)).setTypeface(tf);
        ((TextView)findViewById(R.id.tv3)).setTypeface(tf);
        
        passwordField = (EditText)findViewById(R.id.loginpwd);
        passwordField.setTypeface(tf);
        
        backButton=(TextView)findViewById(R.id.backbutton);
        backButton.setOnClickListener(this);
        backButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        backButton.setTypeface(tf);
        proButton=(TextView)findViewById(R.id.pro);
        proButton.setOnClickListener(this);
        proButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        proButton.setTypeface(tf);
        
        TextView tv = (TextView)findViewById(R.id.titlelabel);
        tv.setTypeface(RiddlerHelper.loadTypeface(this, "fonts/impact.ttf"));
        
        okButton = (Button)findViewById(R.id.loginok);
        okButton.setTypeface(tf);
        okButton.setOnClickListener(this);
        
        restoreButton = (Button)findViewById(R.id.restorebackup);
        restoreButton.setTypeface(tf);
        restoreButton.setOnClickListener(this);
        
        //version string from package info
        TextView versionLabel = (TextView)findViewById(R.id.versionlabel1);
        // If the package info cannot be read, the label keeps only the sversion text and a
        // trailing space.
        String versionString=getString(R.string.sversion)+" ";
        try
        {
        	PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        	versionString+=pInfo.versionName;
        }
        catch(Exception e) {}
        versionLabel.setText(versionString);
        versionLabel.setTypeface(tf);
        // checkPasswordSet may start another activity and call finish, but the rest of onCreate
        // still runs, so the views below are wired either way.
        this.checkPasswordSet();
        
        showPasswordHint=(TextView)findViewById(R.id.showpwdhint);
        showPasswordHint.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        showPasswordHint.setTypeface(tf);
        showPasswordHint.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String decr;
				try
				{
					// The hint is decrypted with RiddlerHelper.LOG_TAG in the place where the
					// notepad passes the master password, so it can be read before login; a null
					// or empty result and any exception all show ---.
					decr = Crypto.decrypt(RiddlerHelper.LOG_TAG, RiddlerHelper.config.getPwdHint());
					if ((decr==null)||(decr.equals(""))) RiddlerHelper.showMessageDialog(ShowLoginBox.this, "---");
					else RiddlerHelper.showMessageDialog(ShowLoginBox.this, decr);
				}
				catch (Exception e)
				{
					RiddlerHelper.showMessageDialog(ShowLoginBox.this, "---");
					e.printStackTrace();
				}
			}
		});
    
        //=================start animation
        final ImageView logo = (ImageView)findViewById(R.id.logo);
        Animation an = AnimationUtils.loadAnimation(
        		getApplicationContext(), R.anim.fadein);
        // Fades the logo in once, each time the activity is created.
        logo.startAnimation(an);
        
    }

    /**
     * on activity destroy
     */
    @Override
	public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
	public void onResume()
    {
    	super.onResume();
    	
        // Premium users and the isSameDevice case get no pro link; for everyone else a new
        // listener is set on every resume, replacing the onClick(this) set in onCreate, which has
        // no branch for proButton.
        if (AdManager.isSameDevice()||RiddlerHelper.isPremium(this)) proButton.setVisibility(View.GONE);
        else {
        	proButton.setOnClickListener(new View.OnClickListener() {			
        		@Override
        		public void onClick(View v) {
        			RiddlerHelper.openPremiumItems(ShowLoginBox.this);
        		}
        	});
        }    	
    }
    
    @Override
	public void onStart() {
        super.onStart();
        // loginDone is cleared every time this screen starts, before any password check made on
        // it.
        RiddlerHelper.loginDone=false;
      	EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
	public void onStop() {
        super.onStop();
        // Pairs with activityStart in onStart so analytics sees the screen leave.
        EasyTracker.getInstance(this).activityStop(this);
    }
}
