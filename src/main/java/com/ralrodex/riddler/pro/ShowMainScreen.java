/*
 * Runs the main list screen: it loads password items from the SQLite database through RiddlerDao,
 * filters them by the search box, sorts them by one of three modes and shows them through
 * ItemsAdapter. Category spinner changes, search edits, sort choices, deletes and onResume all end
 * in refreshItems, which either reloads from the database or reuses the list already shown.
 * Context menus attached to two buttons, the sort label and the list drive navigation to the other
 * screens. It also sets up ads through its base class, and a BillingManager whose inventory
 * callback can turn ads off.
 */
package com.ralrodex.riddler.pro;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.ads.AdActivityBase;
import com.ralrodex.ads.AdManager;
import com.ralrodex.billing.BillingListener;
import com.ralrodex.billing.BillingManager;
import com.ralrodex.billing.BillingResult;
import com.ralrodex.billing.OwnedItem;
import com.ralrodex.billing.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The activity registers itself as the listener for the search box, the buttons, the list, the
 * spinner and the billing manager, so all of the callbacks below arrive on this one object.
 */
public class ShowMainScreen extends AdActivityBase implements TextWatcher, OnClickListener, OnItemClickListener, OnItemSelectedListener, BillingListener {

    /**
     * Remembers the first visible row for each view of the list. The key is the spinner position,
     * a dash, then the sort mode, for example "2-1" for position 2 sorted by date. Because it is
     * static, it outlives this activity instance for the life of the process.
     */
    private static final Hashtable<String, Integer> scrollPositions = new Hashtable<String, Integer>();
    /**
     * Set to the newest instance in onCreate.
     */
    static ShowMainScreen instance;
    LinearLayout toolbar;
    ListView itemList = null;
    Spinner categorySpinner = null;
    /**
     * Spinner position from the last onItemSelected. It is used only to build scrollPositions
     * keys.
     */
    int selectedCategory = 0;
    Button addButton = null;
    ImageButton menuButton;
    ItemsAdapter itemAdapter;
    TextView searchBox = null;
    TextView headerText;
    TextView sortLabel;
    TextView exitButton = null;
    TextView sortButton = null;
    TextView upgradeButton = null;
    BillingManager billingHelper = null;
    /**
     * Upper-cased query used by the last refresh, or empty when that query was under 3 characters.
     * afterTextChanged compares new input against it.
     */
    String searchText = "";
    /**
     * 0 is title, 1 is edit date and 2 is category, as applied in refreshItems.
     */
    int sortMode = 0;

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean results = false;
        /* open the menu when the menu key is pressed */
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            // sortButton is the view whose context menu is built from sort_menu, so the menu key
            // shows that menu.
            openContextMenu(sortButton);
            results = true;
        } else {
            results = super.onKeyDown(keyCode, event);
        }

        return results;
    }

    public void initialize() {

        // The ids, URLs and banner container are handed to the base class before the two load
        // calls below.
        setAdmobBannerIds(getResources().getStringArray(R.array.admob_banners));
        setAdmobInterstitialIds(getResources().getStringArray(R.array.admob_interstitials));
        setInterstitialUrl(getResources().getString(R.string.ralrodex_interstitial));
        setHouseBannerUrl(getResources().getString(R.string.ralrodex_banner));
        setBannerContainerId(R.id.adContainer1);
        loadBannerAds();
        loadInterstitialAds();
    }

    @Override
    public void onInterstitialFinished() { }

    /**
     * Billing inventory callback. Only an owned "remove_banners" item matters: it turns ads off
     * unless AdManager.isSameDevice() or RiddlerHelper.isPremium already holds. A null list
     * changes nothing.
     */
    @Override
    public void onItemsListRefreshed(int responseCode, ArrayList<OwnedItem> products) {

        RiddlerHelper.logMessage("ShowMainScreen::onItemsListRefreshed");
        if (products != null) {

            for (int i = 0; i < products.size(); i++) {

                OwnedItem p = (OwnedItem) products.get(i);
                if (p.getProductId().equals("remove_banners") && p.isPurchased()) {

                    RiddlerHelper.logMessage("Common.adFree BOUGHT");
                    if (!AdManager.isSameDevice() && !RiddlerHelper.isPremium(this)) {

                        AdManager.setAdsDisabled(true);
                        AdManager.resetIpCode(false);
                    }
                }
            }
        }
    }

    /**
     * Builds one ImageEntry per categories string, carrying its index, name and decoded icon, and
     * hands the entries to a CategoryAdapter with the spinneritem layout. Spinner position
     * therefore equals the index in the categories array.
     */
    public void populateCategorySpinner(Spinner categorySpinner) {

        ArrayList<ImageEntry> list = new ArrayList<ImageEntry>();
        String[] catList = getResources().getStringArray(R.array.categories);
        for (int i = 0; i < catList.length; i++) {

            // RiddlerHelper.categoryIcons needs at least as many entries as the categories array, or
            // this throws ArrayIndexOutOfBoundsException. Icon i is paired with category i.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), RiddlerHelper.categoryIcons[i]);
            ImageEntry ci = new ImageEntry(i, catList[i], bm);
            list.add(ci);
        }
        CategoryAdapter spinnerAdapter = new CategoryAdapter(this, R.layout.spinneritem, list);
        categorySpinner.setAdapter(spinnerAdapter);
    }

    @Override
    public void onPurchaseFinished(BillingResult result, Purchase purchase) {

        RiddlerHelper.logMessage("ShowMainScreen::onPurchaseFinished");
    }

    /**
     * Refreshes with the current sortMode field.
     */
    public void refreshList(boolean forceReload) {

        refreshItems(forceReload, sortMode);
    }

    /**
     * Rebuilds the shown list in four steps: pick the source, filter by the search text, sort,
     * then restore the scroll and toggle the add button. The sortMode parameter shadows the field,
     * and refreshList passes the field.
     */
    public void refreshItems(boolean forceReload, int sortMode) {

        String categoryIndex = "";

        // Spinner position 0 sends an empty category to searchItems. Later positions are shifted
        // down by one, so position 3 asks for category "2".
        if (categorySpinner.getSelectedItemPosition() > 0) {
            categoryIndex = (categorySpinner.getSelectedItemPosition() - 1) + "";
        }

        ArrayList<PasswordItem> items = new ArrayList<PasswordItem>();

        // Only forceReload reads the database. Other refreshes reuse the list currently shown,
        // which is already filtered and sorted.
        if (forceReload == true) {

            DatabaseHelper dbh = new DatabaseHelper(this);
            SQLiteDatabase db = dbh.getWritableDatabase();
            try {
                // If the query throws, items stays the empty list made above and the screen shows
                // nothing. The database is still closed in finally.
                items = RiddlerDao.searchItems(db, "", categoryIndex);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        } else {
            items = itemAdapter.getItems();
        }

        searchText = searchBox.getText().toString();
        // Queries shorter than 3 characters are ignored and the whole list is kept. Both sides are
        // upper-cased, so the match ignores case and may hit the name, user name or notes.
        if (searchText.length() < 3) {
            searchText = "";
        }
        searchText = searchText.toUpperCase();

        if (!searchText.equals("")) {

            Iterator<PasswordItem> i = items.iterator();
            while (i.hasNext()) {
                PasswordItem s = i.next(); // must be called before you can call i.remove()
                if (s.getName().toUpperCase().indexOf(searchText) != -1 || s.getUid().toUpperCase().indexOf(searchText) != -1 || s.getNotes().toUpperCase().indexOf(searchText) != -1) {
                	// keep matching items
                } else {
                	i.remove();
                }
            }
        }

        // Sort modes run from 0 to 2. Any other value leaves the list in load order and the label
        // unchanged.
        switch (sortMode) {
            case 0:
                sortLabel.setText(getString(R.string.sort_by_title));
                Collections.sort(items, new TitleComparator(this));
                break;
            case 1:
                sortLabel.setText(getString(R.string.sort_by_edit_date));
                Collections.sort(items, new DateComparator(this));
                break;
            case 2:
                sortLabel.setText(getString(R.string.sort_by_category));
                Collections.sort(items, new CategoryComparator(this));
                break;
        }

        itemAdapter.setItems(items);
        itemAdapter.notifyDataSetChanged();

        // Scroll is restored only for a category and sort pair that onItemSelected saved. The key,
        // such as "0-2", is built from the field selectedCategory, which onItemSelected sets just
        // before its refresh.
        if (scrollPositions.containsKey(selectedCategory + "-" + sortMode)) {
            itemList.setSelectionFromTop(scrollPositions.get(selectedCategory + "-" + sortMode), 0);
        }

        // The add button appears only when the filtered list is empty, for example after a search
        // with no matches.
        if (itemList.getCount() == 0) {

            addButton.setVisibility(View.VISIBLE);
        } else {

            addButton.setVisibility(View.GONE);
        }

    }

    /**
     * Asks for the inventory whether or not setup succeeded; success and message are not read.
     */
    @Override
    public void onSetupFinished(boolean success, String message) {

        RiddlerHelper.logMessage("ShowMainScreen::onSetupFinished");
        billingHelper.refreshInventory2();
    }

    public void afterTextChanged(Editable s) { 

        String search = searchBox.getText().toString();
        // Narrowing the search can filter the list already shown, but any query that does not
        // contain the last one must reload from the database because filtered-out items are gone
        // from the cached list. searchText holds the upper-cased query from the last refresh,
        // cleared below 3 characters, so shortening "lamp" to "lam" or changing it to "lump"
        // reloads and typing a first or second character never does.
        if (!search.toUpperCase().contains(searchText)) {
            refreshList(true);
        } else {
            refreshList(false);
        }
    }

    public void openChangePassword() {

        // As in the other open methods, FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance
        // of the target already in the task and drops the activities above it.
        Intent login = new Intent(this, ShowChangeMasterPassword.class);
        login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
    }

    /**
     * The stats, including the launch count, are saved on every exit path. A false argument
     * finishes directly; true goes through finishScreen().
     */
    public void handleExit(boolean adCompleted) {

        RiddlerHelper.saveStats(this);
        if (!adCompleted) {

            finish();
        } else {

            finishScreen();
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    public void openAboutBox() {

        Intent about = new Intent(this, ShowAboutBox.class);
        about.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(about);
    }

    public void openBackupRestore() {

        Intent backup = new Intent(this, ShowBackupRestore.class);
        backup.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(backup);
    }

    public void openNotepad() {

        Intent notepad = new Intent(this, ShowNotepad.class);
        notepad.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(notepad);
    }

    public void openPreferences() {

        Intent preferences = new Intent(this, ShowPreferences.class);
        preferences.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(preferences);
    }

    /**
     * An itemId of -1 is what the add button and the add_item menu entry pass. The categoryindex
     * extra is the raw spinner position, unlike the shifted value that refreshItems sends to the
     * database.
     */
    public void openEditItem(int itemId) {

        Intent item = new Intent(this, ShowEditItem.class);
        item.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        item.putExtra("itemid", itemId);
		int categoryIndex = categorySpinner.getSelectedItemPosition();
        item.putExtra("categoryindex", categoryIndex);
        startActivity(item);
    }

    public void openViewItem(int itemId) {

        Intent item = new Intent(this, ShowViewItem.class);
        item.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        item.putExtra("itemid", itemId);
        startActivity(item);
    }

    /**
     * Deletes by id, then reloads from the database because the cached list still holds the
     * deleted row.
     */
    public void deleteItem(int itemId) {

        DatabaseHelper dbh = new DatabaseHelper(this);
        SQLiteDatabase db = dbh.getWritableDatabase();
        RiddlerDao.deleteItem(db, itemId);
        db.close();
        RiddlerHelper.showToast(this, getString(R.string.itemdeleted), Toast.LENGTH_SHORT);
        refreshList(true);
    }

    public void openLoginScreen() {

        Intent login = new Intent(this, ShowLoginBox.class);
        login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
        // Finishing removes this screen, so back from the login screen does not return here.
        finish();
    }

    /**
     * Back never leaves directly. It asks first, and confirming exits through handleExit(false) so
     * the stats are saved.
     */
    public void onBackPressed() {

        Typeface tf = RiddlerHelper.loadTypeface(this, "fonts/cd.ttf");
        // The delete dialog in onContextItemSelected uses the same confirm layout. The cancel
        // button is hidden so only yes and no remain, and setCancelable(false) stops back presses
        // or outside touches from closing the dialog.
        final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialogconfirm);
        TextView confirmLabel = (TextView) d.findViewById(R.id.confirmmessage);
        TextView headerLabel = (TextView) d.findViewById(R.id.title);
        headerLabel.setTypeface(tf);
        confirmLabel.setText(getString(R.string.quitappconfirm));
        ImageView btnYes = (ImageView) d.findViewById(R.id.confirmyes);
        ImageView btnNo = (ImageView) d.findViewById(R.id.confirmno);
        Button btnExit = (Button) d.findViewById(R.id.confirmcancel);
        btnExit.setVisibility(View.GONE);
        btnExit.setTypeface(tf);
        confirmLabel.setTypeface(tf);
        btnYes.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // handleExit(false) saves the stats and finishes the activity; the dialog is
                    // dismissed after that.
                    handleExit(false);
                    d.dismiss();
                }
            });

        btnNo.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    d.dismiss();
                }
            });

        d.setCancelable(false);
        d.show();
    }

    /**
     * Routes clicks from the views registered with this. exitButton goes through the same confirm
     * dialog as back. upgradeButton is also registered with this in onCreate but has no branch
     * here; onResume gives it its own listener or hides it.
     */
    public void onClick(View view) {

        if (view == addButton) {
            openEditItem(-1);
        } else if (view == exitButton) {
            onBackPressed();
        } else if (view == sortButton) {
            openContextMenu(sortButton);
        } else if (view == menuButton) {
            openContextMenu(menuButton);
        } else if (view == sortLabel) {
            openContextMenu(sortLabel);
        }
    }

    /**
     * The sort entries act only when the chosen mode differs from the current one. Choosing the
     * current mode, or any id not listed, falls to the final branch, which reads the list position
     * from the menu info. For menus opened on the buttons or the label that info is null, so
     * reading its position throws the NullPointerException caught at the end.
     */
    public boolean onContextItemSelected(final MenuItem item) {

        boolean result = true;
        try {
            // Re-sorting reuses the list already shown, with no database read.
            if (item.getItemId() == R.id.sort_title && sortMode != 0) {
                sortMode = 0;
                refreshList(false);
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.sort_date && sortMode != 1) {
                sortMode = 1;
                refreshList(false);
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.sort_category && sortMode != 2) {
                sortMode = 2;
                refreshList(false);
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.remove_ads) {
                RiddlerHelper.openPremiumItems(this);
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.add_item) {
                openEditItem(-1);
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.backup) {
                openBackupRestore();
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.notepad) {
                openNotepad();
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.preferences) {
                openPreferences();
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.password) {
                openChangePassword();
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.about) {
                openAboutBox();
                result = super.onContextItemSelected(item);
            } else {
                //get the list item position
                AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                ItemsAdapter adapter = (ItemsAdapter) itemList.getAdapter();
                // The position indexes the adapter, which holds the filtered and sorted list, so
                // it matches the row that was long-pressed.
                final PasswordItem entry = adapter.getItemAt(info.position);

                if (item.getItemId() == R.id.edit_item) {
                    openEditItem(entry.getId());
                } else if (item.getItemId() == R.id.view) {
                    openViewItem(entry.getId());
                } else if (item.getItemId() == R.id.delete) {

                    Typeface tf = RiddlerHelper.loadTypeface(this, "fonts/cd.ttf");

                    final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);

                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    d.setContentView(R.layout.dialogconfirm);
                    TextView confirmLabel = (TextView) d.findViewById(R.id.confirmmessage);
                    TextView headerLabel = (TextView) d.findViewById(R.id.title);
                    headerLabel.setTypeface(tf);
                    confirmLabel.setText(getString(R.string.deleteitemconfirm));
                    ImageView btnYes = (ImageView) d.findViewById(R.id.confirmyes);
                    ImageView btnNo = (ImageView) d.findViewById(R.id.confirmno);
                    Button btnExit = (Button) d.findViewById(R.id.confirmcancel);
                    btnExit.setVisibility(View.GONE);
                    btnExit.setTypeface(tf);
                    confirmLabel.setTypeface(tf);
                    btnYes.setOnClickListener(new OnClickListener() {
                            public void onClick(View view) { 
                                // entry is final so this listener can capture it. Its id is read
                                // only when yes is pressed.
                                deleteItem(entry.getId());
                                d.dismiss();
                            }
                        });

                    btnNo.setOnClickListener(new OnClickListener() {
                            public void onClick(View view) { 
                                d.dismiss();
                            }
                        });

                    d.setCancelable(false);
                    d.show();
                }
                // Reached for every list-item choice, including delete, while the delete dialog is
                // still open and unanswered.
                result = super.onContextItemSelected(item);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Order matters here. The layout must be set before any findViewById. The adapter must exist
     * and the spinner must be filled before refreshList(true) reads them at the end. Billing is
     * set up first and reports back through the listener callbacks above.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_screen); 
        instance = this;
        billingHelper = new BillingManager(this, "BASE64_PUBLIC_KEY_PLACEHOLDER", RiddlerHelper.premiumSkus);
        billingHelper.addListener(this);
        billingHelper.init();
        initialize();
		
        Typeface tf = RiddlerHelper.loadTypeface(this, "fonts/cd.ttf");

        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        RiddlerHelper.applyTypeface(this, toolbar, tf);

        addButton = (Button) findViewById(R.id.addButton);
        addButton.setOnClickListener(this);

        menuButton = (ImageButton) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(this);
        // The menu button, the sort button, the sort label and the list each get a context menu.
        // onCreateContextMenu picks which menu to build from the view that asked.
        registerForContextMenu(menuButton);

        exitButton = (TextView) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(this);

        upgradeButton = (TextView) findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(this);

        sortButton = (TextView) findViewById(R.id.categoryTitle);
        sortButton.setOnClickListener(this);
        registerForContextMenu(sortButton);

        searchBox = (TextView) findViewById(R.id.searchBox);
        // Every edit ends in afterTextChanged, which refreshes the list.
        searchBox.addTextChangedListener(this);

        headerText = (TextView) findViewById(R.id.headerText);        

        sortLabel = (TextView) findViewById(R.id.sortLabel);
        // The underline flag is OR-ed in so the existing paint flags stay set.
        sortLabel.setPaintFlags(sortLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sortLabel.setOnClickListener(this);
        registerForContextMenu(sortLabel);

        itemList = (ListView) findViewById(R.id.itemsList);
        registerForContextMenu(itemList);
        itemList.setOnItemClickListener(this);
        itemAdapter = new ItemsAdapter(this, R.layout.itemrow, null);
        itemList.setAdapter(itemAdapter);

        categorySpinner = (Spinner)findViewById(R.id.categorySpinner);

        populateCategorySpinner(categorySpinner);
        // The listener is attached only after the adapter is filled.
        categorySpinner.setOnItemSelectedListener(this);

        /* make the category spinner actually a bit transparent */
        categorySpinner.getBackground().setAlpha(160);
		
        // First load from the database. onResume refreshes from the database again as well.
        refreshList(true);

        // This screen opens only after a good password. A failed automatic backup is only logged.
        if (Preferences.load(this).isAutoBackupEnabled()) {
            try {
                RiddlerHelper.autoBackup(this);
            } catch (Exception e) {
                RiddlerHelper.logMessage("autoBackup failed: " + e.getMessage());
            }
        }

    }

    /* create the context menu according to the view that calls it */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo){

        // menuButton and sortLabel share the main menu. sortButton gets sort_menu, minus the
        // remove_ads entry when ads are already off for this device or the user is premium. Any
        // other view gets the per-item menu, and among the registered views that can only be the
        // list.
        if (v == menuButton || v == sortLabel) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu, menu);
            menu.setHeaderTitle(getResources().getString(R.string.menu));
            menu.setHeaderIcon(getResources().getDrawable(R.drawable.gearicon));
        } else if (v == sortButton) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.sort_menu, menu);
            menu.setHeaderTitle(getResources().getString(R.string.options));
            menu.setHeaderIcon(getResources().getDrawable(R.drawable.gearicon));
            if (AdManager.isSameDevice() || RiddlerHelper.isPremium(this)) {

                menu.removeItem(R.id.remove_ads);
            }
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.list_item_menu, menu);
            menu.setHeaderTitle(getResources().getString(R.string.options));
            menu.setHeaderIcon(getResources().getDrawable(R.drawable.gearicon));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public void onDestroy() {

        // Undoes the list registration made in onCreate. The billing manager is disposed only if
        // it exists.
        unregisterForContextMenu(itemList);
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        super.onDestroy();
    }

    /**
     * i indexes the adapter's filtered list, so a tap opens that row's item in view mode.
     */
    public void onItemClick(AdapterView<?> a, View v, int i, long id) {

        ItemsAdapter adapter = (ItemsAdapter) itemList.getAdapter();
        final PasswordItem entry = adapter.getItemAt(i);
        openViewItem(entry.getId());
    }

    /**
     * Saves the scroll of the outgoing category under its old key before selectedCategory changes.
     * It then reloads, because the cached list holds only the old category.
     */
    public void onItemSelected(AdapterView<?> a, View v, int position, long id) {

        int firstvisible = itemList.getFirstVisiblePosition();
        scrollPositions.put(selectedCategory + "-" + sortMode, firstvisible);
        selectedCategory = position;
        refreshList(true);
    }

    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Premium state is checked on every resume. The upgrade button either gets a listener that
     * opens the premium items or is hidden, and once hidden nothing here shows it again. The list
     * is then reloaded from the database.
     */
    protected void onResume() {

        super.onResume();
        if (!AdManager.isSameDevice() && !RiddlerHelper.isPremium(this)) {

            upgradeButton.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        RiddlerHelper.openPremiumItems(ShowMainScreen.this);
                    }
                });
        } else {

            upgradeButton.setVisibility(View.GONE);
        }
        refreshList(true);
    }

    public void onStart() {

        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
        // ensureLogin runs on every start, right after analytics tracking begins.
        RiddlerHelper.ensureLogin(this);
    }

    public void onStop() {

        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    public void openChoosePassword() {

        Intent choose = new Intent(this, ShowChooseMasterPassword.class);
        choose.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(choose);
        // Finishing removes this screen, so it is not under the password chooser in the back
        // stack.
        finish();
    }

    /**
     * Reached from handleExit(true).
     */
    public void finishScreen() {

        finish();
    }

}
