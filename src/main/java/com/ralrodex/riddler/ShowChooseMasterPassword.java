/*
 * Lets the user set a master password, restore a backup from a chosen file, or leave the screen
 * without a password. onCreate increments the shared launch counter and wires the save button,
 * file button and skip label to one onClick dispatcher, which tells them apart by identity against
 * the fields. A valid password goes to AppUtils.saveMasterPassword, and the main screen then
 * replaces this one. The file button starts ShowFileDialog with request code 0, and
 * onActivityResult passes the returned path to AppUtils.restoreBackup. Back and the skip label
 * lead to the same confirmation dialog, and showAdThenProceed uses the launch counter to decide
 * whether to offer the ad dialog before finishing.
 */
package com.ralrodex.riddler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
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

public class ShowChooseMasterPassword extends BaseActivity implements OnClickListener {
    
    /**
     * Static reference set to the newest instance in onCreate, so it outlives that instance and
     * points to whichever one was created last.
     */
    static Activity currentActivity;
    
    /**
     * These view fields stay null until onCreate assigns them, and onClick compares the clicked
     * view against them by reference.
     */
    Button saveButton=null;
    EditText passwordInput=null;
    EditText confirmInput=null;
    Button fileButton=null;
    TextView skipLabel=null;
    
    /** Setup header view */
    public void setupHeader(){
        // Called from onCreate after AdHelper.init, filling the header inherited from BaseActivity
        // with resource strings.
        setHeaderItems(getResources().getStringArray(R.array.header_main));
        setHeaderIcons(getResources().getStringArray(R.array.header_icons));
        setHeaderTitle(getResources().getString(R.string.title_splash));
        setLoadingText(getResources().getString(R.string.loads));
    }
    
    /** Ad Continuation Handler */
    public void continueAfterAd(boolean finishActivity){
        // Settings are applied before either branch runs. Both branches end the activity: false
        // calls finish directly, and true goes through finishAfterAppWall, which also calls
        // finish.
        AppUtils.applySettings(this);
        if (!finishActivity)
            finish();
        else
            finishAfterAppWall();
    }
    
    /** Is Network Connected? */
    public boolean isNetworkConnected() {
        // A null active network info, as with no network at all, gives false; otherwise the result
        // is whether that network is connected or connecting.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        return ((cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting()));
    }
    
    /** Open Login Box */
    public void openLoginBox(){
       // The login box is started with CLEAR_TOP, and this screen is then finished so it does not
       // stay beneath it.
       startActivity(new Intent(this, ShowLoginBox.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
       finish(); 
    }
    
    /** Open Main Screen */
    public void openMainScreen(){
        Intent intent = new Intent(this, ShowMainScreen.class);
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
    
    @Override
    public void onAdSkipped() {
        
    }
    
    /** Choose File For Restore / Import */
    public void chooseFile(){
        // If external storage can't be read, only a toast is shown and no file dialog is started.
        if (!Environment.getExternalStorageDirectory().canRead()){
            AppUtils.showToast(this, getResources().getString(R.string.error_cannot_read_sdcard), Toast.LENGTH_SHORT);
        } else {
            // mkdirs creates the backup folder so the dialog's root exists; if the folder is
            // already there, nothing changes.
            File f = new File(AppUtils.backupPath);
            f.mkdirs();
            Intent intent = new Intent(this, ShowFileDialog.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // These extras configure ShowFileDialog: its root, the allowed extensions and its
            // title. Request code 0 must match the check in onActivityResult.
            intent.putExtra("type", 0);
            intent.putExtra("mode", 0);
            intent.putExtra("file_icon", R.drawable.file);
            intent.putExtra("extensions", AppUtils.backupExtensions);
            intent.putExtra("title", getResources().getString(R.string.choosefile));
            intent.putExtra("root", AppUtils.backupPath);
            startActivityForResult(intent, 0);
        }
    }
    
    /** Shows the ad dialog when due, otherwise continues */
    public void showAdThenProceed(){
        
        // ad supported mode?
        if (!AdHelper.isAdFree() && (!AppUtils.isProVersion(this))){ 
            
            // The ad path is tried only when the device is online, the counter is enabled and the
            // count is a multiple of the interval. For example, count 6 with interval 3 gives 6 %
            // 3 = 0 and goes on to the random check, while count 7 gives 1 and continues with
            // true.
            if (isNetworkConnected()
            && (!AppUtils.launchCounter.isDisabled()) &&
            (AppUtils.launchCounter.getCount() % AppUtils.launchCounter.getInterval() == 0)){
                
                // show the ad?
                if (AppUtils.random(2) == 1){
                    Typeface ct = AppUtils.loadTypeface(this, "fonts/cd.ttf");
                    final Dialog sd = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                    sd.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    sd.setContentView(R.layout.imagedialog);
                    TextView info = (TextView)sd.findViewById(R.id.idd_info);
                    TextView l0 = (TextView)sd.findViewById(R.id.idd_l0);
                    l0.setTypeface(ct);
                    info.setText(getString(R.string.randomtext));
                    ImageView unlock = (ImageView)sd.findViewById(R.id.idd_ok);
                    ImageView cancel = (ImageView)sd.findViewById(R.id.idd_cancel);
                    Button write = (Button)sd.findViewById(R.id.idd_write);
                    // The write button is hidden, so this dialog has only ok and cancel.
                    write.setVisibility(View.GONE);
                    write.setTypeface(ct);
                    info.setTypeface(ct);
                    // Ok continues with false, which finishes directly; cancel continues with
                    // true, which goes through finishAfterAppWall. Either way the screen closes.
                    unlock.setOnClickListener(new OnClickListener(){
                        public void onClick(View arg0) {
                            sd.dismiss();
                            continueAfterAd(false);
                        }});
                    cancel.setOnClickListener(new OnClickListener(){
                        public void onClick(View arg0) {
                             sd.dismiss();
                             continueAfterAd(true);
                        }});
                    // The dialog can't be dismissed by back or an outside tap, so one of its two
                    // buttons must end it.
                    sd.setCancelable(false);
                    sd.show();
                } else {
                    continueAfterAd(true);
                }
                
            } else {
                continueAfterAd(true);
            }
            
        } else {
            continueAfterAd(false);
        }
        
    }
    
    /** Finish method for After Ads Close **/
    public void finishAfterAppWall() {
        // Whether or not an ad network is selected, the result is the same call to finish.
        if (ShowAppWall.isAdNetworkSelected()){
             finish();
        } else {
             finish();
        }   
    }
    
    /** File Dialog Callback */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only results for request code 0, the one chooseFile starts, are handled. An empty
        // filename does nothing.
        if (requestCode == 0){
            String chosenFilePath = intent.getStringExtra("filename");
            if (!(chosenFilePath.equals(""))){
                File f = new File(chosenFilePath);
                if (!f.exists()) {
                    // A path that no longer exists shows a toast and stops before any restore is
                    // attempted.
                    AppUtils.showToast(this, getResources().getString(R.string.choose_file_does_not_exist), Toast.LENGTH_SHORT);
                    return;
                }
                // Directories are never restored; any other existing path is handed to
                // restoreBackup and then confirmed.
                if (!f.isDirectory()) { 
                    // After restoreBackup returns, a dialog with the restore_success text is
                    // shown. Cancel and write are hidden, so ok is the only button, and it only
                    // dismisses.
                    AppUtils.restoreBackup(this, f);
                    Typeface ct = AppUtils.loadTypeface(this, "fonts/cd.ttf");
                    final Dialog sd = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                 sd.requestWindowFeature(Window.FEATURE_NO_TITLE);
                 sd.setContentView(R.layout.imagedialog);
                 TextView info = (TextView)sd.findViewById(R.id.idd_info);
                 TextView l0 = (TextView)sd.findViewById(R.id.idd_l0);
                 l0.setTypeface(ct);
                 info.setText(getString(R.string.restore_success));
                 ImageView unlock = (ImageView)sd.findViewById(R.id.idd_ok);
                 ImageView cancel = (ImageView)sd.findViewById(R.id.idd_cancel);
                 Button write = (Button)sd.findViewById(R.id.idd_write);
                 cancel.setVisibility(View.GONE);
                 write.setVisibility(View.GONE);
                 write.setTypeface(ct);
                 info.setTypeface(ct);
                 unlock.setOnClickListener(new OnClickListener(){
                     public void onClick(View arg0) {
                           sd.dismiss();
                     }});
                 sd.setCancelable(false);
                 sd.show(); 
                }
            }  
        }
    }
    /** Back Key */
    @Override
    public void onBackPressed(){
        // Back does not close the screen at once: ok in this dialog finishes the activity, while
        // cancel only dismisses it and the screen stays.
        Typeface ct = AppUtils.loadTypeface(this, "fonts/cd.ttf");
        final Dialog sd = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        sd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sd.setContentView(R.layout.imagedialog);
        TextView info = (TextView)sd.findViewById(R.id.idd_info);
        TextView l0 = (TextView)sd.findViewById(R.id.idd_l0);
        l0.setTypeface(ct);
        info.setText(getString(R.string.close_no_pass));
        ImageView unlock = (ImageView)sd.findViewById(R.id.idd_ok);
        ImageView cancel = (ImageView)sd.findViewById(R.id.idd_cancel);
        Button write = (Button)sd.findViewById(R.id.idd_write);
        write.setVisibility(View.GONE);
        write.setTypeface(ct);
        info.setTypeface(ct);
        unlock.setOnClickListener(new OnClickListener(){
            public void onClick(View arg0) {
                sd.dismiss();
                finish();
            }});
        cancel.setOnClickListener(new OnClickListener(){
            public void onClick(View arg0) {
                 sd.dismiss();
            }});
        sd.setCancelable(false);
        sd.show();
    }
    
    /** Click Dispatcher */
    @Override
    public void onClick(View arg0) {
        // Checks run in order and stop at the first failure: empty password, fewer than 5
        // characters, weak password, empty confirmation, then a mismatch. For example, "abcd" has
        // length 4, so it gets the short-password alert and both fields are cleared.
        if (arg0 == saveButton){
            if (passwordInput.getText().length() == 0){
                AppUtils.showAlert(this, 
                        getResources().getString(R.string.alert), 
                        getResources().getString(R.string.choose_password_empty));
                passwordInput.requestFocus();
            } else if (passwordInput.getText().length() < 5){
                AppUtils.showAlert(this, 
                        getResources().getString(R.string.alert), 
                        getResources().getString(R.string.choose_password_short));   
                // After a short or weak password, both fields are cleared so the confirmation
                // can't keep the rejected value.
                passwordInput.setText("");
                confirmInput.setText("");
                passwordInput.requestFocus();
            } else if (AppUtils.isWeakPassword(passwordInput.getText().toString())){
                AppUtils.showAlert(this, 
                        getResources().getString(R.string.alert), 
                        getResources().getString(R.string.change_password_bad_password));
                passwordInput.setText("");
                confirmInput.setText("");
                passwordInput.requestFocus();
            } else if (confirmInput.getText().length() == 0){
                AppUtils.showAlert(this, 
                        getResources().getString(R.string.alert), 
                        getResources().getString(R.string.choose_confirm_empty));
                confirmInput.requestFocus();
            } else if (!(confirmInput.getText().toString().equals(passwordInput.getText().toString()))){
                AppUtils.showAlert(this, 
                        getResources().getString(R.string.alert), 
                        getResources().getString(R.string.choose_password_mismatch));
                // On a mismatch only the confirmation is cleared, and the accepted password stays
                // in place.
                confirmInput.setText("");
                confirmInput.requestFocus();
            } else {
                // At this point the confirmation equals the password, so saving it stores the same
                // text. The main screen then replaces this one.
                AppUtils.saveMasterPassword(this, confirmInput.getText().toString());
                openMainScreen();
            }
        } else if (arg0 == fileButton){
              chooseFile();
          } else if (arg0 ==skipLabel ){
              // The skip label reuses the back-key dialog, so skipping also needs ok to be
              // pressed.
              onBackPressed();
          }
          
        
        
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choosemasterpassword);
        
        // init helper
        AppUtils.init(this);
        
        // Each creation of this screen raises the launch count by one, which is the value the
        // modulo check in showAdThenProceed reads.
        AppUtils.launchCounter.setCount(AppUtils.launchCounter.getCount() + 1);
       
        AppUtils.applySettings(this);
        
        // The static reference is updated before AdHelper.init and the header setup run.
        currentActivity = this;
        
        AdHelper.init(this, getString(R.string.key_move_app));
        
        setupHeader();
        
        Typeface ct = AppUtils.loadTypeface(this, "fonts/cd.ttf");
        
        TextView choosemastercaption = (TextView)this.findViewById(R.id.idd_label_0);
        choosemastercaption.setTypeface(ct);
        
        ((TextView)this.findViewById(R.id.idd_label_2)).setTypeface(ct);
        
        ((TextView)this.findViewById(R.id.idd_label_3)).setTypeface(ct);
        ((TextView)this.findViewById(R.id.idd_label_5)).setTypeface(ct);
        ((TextView)this.findViewById(R.id.idd_label_6)).setTypeface(ct);
        ((TextView)this.findViewById(R.id.idd_label_returntoapp)).setTypeface(ct);
   
        TextView vt = (TextView)this.findViewById(R.id.tv_about_version);
        // If the package info lookup throws, the exception is swallowed and the label shows just
        // the "Version: " prefix.
        String version = "Version: ";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version += pi.versionName;   
        } catch (Exception e) { }
        vt.setText(version);
        vt.setTypeface(ct);
        
        ((TextView)this.findViewById(R.id.idd_l0)).setTypeface(AppUtils.loadTypeface(this, "fonts/impact.ttf"));
        
        passwordInput = (EditText)this.findViewById(R.id.choosemasterpassword);
        passwordInput.setTypeface(ct);
        
        confirmInput  = (EditText)this.findViewById(R.id.confirmpassword);                          
        confirmInput.setTypeface(ct);
        
        fileButton = (Button)this.findViewById(R.id.chooserestorefile_button);
        fileButton.setTypeface(ct);
        fileButton.setOnClickListener(this);
        
        saveButton = (Button)this.findViewById(R.id.optionsspinner);
        saveButton.setTypeface(ct);
        saveButton.setOnClickListener(this);
        
        skipLabel = (TextView)this.findViewById(R.id.index_button_left);
        skipLabel.setTypeface(ct);
        skipLabel.setOnClickListener(this);
        
    }

    /** Called when the activity is finishing. */
    @Override
    public void onDestroy(){
        super.onDestroy();      
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Analytics start here and stop in onStop, keeping each start paired with a stop over the
        // visible lifetime.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
