package com.ralrodex.riddler;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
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
import com.ralrodex.admanager.AdHelper;
import com.ralrodex.admanager.BaseActivity;
import com.ralrodex.admanager.ShowAppWall;
import com.ralrodex.billing.BillingHelper;
import com.ralrodex.billing.BillingListener;
import com.ralrodex.billing.Product;
import com.ralrodex.billing.Purchase;
import com.ralrodex.billing.PurchaseResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

public class ShowMainScreen extends BaseActivity implements TextWatcher, OnClickListener, OnItemClickListener, OnItemSelectedListener, BillingListener {

    private static final Hashtable<String, Integer> scrollPositions = new Hashtable<String, Integer>();
    LinearLayout toolbar;
    ListView itemList = null;
    Spinner categorySpinner = null;
    int selectedCategory = 0;
    Button addButton = null;
    ImageButton menuButton;
    ItemAdapter itemAdapter;
    TextView searchBox = null;
    TextView headerText;
    TextView sortLabel;
    TextView exitButton = null;
    TextView sortButton = null;
    TextView upgradeButton = null;
    ImageView removeAdsImage = null;
    BillingHelper billingHelper = null;
    String searchText = "";
    int sortMode = 0;

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean results = false;
        /* open the menu when the menu key is pressed */
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            openContextMenu(sortButton);
            results = true;
        } else {
            results = super.onKeyDown(keyCode, event);
        }

        return results;
    }

    public void initialize() {

        setProductIds(getResources().getStringArray(R.array.order_codes));
        setProductDescriptions(getResources().getStringArray(R.array.order_descriptions));
        setClientId(getResources().getString(R.string.buy_client_id));
        setBuyPackageName(getResources().getString(R.string.buy_package_name));
        setAdLayout(R.id.adLayout);
        initAdManager();
        loadBanner();
    }

    @Override
    public void onItemsListRefreshed(int responseCode, ArrayList<Product> products) {

        AppHelper.log("ShowMainScreen::onItemsListRefreshed");
        if (products != null) {

            for (int i = 0; i < products.size(); i++) {

                Product p = (Product) products.get(i);
                // The ad-free flag is set only once and only for the purchased "remove_banners"
                // product, so repeated refreshes do not toggle ads again.
                if (p.getId().equals("remove_banners") && p.isPurchased()) {

                    AppHelper.log("Common.adFree BOUGHT");
                    if (!AdHelper.isAdFree()) {

                        AdHelper.setAdFree(true);
                        AdHelper.setAdsEnabled(false);
                    }
                }
            }
        }
    }

    public void populateCategorySpinner(Spinner categorySpinner) {

        ArrayList<CategoryIcon> list = new ArrayList<CategoryIcon>();
        String[] catList = getResources().getStringArray(R.array.categories);
        for (int i = 0; i < catList.length; i++) {

            // AppHelper.categoryIcons needs at least as many entries as the categories array, or
            // this throws ArrayIndexOutOfBoundsException. Icon i is paired with category i.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), AppHelper.categoryIcons[i]);
            CategoryIcon ci = new CategoryIcon(i, catList[i], bm);
            list.add(ci);
        }
        CategoryAdapter spinnerAdapter = new CategoryAdapter(this, R.layout.category_row, list);
        categorySpinner.setAdapter(spinnerAdapter);
    }

    @Override
    public void onPurchase(Purchase info, PurchaseResult result) {

        AppHelper.log("ShowMainScreen::onPurchase");
    }

    public void importFile(File importFile) {

        AppHelper.syncToFile(this, importFile);
    }

    public void refreshList(boolean forceReload) {

        refreshItems(forceReload, sortMode);
    }

    public void refreshItems(boolean forceReload, int sortMode) {

        String categoryIndex = "";

        // Spinner position 0 stands for all categories and passes an empty category index. Other
        // positions are shifted down by one, so position 3 loads category "2".
        if (categorySpinner.getSelectedItemPosition() > 0) {
            categoryIndex = (categorySpinner.getSelectedItemPosition() - 1) + "";
        }

        ArrayList<Item> items = new ArrayList<Item>();

        // The adapter starts with no items, so the first refresh always reads the database. Later
        // refreshes without forceReload reuse the list currently shown, which is already filtered
        // and sorted.
        if (itemAdapter.getItems() == null || forceReload == true) {

            DatabaseHelper dbh = new DatabaseHelper(this);
            SQLiteDatabase db = dbh.getWritableDatabase();
            // If loading fails, the trace is printed and the list stays empty, so the screen shows
            // no items and the add button. The database is always closed, even on failure.
            try {
                items = (ArrayList<Item>) ItemDao.loadItems(db, "", categoryIndex);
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
        // upper-cased, so the match ignores case and may hit the title, description or notes.
        if (searchText.length() < 3) {
            searchText = "";
        }
        searchText = searchText.toUpperCase();

        if (!searchText.equals("")) {

            Iterator<Item> i = items.iterator();
            while (i.hasNext()) {
                // Items are removed through the iterator, which is the only way to drop entries
                // from the list while walking it without a ConcurrentModificationException.
                Item s = i.next(); // must be called before you can call i.remove()
                if (s.getTitle().toUpperCase().indexOf(searchText) != -1 || s.getDescription().toUpperCase().indexOf(searchText) != -1 || s.getNotes().toUpperCase().indexOf(searchText) != -1) {
                	// keep matching items
                } else {
                	i.remove();
                }
            }
        }

        // Sort modes run from 0 to 4. Any other value leaves the list in load order and the label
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
            case 3:
                sortLabel.setText(getString(R.string.sort_by_price));
                Collections.sort(items, new PriceComparator(this));
                break;
            case 4:
                sortLabel.setText(getString(R.string.sort_by_rating));
                Collections.sort(items, new RatingComparator(this));
                break;
        }

        itemAdapter.setItems(items);
        itemAdapter.notifyDataSetChanged();

        // Scroll positions are keyed by category position and sort mode, for example "2-1" for
        // spinner position 2 sorted by edit date. The map is static, so positions outlive this
        // activity instance within the same process.
        if (scrollPositions.containsKey(selectedCategory + "-" + sortMode)) {
            itemList.setSelectionFromTop(scrollPositions.get(selectedCategory + "-" + sortMode), 0);
        }

        // The add button shows only when nothing is listed, whether because there are no items or
        // because the search matched none.
        if (itemList.getCount() == 0) {

            addButton.setVisibility(View.VISIBLE);
        } else {

            addButton.setVisibility(View.GONE);
        }

    }

    @Override
    public void onIabInitialized(boolean success, String message) {

        AppHelper.log("ShowMainScreen::onIabInitialized");
        // The item query is issued once billing setup reports back, since the listener's refresh
        // callback depends on it.
        billingHelper.queryItems();
    }

    public void afterTextChanged(Editable s) { 

        String search = searchBox.getText().toString();
        // Narrowing the search can filter the list already shown, but a shorter query must reload
        // from the database because filtered-out items are gone from the cached list. searchText
        // holds the query from the last refresh, cleared below 3 characters, so shortening "lamp"
        // to "lam" reloads and typing a first or second character never does.
        if (search.length() < searchText.length()) {
            refreshList(true);
        } else {
            refreshList(false);
        }
    }

    public void openChangePassword() {

        Intent login = new Intent(this, ShowChangeMasterPassword.class);
        login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
    }

    public void exportFile(File exportFile) {

        AppHelper.backupToFile(this, exportFile);
    }

    /**
     * Preferences, including the launch count, are saved on every exit path. A false argument
     * finishes directly; true goes through finishScreen().
     */
    public void handleExit(boolean adCompleted) {

        AppHelper.savePreferences(this);
        if (!adCompleted) {

            finish();
        } else {

            finishScreen();
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    public void showPromoDialog() {

        if (AppHelper.shouldShowPromo(this)) {

            Typeface tf = AppHelper.loadTypeface(this, "fonts/cd.ttf");

            final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);

            d.requestWindowFeature(Window.FEATURE_NO_TITLE);

            d.setContentView(R.layout.confirm_dialog);
            TextView confirmLabel = (TextView) d.findViewById(R.id.confirmLabel);
            TextView headerLabel = (TextView) d.findViewById(R.id.headerLabel);
            headerLabel.setTypeface(tf);
            confirmLabel.setText(getString(R.string.get_pro));
            ImageView btnYes = (ImageView) d.findViewById(R.id.btnYes);
            ImageView btnNo = (ImageView) d.findViewById(R.id.btnNo);
            Button btnExit = (Button) d.findViewById(R.id.btnExit);
            btnExit.setVisibility(View.GONE);
            btnExit.setTypeface(tf);
            confirmLabel.setTypeface(tf);
            btnYes.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        AppHelper.openStorePage(ShowMainScreen.this);
                    }
                });

            btnNo.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        // Closes the dialog
                        d.dismiss();
                    }
                });
            // Dialogs built this way are not cancelable, so the back key cannot dismiss them and
            // only the dialog's buttons close them.
            d.setCancelable(false);
            d.show();
        }
    }

    public void openAboutBox() {

        Intent about = new Intent(this, ShowAboutBox.class);
        about.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(about);
    }

    /**
     * An itemId of -1 is what the add button and the add menu entry pass.
     */
    public void openEditItem(int itemId) {

        Intent item = new Intent(this, ShowEditItem.class);
        item.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        item.putExtra("itemid", itemId);
		// The raw spinner position is passed, with 0 meaning all categories. This differs from
		// refreshItems, which subtracts one before querying.
		int categoryIndex = categorySpinner.getSelectedItemPosition();
        item.putExtra("categoryindex", categoryIndex);
        startActivity(item);
    }

    @Override
    public void onPurchaseStarted() {
    }

    public void openViewItem(int itemId) {

        Intent item = new Intent(this, ShowViewItem.class);
        item.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        item.putExtra("itemid", itemId);
        startActivity(item);
    }

    public void deleteItem(int itemId) {

        DatabaseHelper dbh = new DatabaseHelper(this);
        SQLiteDatabase db = dbh.getWritableDatabase();
        ItemDao.deleteItem(db, itemId);
        db.close();
        AppHelper.showToast(this, getString(R.string.item_deleted), Toast.LENGTH_SHORT);
        // The cached list still holds the deleted item, so the refresh must reload from the
        // database.
        refreshList(true);
    }

    public void openLoginScreen() {

        Intent login = new Intent(this, ShowLoginBox.class);
        login.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(login);
        // This screen finishes after opening the login screen, so back from there does not return
        // here.
        finish();
    }

    public void openImportDialog() {

        if (!Environment.getExternalStorageDirectory().canRead()) {
            AppHelper.showToast(this, getResources().getString(R.string.storage_not_available), Toast.LENGTH_SHORT);
        } else {

            // The backup folder is created when missing so the file dialog has a root to open in.
            File baseDir = new File(AppHelper.backupDir);
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
            Intent browse = new Intent(this, ShowFileDialog.class);
            browse.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Mode 0 with request code 0 asks ShowFileDialog to pick an existing file. The result
            // is handled in onActivityResult under request code 0.
            browse.putExtra("type", 0);
            browse.putExtra("mode", 0);
            browse.putExtra("file_icon", R.drawable.riddles_icon);
            browse.putExtra("requestcode", 0);
            browse.putExtra("extensions", AppHelper.backupExtension);
            browse.putExtra("title", getResources().getString(R.string.open_title));
            browse.putExtra("root", AppHelper.backupDir);
            startActivityForResult(browse, 0);
        }
    }

    public void openExportDialog() {

        if (!Environment.getExternalStorageDirectory().canRead()) {
            AppHelper.showToast(this, getResources().getString(R.string.storage_not_available), Toast.LENGTH_SHORT);
        } else {

            File baseDir = new File(AppHelper.backupDir);
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
            Intent save = new Intent(this, ShowFileDialog.class);
            save.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            save.putExtra("type", 0);
            // The suggested name is "RPS_" plus a timestamp plus the backup extension. Mode 1
            // marks a save dialog, and request code 1 routes the result to the export branch.
            save.putExtra("filename", "RPS_" + AppHelper.timestamp() + AppHelper.backupExtension);
            save.putExtra("mode", 1);
            save.putExtra("file_icon", R.drawable.riddles_icon);
            save.putExtra("requestcode", 1);
            save.putExtra("extensions", AppHelper.backupExtension);
            save.putExtra("title", getResources().getString(R.string.save_title));
            save.putExtra("root", AppHelper.backupDir);
            startActivityForResult(save, 1);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 comes from openImportDialog. An empty filename means the dialog returned
        // nothing to act on.
        if (requestCode == 0) {

            String filePath = data.getStringExtra("filename");
            if (!filePath.equals("")) {

                File file = new File(filePath);                
                if (!file.exists()) {

                    AppHelper.showToast(this, getResources().getString(R.string.no_file_selected), Toast.LENGTH_SHORT);
                }
                // Only a path that is not a directory is restored, and the success dialog appears
                // only after restoreFromFile returns.
                if (!file.isDirectory()) {

                    AppHelper.restoreFromFile(this, file);
                    Typeface tf = AppHelper.loadTypeface(this, "fonts/cd.ttf");

                    final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);

                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    d.setContentView(R.layout.confirm_dialog);
                    TextView confirmLabel = (TextView) d.findViewById(R.id.confirmLabel);
                    TextView headerLabel = (TextView) d.findViewById(R.id.headerLabel);
                    headerLabel.setTypeface(tf);
                    confirmLabel.setText(getString(R.string.import_success));
                    ImageView btnYes = (ImageView) d.findViewById(R.id.btnYes);
                    ImageView btnNo = (ImageView) d.findViewById(R.id.btnNo);
                    Button btnExit = (Button) d.findViewById(R.id.btnExit);
                    btnNo.setVisibility(View.GONE);
                    btnExit.setVisibility(View.GONE);
                    btnExit.setTypeface(tf);
                    confirmLabel.setTypeface(tf);
                    btnYes.setOnClickListener(new OnClickListener() {
                            public void onClick(View view) { d.dismiss(); }
                        });

                    d.setCancelable(false);
                    d.show();
                }

            }
        } else if (requestCode == 1) {

            String fileName = data.getStringExtra("filename");
            if (!fileName.equals("")) {

                // Request code 1 comes from openExportDialog. The backup extension is appended
                // when missing, so "notes" becomes "notes" plus that extension before the
                // existence check.
                if (!fileName.toLowerCase().endsWith(AppHelper.backupExtension)) {
                    fileName += AppHelper.backupExtension;
                }

                File selFile = new File(fileName);
                // An existing file is overwritten only after the user confirms. A new file is
                // written at once.
                if (selFile.exists()) {

                    Typeface tf = AppHelper.loadTypeface(this, "fonts/cd.ttf");

                    final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);

                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    d.setContentView(R.layout.confirm_dialog);
                    TextView confirmLabel = (TextView) d.findViewById(R.id.confirmLabel);
                    TextView headerLabel = (TextView) d.findViewById(R.id.headerLabel);
                    headerLabel.setTypeface(tf);
                    confirmLabel.setText(getString(R.string.overwrite_question));
                    ImageView btnYes = (ImageView) d.findViewById(R.id.btnYes);
                    ImageView btnNo = (ImageView) d.findViewById(R.id.btnNo);
                    Button btnExit = (Button) d.findViewById(R.id.btnExit);
                    btnExit.setVisibility(View.GONE);
                    btnExit.setTypeface(tf);
                    confirmLabel.setTypeface(tf);
                    final File fselFile = selFile;
                    btnYes.setOnClickListener(new OnClickListener() {
                            public void onClick(View view) { exportFile(fselFile); d.dismiss(); }
                        });

                    btnNo.setOnClickListener(new OnClickListener() {
                            public void onClick(View view) { d.dismiss(); }
                        });

                    d.setCancelable(false);
                    d.show();
                } else {
                    exportFile(selFile);
                }
            }
        } else if (requestCode == 2) {

            String fileName = data.getStringExtra("filename");
            if (!fileName.equals("")) {

                // Request code 2 comes from openSyncExportDialog and follows the same
                // append-extension and confirm-overwrite rules, using the sync extension.
                if (!fileName.toLowerCase().endsWith(AppHelper.syncExtension)) {
                    fileName += AppHelper.syncExtension;
                }
                File selFile = new File(fileName);
                if (selFile.exists()) {

                    Typeface tf = AppHelper.loadTypeface(this, "fonts/cd.ttf");
                    final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);
                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    d.setContentView(R.layout.confirm_dialog);
                    TextView confirmLabel = (TextView) d.findViewById(R.id.confirmLabel);
                    TextView headerLabel = (TextView) d.findViewById(R.id.headerLabel);
                    headerLabel.setTypeface(tf);
                    confirmLabel.setText(getString(R.string.overwrite_question));
                    ImageView btnYes = (ImageView) d.findViewById(R.id.btnYes);
                    ImageView btnNo = (ImageView) d.findViewById(R.id.btnNo);
                    Button btnExit = (Button) d.findViewById(R.id.btnExit);
                    btnExit.setVisibility(View.GONE);
                    btnExit.setTypeface(tf);
                    confirmLabel.setTypeface(tf);
                    final File fselFile = selFile;
                    btnYes.setOnClickListener(new OnClickListener() {
                            public void onClick(View view) { importFile(fselFile); d.dismiss(); }
                        });

                    btnNo.setOnClickListener(new OnClickListener() {
                            public void onClick(View view) { d.dismiss(); }
                        });

                    d.setCancelable(false);
                    d.show();
                } else {
                    importFile(selFile);
                }
            }
        }
    }

    /**
     * Back never leaves directly. It asks first, and confirming exits through handleExit(false) so
     * preferences are saved.
     */
    public void onBackPressed() {

        Typeface tf = AppHelper.loadTypeface(this, "fonts/cd.ttf");
        final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.confirm_dialog);
        TextView confirmLabel = (TextView) d.findViewById(R.id.confirmLabel);
        TextView headerLabel = (TextView) d.findViewById(R.id.headerLabel);
        headerLabel.setTypeface(tf);
        confirmLabel.setText(getString(R.string.exit_app));
        ImageView btnYes = (ImageView) d.findViewById(R.id.btnYes);
        ImageView btnNo = (ImageView) d.findViewById(R.id.btnNo);
        Button btnExit = (Button) d.findViewById(R.id.btnExit);
        btnExit.setVisibility(View.GONE);
        btnExit.setTypeface(tf);
        confirmLabel.setTypeface(tf);
        btnYes.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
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

    public void onClick(View view) {

        if (view == addButton) {
            openEditItem(-1);
        } else if (view == exitButton) {
            onBackPressed();
        } else if (view == sortButton) {
            openContextMenu(sortButton);
        } else if (view == menuButton) {
            openContextMenu(menuButton);
        } else if (view == removeAdsImage) {

            if (AdHelper.isAdFree()) {

                removeBanner();
            } else {
                AppHelper.openStorePage(this);
            }
        } else if (view == sortLabel) {
            openContextMenu(sortLabel);
        }
    }

    public boolean onContextItemSelected(final MenuItem item) {

        boolean result = true;
        try {
            // Each sort entry acts only when it differs from the current mode. Picking the mode
            // already in use falls to the final branch, which reads list-row menu info, and the
            // NullPointerException handler below then returns the default result.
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
            } else if (item.getItemId() == R.id.sort_price && sortMode != 3) {
                sortMode = 3;
                refreshList(false);
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.sort_rating && sortMode != 4) {
                sortMode = 4;
                refreshList(false);
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.remove_ads) {
                AppHelper.openStorePage(this);
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.add_item) {
                openEditItem(-1);
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.sync) {
                openExportDialog();
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.password) {
                openChangePassword();
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.about) {
                openAboutBox();
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.load) {
                openImportDialog();
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.save) {

                Typeface tf = AppHelper.loadTypeface(this, "fonts/cd.ttf");

                final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);

                d.requestWindowFeature(Window.FEATURE_NO_TITLE);

                d.setContentView(R.layout.confirm_dialog);
                TextView confirmLabel = (TextView) d.findViewById(R.id.confirmLabel);
                TextView headerLabel = (TextView) d.findViewById(R.id.headerLabel);
                headerLabel.setTypeface(tf);
                confirmLabel.setText(getString(R.string.export_warning));
                ImageView btnYes = (ImageView) d.findViewById(R.id.btnYes);
                ImageView btnNo = (ImageView) d.findViewById(R.id.btnNo);
                Button btnExit = (Button) d.findViewById(R.id.btnExit);
                btnExit.setVisibility(View.GONE);
                btnExit.setTypeface(tf);
                confirmLabel.setTypeface(tf);
                btnYes.setOnClickListener(new OnClickListener() {
                        public void onClick(View view) { 
                            openImportDialog();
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
                result = super.onContextItemSelected(item);
            } else if (item.getItemId() == R.id.restore) {

                Typeface tf = AppHelper.loadTypeface(this, "fonts/cd.ttf");

                final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);

                d.requestWindowFeature(Window.FEATURE_NO_TITLE);

                d.setContentView(R.layout.confirm_dialog);
                TextView confirmLabel = (TextView) d.findViewById(R.id.confirmLabel);
                confirmLabel.setText(getString(R.string.import_warning));
                ImageView btnYes = (ImageView) d.findViewById(R.id.btnYes);
                ImageView btnNo = (ImageView) d.findViewById(R.id.btnNo);
                Button btnExit = (Button) d.findViewById(R.id.btnExit);
                btnExit.setVisibility(View.GONE);
                confirmLabel.setTypeface(tf);
                btnYes.setOnClickListener(new OnClickListener() {
                        public void onClick(View view) { 
                            openExportDialog();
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
                result = super.onContextItemSelected(item);
            } else {
                //get the list item position
                AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

                // This branch serves the list-row menu, where the menu info holds the row position
                // within the adapter.
                ItemAdapter adapter = (ItemAdapter) itemList.getAdapter();
                final Item entry = adapter.getEntry(info.position);

                if (item.getItemId() == R.id.edit_item) {
                    openEditItem(entry.getId());
                } else if (item.getItemId() == R.id.view) {
                    openViewItem(entry.getId());
                } else if (item.getItemId() == R.id.delete) {

                    Typeface tf = AppHelper.loadTypeface(this, "fonts/cd.ttf");

                    final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);

                    d.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    d.setContentView(R.layout.confirm_dialog);
                    TextView confirmLabel = (TextView) d.findViewById(R.id.confirmLabel);
                    TextView headerLabel = (TextView) d.findViewById(R.id.headerLabel);
                    headerLabel.setTypeface(tf);
                    confirmLabel.setText(getString(R.string.delete_item_confirmation));
                    ImageView btnYes = (ImageView) d.findViewById(R.id.btnYes);
                    ImageView btnNo = (ImageView) d.findViewById(R.id.btnNo);
                    Button btnExit = (Button) d.findViewById(R.id.btnExit);
                    btnExit.setVisibility(View.GONE);
                    btnExit.setTypeface(tf);
                    confirmLabel.setTypeface(tf);
                    // The entry is captured as final so the dialog's listener deletes the row that
                    // was long-pressed, even if the list is refreshed while the dialog is open.
                    btnYes.setOnClickListener(new OnClickListener() {
                            public void onClick(View view) { 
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
                result = super.onContextItemSelected(item);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_screen); 
        // Preferences must be loaded before the launch count is incremented and saved, or the
        // increment would start from default settings. maybeShowAd reads this count.
        AppHelper.loadPreferences(this);
        AppHelper.settings.setLaunchCount(AppHelper.settings.getLaunchCount() + 1);
        AppHelper.savePreferences(this);
        billingHelper = new BillingHelper(this, "BASE64_PUBLIC_KEY_PLACEHOLDER", AppHelper.debug);
        billingHelper.setListener(this);
        billingHelper.startSetup();
        initialize();
		
        Typeface tf = AppHelper.loadTypeface(this, "fonts/cd.ttf");

        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        AppHelper.applyTypeface(this, toolbar, tf);

        addButton = (Button) findViewById(R.id.addButton);
        addButton.setOnClickListener(this);

        menuButton = (ImageButton) findViewById(R.id.menuButton);
        menuButton.setOnClickListener(this);
        registerForContextMenu(menuButton);

        exitButton = (TextView) findViewById(R.id.exitButton);
        exitButton.setOnClickListener(this);

        upgradeButton = (TextView) findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(this);

        sortButton = (TextView) findViewById(R.id.categoryTitle);
        sortButton.setOnClickListener(this);
        registerForContextMenu(sortButton);

        searchBox = (TextView) findViewById(R.id.searchBox);
        searchBox.addTextChangedListener(this);

        headerText = (TextView) findViewById(R.id.headerText);        

        sortLabel = (TextView) findViewById(R.id.sortLabel);
        sortLabel.setPaintFlags(sortLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sortLabel.setOnClickListener(this);
        registerForContextMenu(sortLabel);

        itemList = (ListView) findViewById(R.id.itemsList);
        registerForContextMenu(itemList);
        itemList.setOnItemClickListener(this);
        // The adapter is created with no items so that the first refreshList(true) loads from the
        // database.
        itemAdapter = new ItemAdapter(this, R.layout.item_row, null);
        itemList.setAdapter(itemAdapter);

        categorySpinner = (Spinner)findViewById(R.id.categorySpinner);

        // The spinner must be populated before refreshList runs, because refreshItems reads its
        // selected position.
        populateCategorySpinner(categorySpinner);
        categorySpinner.setOnItemSelectedListener(this);

        /* make the category spinner actually a bit transparent */
        categorySpinner.getBackground().setAlpha(160);
		
        // The adapter, spinner, search box and sort label must all exist before this call, since
        // refreshItems uses every one of them.
        refreshList(true);

        showPromoDialog();

    }

    /* create the context menu according to the view that calls it */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo){

        // The menu button and the sort label share the main menu. The view stored in sortButton
        // opens the sort menu, and any other registered view, such as the item list, gets the row
        // menu.
        if (v == menuButton || v == sortLabel) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu, menu);
            menu.setHeaderTitle(getResources().getString(R.string.menu));
            menu.setHeaderIcon(getResources().getDrawable(R.drawable.riddles_icon));
        } else if (v == sortButton) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.sort_menu, menu);
            menu.setHeaderTitle(getResources().getString(R.string.options));
            menu.setHeaderIcon(getResources().getDrawable(R.drawable.riddles_icon));
            // The remove-ads entry is hidden once ads are already removed or the app is pro.
            if (AdHelper.isAdFree() || AppHelper.isPro(this)) {

                menu.removeItem(R.id.remove_ads);
            }
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.list_item_menu, menu);
            menu.setHeaderTitle(getResources().getString(R.string.options));
            menu.setHeaderIcon(getResources().getDrawable(R.drawable.riddles_icon));
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    public void onDestroy() {

        // The billing helper is released before the activity is destroyed.
        unregisterForContextMenu(itemList);
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        super.onDestroy();
    }

    public void onItemClick(AdapterView<?> a, View v, int i, long id) {

        ItemAdapter adapter = (ItemAdapter) itemList.getAdapter();
        final Item entry = adapter.getEntry(i);
        openViewItem(entry.getId());
    }

    public void onItemSelected(AdapterView<?> a, View v, int position, long id) {

        // The old category's first visible row is stored before selectedCategory changes.
        // Reversing these steps would file the position under the new category.
        int firstvisible = itemList.getFirstVisiblePosition();
        scrollPositions.put(selectedCategory + "-" + sortMode, firstvisible);
        selectedCategory = position;
        refreshList(true);
    }

    public void onNothingSelected(AdapterView<?> parent) { }

    protected void onResume() {

        super.onResume();
        if (!AdHelper.isAdFree() && !AppHelper.isPro(this)) {

            upgradeButton.setOnClickListener(new UpgradeClickListener(this));
        } else {

            upgradeButton.setVisibility(View.GONE);
        }
        // The list is reloaded on every resume so that edits and deletions made in other screens
        // appear.
        refreshList(true);
    }

    public void onStart() {

        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    public void onStop() {

        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    public void openSyncExportDialog() {

        if (!Environment.getExternalStorageDirectory().canRead()) {
            AppHelper.showToast(this, getResources().getString(R.string.storage_not_available), Toast.LENGTH_SHORT);
        } else {

            File baseDir = new File(AppHelper.syncDir);
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }
            Intent save = new Intent(this, ShowFileDialog.class);
            save.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            save.putExtra("type", 0);
            // Request code 2 sends the chosen sync file to the sync branch of onActivityResult.
            save.putExtra("filename", "RPS_" + AppHelper.timestamp() + AppHelper.syncExtension);
            save.putExtra("mode", 1);
            save.putExtra("requestcode", 2);
            save.putExtra("extensions", AppHelper.syncExtension);
            save.putExtra("title", getResources().getString(R.string.sync_send));
            save.putExtra("root", AppHelper.syncDir);
            startActivityForResult(save, 2);
        }
    }

    public void openChoosePassword() {

        Intent choose = new Intent(this, ShowChooseMasterPassword.class);
        choose.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(choose);
        // This screen finishes after opening the password chooser, so back from there does not
        // return here.
        finish();
    }

    public void showFirstRunDialog() {

        AppHelper.markFirstRunDone(this);

        Typeface tf = AppHelper.loadTypeface(this, "fonts/cd.ttf");

        final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        d.setContentView(R.layout.confirm_dialog);
        TextView confirmLabel = (TextView) d.findViewById(R.id.confirmLabel);
        TextView headerLabel = (TextView) d.findViewById(R.id.headerLabel);
        headerLabel.setTypeface(tf);
        confirmLabel.setText(getString(R.string.riddler_info));
        ImageView btnYes = (ImageView) d.findViewById(R.id.btnYes);
        ImageView btnNo = (ImageView) d.findViewById(R.id.btnNo);
        Button btnExit = (Button) d.findViewById(R.id.btnExit);
        btnNo.setVisibility(View.GONE);
        btnExit.setVisibility(View.GONE);
        btnExit.setTypeface(tf);
        confirmLabel.setTypeface(tf);
        btnYes.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // Closes the dialog
                    d.dismiss();
                }
            });

        d.setCancelable(false);
        d.show();
    }

    public void finishScreen() {

        if (ShowAppWall.isAdNetworkSelected()) {

            finish();                        
        } else {

            finish();
        }					
    }

    public boolean isOnline() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network when getActiveNetworkInfo returns null, so this reports
        // offline rather than throwing.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public void maybeShowAd() {

        // A prompt appears only when online, with reminders enabled, and on launches that are a
        // multiple of the reminder interval. With an interval of 5, launches 5, 10 and 15 prompt.
        // An interval of 0 would throw ArithmeticException on the modulo.
        if (isOnline() && !AppHelper.settings.isReminderDisabled() && AppHelper.settings.getLaunchCount() % AppHelper.settings.getReminderInterval() == 0) {
            Typeface tf = AppHelper.loadTypeface(ShowMainScreen.this, "fonts/cd.ttf");
            final Dialog d = new Dialog(ShowMainScreen.this, android.R.style.Theme_Translucent_NoTitleBar);

            d.requestWindowFeature(Window.FEATURE_NO_TITLE);

            d.setContentView(R.layout.confirm_dialog);
            TextView confirmLabel = (TextView) d.findViewById(R.id.confirmLabel);
            TextView headerLabel = (TextView) d.findViewById(R.id.headerLabel);
            headerLabel.setTypeface(tf);
            confirmLabel.setText(getString(R.string.maybe_upgrade));
            ImageView btnYes = (ImageView) d.findViewById(R.id.btnYes);
            ImageView btnNo = (ImageView) d.findViewById(R.id.btnNo);
            Button btnExit = (Button) d.findViewById(R.id.btnExit);
            btnExit.setVisibility(View.GONE);
            btnExit.setTypeface(tf);
            confirmLabel.setTypeface(tf);
            btnYes.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        // Closes the dialog
                        AppHelper.openStorePage(ShowMainScreen.this);
                        d.dismiss();
                        // Going to the store exits through plain finish(); declining exits through
                        // finishScreen().
                        handleExit(false);
                    }
                });

            btnNo.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        // Closes the dialog
                        d.dismiss();
                        handleExit(true);
                    }
                });
            d.setCancelable(false);
            d.show();
        } else if (!AdHelper.isAdFree() && !AppHelper.isPro(this)) {

            handleExit(true);
        } else {
            handleExit(false);
        }
    }

}
