/*
 * Callback contract through which billing code reports setup, inventory refresh and purchase
 * outcomes to the app.
 */
package com.ralrodex.billing;

import java.util.ArrayList;

public interface BillingListener {

	/**
	 * 
	 * @param setupSuccess - whether iab setup was successful. 
	 * @param resultString - the result of the setup operation.
	 */
	public void onSetupFinished  (boolean setupSuccess, String resultString);
	
	/**
	 * The list can be null when the inventory query could not run.
	 */
	public void onItemsListRefreshed(int skuItems,ArrayList<OwnedItem> itemList);
	
	public void onPurchaseFinished(BillingResult result, Purchase purchase);
	
	
}
