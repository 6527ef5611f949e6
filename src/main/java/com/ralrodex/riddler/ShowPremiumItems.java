/*
 * Lists in-app products and sends purchases through BillingHelper, with this activity as its
 * listener. onCreate picks the SKUs, which are the "single_sku" extra alone if given or else
 * AppHelper.itemSkus, and starts setup. onIabSetupFinished then calls refreshInventory2, whose
 * query result arrives in onInventoryLoaded and fills the list through PremiumItemAdapter.
 * Purchase results go through onActivityResult to the IAB helper and then onPurchaseFinished,
 * which switches ads off for "remove_banners".
 */
package com.ralrodex.riddler;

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
import com.ralrodex.billing.BillingHelper;
import com.ralrodex.billing.BillingListener;
import com.ralrodex.billing.Product;
import com.ralrodex.billing.Purchase;
import com.ralrodex.billing.PurchaseResult;
import com.ralrodex.admanager.AdHelper;

import java.util.ArrayList;

public class ShowPremiumItems extends Activity implements BillingListener {

	ProgressBar progressBar;
	ListView itemList;
	BillingHelper billingHelper = null;
	String singleSku = "";
	
	/**
	 * Queries only after setup has finished; the progress bar stays visible until
	 * onInventoryLoaded or a failed setup hides it.
	 */
	public void refreshInventory2(){
		if(billingHelper.isSetupDone()){
			progressBar.setVisibility(View.VISIBLE);
			billingHelper.queryInventory();
		}
		else{
			AppHelper.log("refreshInventory() Iab not loaded");
		}
	}

	@Override
	public void onInventoryLoaded(int result, ArrayList<Product> items){
		AppHelper.log("DIALOG::onItemsListRefreshed");
		
		progressBar.setVisibility(View.GONE);
		
		AppHelper.log("Inventory received");
		
		// A null list means the query failed; the toast is shown and the list is left unchanged.
		if(items==null){
			AppHelper.showToast(this, getString(R.string.unexpected_error), Toast.LENGTH_SHORT);			
		}
		else{
			AppHelper.log("DIALOG::refreshList");
			showItems(items);
		}
		
	}

	@Override
	public void onPurchaseFinished(Purchase purchase, PurchaseResult result){
		AppHelper.log("onPurchase");
		
		// Only a successful purchase of "remove_banners" changes state here; any other successful
		// SKU only gets logged.
		if(purchase.isSuccess()){
			AppHelper.log("onPurchase::success()");
			// update ad status
			if(result.getSku().equals("remove_banners")){
				AppHelper.log("Common.adFree BOUGHT");
				AdHelper.setAdFree(true);
				AdHelper.setShowAds(false);
			}
		}
	}
	
	public void showItems(ArrayList<Product> items){
		PremiumItemAdapter adapter = new PremiumItemAdapter(this, R.layout.premium_list_item, items, this.billingHelper);
		itemList.setAdapter(adapter);
	}

	@Override
	public void onIabSetupFinished(boolean success, String error){
		if(success){
			refreshInventory2();
		}
		else{
			progressBar.setVisibility(View.GONE);
			AppHelper.showToast(this, getString(R.string.unexpected_error), Toast.LENGTH_SHORT);
			AppHelper.log("onIabInitialized failed: " + error);
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppHelper.log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The IAB helper sees the result first, and only results it does not handle go to the
		// default handling.
		if(!billingHelper.iabHelper.handleActivityResult(requestCode, resultCode, data)){
			super.onActivityResult(requestCode,resultCode,data) ;			
		}
		else{
			AppHelper.log("onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_premiumitems);
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		
		 final Typeface cd = AppHelper.getFont(this, "fonts/cd.ttf");
		 Typeface impact = AppHelper.getFont(this, "fonts/impact.ttf");
		
		LinearLayout layout = (LinearLayout)findViewById(R.id.premium_items_container); 
		
		AppHelper.applyTypeface(this, layout, cd);
		
		this.singleSku = this.getIntent().getStringExtra("single_sku");
		// A missing extra counts as empty, which selects the full AppHelper.itemSkus list.
		if(this.singleSku==null)
			this.singleSku = "";
			
		TextView title = (TextView)findViewById(R.id.app_title);
		title.setTypeface(impact);
		
		itemList = (ListView)findViewById(R.id.premium_listview);
		progressBar = (ProgressBar)findViewById(R.id.progress);
		
		if(!singleSku.equals("")){
			String[] singleSkus = {singleSku};
			this.billingHelper = new BillingHelper(this , "YOUR_BASE64_PUBLIC_KEY", singleSkus);
		}
		else{
			this.billingHelper = new BillingHelper(this , "YOUR_BASE64_PUBLIC_KEY", AppHelper.itemSkus);
		}
		this.billingHelper.setListener(this);
		this.billingHelper.startSetup();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Removes this activity as the helper's listener when it is destroyed.
		if(this.billingHelper!=null){
			billingHelper.removeListener(this);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	
}
