/*
 * Lists premium in-app items and handles buying them. onCreate builds a BillingManager, either for
 * one SKU passed in the "single_sku" extra or for the whole RiddlerHelper.premiumSkus list,
 * registers this activity as its listener and calls init. When setup succeeds, an inventory
 * refresh starts with the progress bar visible. onItemsListRefreshed then hides the bar and fills
 * the list through PremiumItemsAdapter, which also receives the BillingManager. Purchase flows
 * report back through onActivityResult and then onPurchaseFinished, where buying remove_banners
 * turns ads off.
 */
package com.ralrodex.riddler.pro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ralrodex.ads.AdManager;
import com.ralrodex.billing.BillingListener;
import com.ralrodex.billing.BillingManager;
import com.ralrodex.billing.BillingResult;
import com.ralrodex.billing.OwnedItem;
import com.ralrodex.billing.Purchase;

import java.util.ArrayList;

public class ShowPremiumItems extends Activity implements BillingListener {

	ProgressBar progressBar;
	ListView premiumItemsList;
	BillingManager billingHelper = null;
	
	String singleSku = "";
	
	public void refreshInventory3() {
		// If billing is not ready, this only logs a message and leaves the progress bar as it is.
		if (billingHelper.isReady()) {
			progressBar.setVisibility(View.VISIBLE);
			billingHelper.refreshInventory2();
		} else {
			RiddlerHelper.logMessage("refreshInventory() Iab not loaded");
		}
	}

	@Override
	public void onItemsListRefreshed(int status, ArrayList<OwnedItem> items) {
		RiddlerHelper.logMessage("DIALOG::onItemsListRefreshed");
		
		progressBar.setVisibility(View.GONE);
		
		RiddlerHelper.logMessage("Inventory received");
		// A null list means the refresh failed and is shown as an error toast. An empty list still
		// reaches populateList and gives an empty adapter.
		if (items==null) {
			RiddlerHelper.showToast(this, getString(R.string.error), Toast.LENGTH_SHORT);			
		} else {
			RiddlerHelper.logMessage("DIALOG::refreshList");
			populateList(items);    			
		}
	}

	@Override
	public void onPurchaseFinished(BillingResult result, Purchase purchase) {
		RiddlerHelper.logMessage("onPurchase");
		if (result.isSuccess()) {
			RiddlerHelper.logMessage("onPurchase::success()");
			String sku = purchase.getSku();
			
			// Only the remove_banners SKU changes anything here. Other SKUs and unsuccessful
			// results change nothing beyond the log line.
			if (sku.equals("remove_banners")) {
				RiddlerHelper.logMessage("Common.adFree BOUGHT");
				
				AdManager.setAdsDisabled(true);
				AdManager.resetIpCode(false);
			}
		}
	}

	public void populateList(ArrayList<OwnedItem> list) {
		
		PremiumItemsAdapter adapter = new PremiumItemsAdapter(this, R.layout.itempremiumlist, list, billingHelper);
        premiumItemsList.setAdapter(adapter);		
	}

	@Override
	public void onSetupFinished(boolean success, String errorMessage) {
		if (success) {
			refreshInventory3();
		} else {
			// On a failed setup the progress bar is hidden here, because no refresh will arrive to
			// hide it.
			progressBar.setVisibility(View.GONE);
			RiddlerHelper.showToast(this, getString(R.string.error), Toast.LENGTH_SHORT);
			RiddlerHelper.logMessage("onIabInitialized failed: "+errorMessage);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        // The billing helper handles the result first. Only results it does not claim go on to the
        // default handling.
        if (!billingHelper.helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
	
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showpremiumitems);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		Typeface cd = RiddlerHelper.loadTypeface(this, "fonts/cd.ttf");
		Typeface impact = RiddlerHelper.loadTypeface(this, "fonts/impact.ttf");					
		RiddlerHelper.applyTypeface(this, (LinearLayout)findViewById(R.id.ml), cd);

		singleSku = getIntent().getStringExtra("single_sku");		
		// A missing extra becomes "", so the equals check below needs no null test.
		if (singleSku==null) singleSku = "";		
		
		((TextView)findViewById(R.id.titlelabel)).setTypeface(impact);
		premiumItemsList = (ListView)findViewById(R.id.premiumitemslist);		
		progressBar = (ProgressBar)findViewById(R.id.loadingwheel);
		if (singleSku.equals("")==false) {
			//only one item
			String[] skuList = new String[1];
			skuList[0] = singleSku;
			billingHelper = new BillingManager(this, "YOUR_LICENSE_PUBLIC_KEY", skuList);
		} else {
			//all SKU's load
			billingHelper = new BillingManager(this, "YOUR_LICENSE_PUBLIC_KEY", RiddlerHelper.premiumSkus);
		}
		billingHelper.addListener(this);
		billingHelper.init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billingHelper!=null) {
			// Removing the listener stops billing callbacks from reaching this activity after it
			// is destroyed.
			billingHelper.removeListener(this);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		RiddlerHelper.ensureLogin(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
