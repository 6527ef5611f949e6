/*
 * Edits one stored item: its category, title, username, password, URL and note. It loads the item
 * named by the "itemid" extra, or starts a new Item when that extra is missing and defaults to -1.
 * onCreate fills the form from currentItem, and saveItem copies the form back into currentItem,
 * then inserts or updates it through ItemDao depending on whether its id is -1. confirmExit
 * compares the form with currentItem to decide between finishing at once and asking about unsaved
 * changes; save, cancel and back all pass through it. The category spinner is offset by one from
 * the stored category, and a URL is split into a prefix spinner choice plus a suffix text field.
 */
package com.ralrodex.riddler;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.admanager.AdHelper;
import com.ralrodex.admanager.BaseActivity;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ShowEditItem extends BaseActivity implements OnClickListener, 
           OnCheckedChangeListener {
    
    Spinner categorySpinner = null;
    EditText titleInput = null;
    EditText usernameInput = null;
    EditText passwordInput = null;
    ToggleButton showPasswordToggle = null;
    ImageButton generateButton = null;
    
    Spinner prefixSpinner = null;
    EditText suffixInput = null;
    EditText notesInput = null;
    
    TextView saveButton = null;
    TextView cancelButton = null;
    TextView helpButton = null;
    
    /**
     * An id of -1 marks an item not yet stored. saveItem writes the form into this object, so
     * afterwards confirmExit compares against the saved values.
     */
    Item currentItem = null;
    TextView saveLabel = null;
    /**
     * In onResume this gets an interstitial click listener, or is hidden when ads are off.
     */
    TextView adBanner = null;
    
    /** Setup the header and buttons */
    public void setupViews(){
        
        setHeaderItems(getResources().getStringArray(R.array.header_main));
        setHeaderIcons(getResources().getStringArray(R.array.header_icons));
        setHeaderTitle(getResources().getString(R.string.title_splash));
        setLoadingText(getResources().getString(R.string.loads));
        setBannerLabel(R.id.bsv_label);
        
        // The banner is initialised before it is shown; both calls come from BaseActivity.
        initBanner();
        showBanner();
        
    }
    
    /** Populates the icon spinner views */
    public void populateIconSpinner(Spinner spinner){
        // One entry is built per category string, each using the icon at the same index in
        // AppUtils.categoryIcons. That array must therefore have at least categories.length
        // entries.
        ArrayList<CategoryIcon> iconlist = new ArrayList<CategoryIcon>();
        String[] categories = getResources().getStringArray(R.array.categories);
        for (int i = 0; i < categories.length; i++){
            Bitmap phoneBitmap = BitmapFactory.decodeResource(getResources(), AppUtils.categoryIcons[i]);
            iconlist.add(new CategoryIcon(i, categories[i], phoneBitmap));
        }
        CategoryAdapter adapter = new CategoryAdapter(this, R.layout.iconview, iconlist);
        spinner.setAdapter(adapter);
    }
    
    /** Validate user input for title */
    public boolean validateTitle(){
        boolean ok = true;
        // The only check is that the title is not empty; on failure the user sees an alert and the
        // title gets focus.
        if (titleInput.getText().length() == 0){
            AppUtils.showAlert(this, 
                    getResources().getString(R.string.alert), 
                    getResources().getString(R.string.item_create_bad_title));
            ok = false;
            titleInput.requestFocus(); 
        }
        return ok;
    }
    
    /** Tells the user that the item could not be saved; the editor stays open */
    public void showSaveError(){
        AppUtils.showAlert(this, 
                getResources().getString(R.string.error), 
                getResources().getString(R.string.unexpected_error));
    }
    
    /** Save item to database */
    public void saveItem() throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        
        currentItem.setTitle(titleInput.getText().toString());
        // The stored category is the spinner position minus one. For example, position 3 stores 2,
        // and position 0 stores -1.
        currentItem.setCategory(categorySpinner.getSelectedItemPosition() - 1);
        currentItem.setUsername(usernameInput.getText().toString());
        currentItem.setPassword(passwordInput.getText().toString());
        
        // The URL is the chosen prefix joined to the suffix only when the suffix is non-empty. For
        // example, prefix "p" with suffix "s" gives "ps". An empty suffix stores "" whatever
        // prefix is selected.
        if (suffixInput.getText().length() > 0){
            currentItem.setUrl(prefixSpinner.getSelectedItem().toString() + suffixInput.getText().toString());
        } else {
            currentItem.setUrl("");
        }
        
        currentItem.setNote(notesInput.getText().toString());
        
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        try {
            // An id of -1 means the item was never stored, so it is inserted; any other id updates
            // the existing row.
            if (currentItem.getId() == -1){
                ItemDao.insert(db, currentItem);
            } else {
                ItemDao.update(db, currentItem);
            }
        } finally {
            // The database is opened and closed on every save, even a failed one.
            db.close();
        }
        
    }
    
    /** Confirm Exit Dialog */
    public void confirmExit(){
        
        boolean saveData = false;
        
        // A changed category counts as an unsaved change only for an item that already exists.
        if (categorySpinner.getSelectedItemPosition() - 1 != currentItem.getCategory()){
            if (currentItem.getId() != - 1){
                saveData = true;
            }
        }
        
        if (!(currentItem.getTitle().equals(titleInput.getText().toString())))
            saveData = true;
        
        if (!(currentItem.getUsername().equals(usernameInput.getText().toString())))
            saveData = true;
        
        if (!(currentItem.getPassword().equals(passwordInput.getText().toString())))
            saveData = true;
        
        // The URL comparison uses the same rule as saveItem: an empty suffix is compared with "",
        // and otherwise prefix plus suffix is compared with the stored URL.
        if (suffixInput.getText().toString().equals("")){
            if (!(currentItem.getUrl().equals("")))
                saveData = true;
        } else {
            if (!(currentItem.getUrl().equals(prefixSpinner.getSelectedItem().toString() + suffixInput.getText().toString())))
                saveData = true;
        }
        
        if (!(currentItem.getNote().equals(notesInput.getText().toString())))
            saveData = true;
        
        // With no changes, an interstitial may be shown when ads are on and AppUtils.random(2)
        // returns 1, and then the screen finishes.
        if (!saveData){
            
            if (!(AdHelper.isAdFree())){
                if (!AppUtils.isProVersion(this)){
                    if (AppUtils.random(2) == 1){
                        showInterstitialAd();
                    }
                }     
            }
            
            finish();
            
        }
        
        // With changes, a dialog offers three choices: ok saves, cancel discards and finishes, and
        // write dismisses the dialog so editing can go on.
        if (saveData){
            
            Typeface ct = AppUtils.loadTypeface(this, "fonts/cd.ttf");
            final Dialog sd = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            sd.requestWindowFeature(Window.FEATURE_NO_TITLE);
            sd.setContentView(R.layout.imagedialog);
            TextView info = (TextView)sd.findViewById(R.id.idd_info);
            TextView l0 = (TextView)sd.findViewById(R.id.idd_l0);
            l0.setTypeface(ct);
            info.setText(getString(R.string.unsaved_changes));
            ImageView unlock = (ImageView)sd.findViewById(R.id.idd_ok);
            ImageView cancel = (ImageView)sd.findViewById(R.id.idd_cancel);
            Button write = (Button)sd.findViewById(R.id.idd_write);
            write.setTypeface(ct);
            info.setTypeface(ct);
            unlock.setOnClickListener(new OnClickListener(){
                public void onClick(View arg0) {
                    // After a successful save the fields match the item, so the repeated
                    // confirmExit takes the no-changes path and finishes. An empty title keeps the
                    // dialog open; a failed save closes it and keeps the editor open.
                    if (validateTitle()){
                        sd.dismiss();
                        try {
                            saveItem();
                        } catch (Exception e) {
                            e.printStackTrace();
                            showSaveError();
                            return;
                        }
                        confirmExit();  
                    }
                }});  
            cancel.setOnClickListener(new OnClickListener(){
                // Cancel finishes without saving, so the form's changes are dropped.
                public void onClick(View arg0) {
                    sd.dismiss();
                    finish();
                }});  
            write.setOnClickListener(new OnClickListener(){
                // Write only closes the dialog, and the editor stays open with its current
                // contents.
                public void onClick(View arg0) {
                    sd.dismiss();
                }});  
            // The dialog can't be cancelled by back or an outside tap, so one of its three buttons
            // must be used.
            sd.setCancelable(false);
            sd.show();
            
            
        }
        
    }
    
    @Override
    public void onAdSkipped() {
        
    }
    
    /** Call confirm exit on back key */
    @Override
    public void onBackPressed(){
        confirmExit();  
    }
    
    /** Checked Change Listener */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // When checked, the password is shown as plain text; when unchecked, the password
        // variation masks it again.
        if ((ToggleButton)buttonView == showPasswordToggle){
            if (showPasswordToggle.isChecked()){
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    }

    /** Click Listener */
    @Override
    public void onClick(View v) {
        // Cancel goes through confirmExit rather than finishing, so unsaved changes are still
        // caught.
        if (v == cancelButton){
            confirmExit(); 
        } else if (v == saveButton || v == saveLabel){
            // After a successful save the form matches currentItem, so confirmExit finishes
            // without asking.
            if (validateTitle()){
                try {
                    saveItem();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed save shows the error alert and returns, leaving the editor open
                    // with its contents.
                    showSaveError();
                    return;
                }
                confirmExit();  
            }
        } else if (v == helpButton){
            AppUtils.showHelp(this);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edititem);
        
        setupViews();
        
        Typeface ct = AppUtils.loadTypeface(this, "fonts/cd.ttf");
        
        ((TextView)this.findViewById(R.id.idd_label_0)).setTypeface(ct);
        ((TextView)this.findViewById(R.id.idd_label_2)).setTypeface(ct);
        ((TextView)this.findViewById(R.id.idd_label_3)).setTypeface(ct);
        ((TextView)this.findViewById(R.id.idd_label_5)).setTypeface(ct);
        ((TextView)this.findViewById(R.id.idd_label_6)).setTypeface(ct);
        ((TextView)this.findViewById(R.id.idd_label_returntoapp)).setTypeface(ct);
        
        categorySpinner = (Spinner)this.findViewById(R.id.edititemcategoryspinner);
        populateIconSpinner(categorySpinner);
        // Alpha 160 out of 255 makes the spinner background partly transparent.
        categorySpinner.getBackground().setAlpha(160);
        
        titleInput = (EditText)this.findViewById(R.id.edititemtitle);   
        titleInput.setTypeface(ct);
        
        usernameInput = (EditText)this.findViewById(R.id.edititemusername);   
        usernameInput.setTypeface(ct);
        
        passwordInput = (EditText)this.findViewById(R.id.edititempassword);   
        passwordInput.setTypeface(ct);
        
        showPasswordToggle = (ToggleButton)this.findViewById(R.id.showpasswordbutton);
        showPasswordToggle.setOnCheckedChangeListener(this);
        
        prefixSpinner = (Spinner)this.findViewById(R.id.edititemurlspinner);
        suffixInput = (EditText)this.findViewById(R.id.edititemurl);   
        suffixInput.setTypeface(ct);
        
        notesInput = (EditText)this.findViewById(R.id.edititemnote);   
        notesInput.setTypeface(ct);
        
        saveLabel = (TextView)this.findViewById(R.id.saveitem);
        saveLabel.setTypeface(ct);
        saveLabel.setOnClickListener(this);
        
        cancelButton = (TextView)this.findViewById(R.id.index_button_left);
        cancelButton.setOnClickListener(this);
        cancelButton.setTypeface(ct);

        // This click listener is replaced in onResume when ads are on, or the banner is hidden
        // otherwise.
        adBanner = (TextView)this.findViewById(R.id.titlebar);
        adBanner.setTypeface(ct);
        adBanner.setOnClickListener(this);
        
        saveButton = (TextView)this.findViewById(R.id.saveitem);
        saveButton.setTypeface(ct);
        saveButton.setOnClickListener(this);
        
        // The soft keyboard starts hidden even though the form has text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // An extra of -1, or no extra at all, creates a new item instead of loading one.
        int itemid = getIntent().getIntExtra("itemid", -1);
        
        String[] prefixes = getResources().getStringArray(R.array.prefixes);
        
        // The prefix array is copied into an ArrayList for the adapter, and the original array is
        // kept for the prefix matching below.
        ArrayList<String> stringPrefixes = new ArrayList<String>(Arrays.asList(prefixes));
        TextSpinnerAdapter adapter = new TextSpinnerAdapter(this, 
                R.layout.textview,
                stringPrefixes);
        prefixSpinner.setAdapter(adapter);
        
        
        if (itemid != -1){
            
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            
            try {
                // A load exception is printed and leaves currentItem null. The database is closed
                // after the try whether or not the load succeeded.
                currentItem = ItemDao.load(db, itemid);  
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            db.close();
            
            // An item that can't be loaded is not edited: the error shows and the screen closes.
            if (currentItem == null){
                AppUtils.showToast(this, getResources().getString(R.string.unexpected_error), Toast.LENGTH_SHORT);
                finish();
                return;
            }
            
            // Adding one reverses saveItem's minus one. For example, stored category 2 selects
            // position 3.
            categorySpinner.setSelection(currentItem.getCategory() + 1);
            titleInput.setText(currentItem.getTitle());
            usernameInput.setText(currentItem.getUsername());
            passwordInput.setText(currentItem.getPassword());
            
            String mostLikelyPrefix = "";
            // The suffix starts as the full URL, so if no prefix matches, the whole URL stays in
            // the field and the prefix spinner is left as it is.
            suffixInput.setText(currentItem.getUrl());
            for (int i = 0; i < prefixes.length; i++){
               
                if (currentItem.getUrl().startsWith(prefixes[i])){
                                // Only a longer matching prefix replaces the current one, so the
                                // longest match wins. For example, with "a" and "ab" both matching
                                // "abc", "ab" is selected and the suffix becomes "c".
                                if ((prefixes[i].length()) > mostLikelyPrefix.length()){
                        mostLikelyPrefix = prefixes[i];
                        prefixSpinner.setSelection(i); 
                        suffixInput.setText(currentItem.getUrl().substring(prefixes[i].length()));
                    }    
                }
                
            }
            
            notesInput.setText(currentItem.getNote());
            
        } else  {
            currentItem = new Item();
            // A new item gets the default username. If getting the timestamp throws, the error is
            // ignored and no timestamp is set.
            currentItem.setUsername(AppUtils.getDefaultUsername());
            try {
                currentItem.setTimestamp(AppUtils.getTimestamp());
            } catch (Exception e) {
                // ignore for this time
            }
            // "categoryindex" is used directly as a spinner position without the one-off shift,
            // and defaults to position 0.
            categorySpinner.setSelection(getIntent().getIntExtra("categoryindex", 0));
        }
        
    }
    
    /** Destroy View */
    @Override
    public void onDestroy(){
        super.onDestroy();
        
    }
    
    /** Resume Handler **/
    @Override
    public void onResume(){
        super.onResume();
        
        // When ads are on, the banner opens an interstitial on click; otherwise it is removed from
        // the layout.
        if (!AdHelper.isAdFree() && !AppUtils.isProVersion(this)){

            adBanner.setOnClickListener(new OnClickListener(){

                public void onClick(View v) { 
                      showInterstitialAd();
                }});
        } else {
            adBanner.setVisibility(View.GONE);
        }
        
        
        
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
    
}
