package com.ralrodex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the helper that talks to the store's billing service, which is not here. It answers
 * unpaid: setup succeeds, an inventory query lists every SKU asked for with nothing bought, and a
 * purchase flow ends in a failure with no purchase. Listeners are called at once, on the caller's
 * thread.
 */
public class BillingHelper {

	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface QueryInventoryListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;

	private static final ArrayList<String> recordedPurchases = new ArrayList<String>();

	public BillingHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: makes later inventory queries hold a purchase of the given SKU, for the rest
	 * of the process. A null SKU forgets the purchases recorded so far. The app never calls this.
	 */
	public static void recordPurchase(String sku) {
		if (sku == null)
			recordedPurchases.clear();
		else
			recordedPurchases.add(sku);
	}

	public static String getResponseDesc(int response) {
		if (response == RESULT_OK)
			return "OK";
		if (response == RESULT_BILLING_UNAVAILABLE)
			return "Billing Unavailable";
		return "Unknown response " + response;
	}

	public void startSetup(SetupFinishedListener listener) {
		listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryListener listener) {
		Inventory inventory = new Inventory();
		try {
			for (String sku : skus) {
				JSONObject details = new JSONObject();
				details.put("productId", sku);
				details.put("type", "inapp");
				details.put("title", sku);
				inventory.addSkuDetails(new OwnedItem("inapp", details.toString()));
				if (recordedPurchases.contains(sku))
					inventory.addPurchase(new Purchase("inapp", new JSONObject().put("productId", sku).toString()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		listener.onQueryInventoryFinished(new BillingResult(RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseFinishedListener listener, String developerPayload) {
		listener.onPurchaseFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "No store here to buy " + sku), null);
	}

	/** No purchase flow ever waits for an activity result here, so none is handled. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void flush() {
	}

	public void dispose() {
	}
}
