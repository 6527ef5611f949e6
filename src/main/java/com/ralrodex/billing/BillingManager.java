/*
 * Wraps a BillingHelper so the app can set up billing, buy items and refresh the list of offered
 * items. Registered listeners hear about each stage. init starts setup and marks the manager ready
 * on success. buyItem starts a purchase whose callback notifies listeners and, on success, calls
 * refreshInventory2. The inventory callback then rebuilds the static skuDetailsList from the
 * configured skus and hands it to every listener. The expected order is: construct, add listeners,
 * init, then buy or refresh. dispose drops the helper, after which refreshes stop.
 */
package com.ralrodex.billing;

import android.app.Activity;

import com.ralrodex.ads.AdManager;
import com.ralrodex.riddler.pro.RiddlerHelper;

import java.util.ArrayList;

public class BillingManager {

    /**
     * Static, so the latest list is shared by every instance; each inventory callback replaces it
     * or sets it to null rather than editing it in place.
     */
    static ArrayList<OwnedItem> skuDetailsList = new ArrayList<OwnedItem>();
    private ArrayList<BillingListener> listeners = new ArrayList<BillingListener>();
    Activity activity;

    public BillingHelper helper;
    private String[] skus = null;
    private String base64Key = "";


    /**
     * Set true only after successful setup; nothing resets it, not even dispose.
     */
    private boolean setupDone = false;

    public BillingManager(Activity a, String base64Key, String[] skus) {
        activity = a;
        this.skus = skus;
        this.base64Key = base64Key;
        helper = new BillingHelper(activity, base64Key);
    }


    public void init() {

        helper.startSetup(new BillingHelper.SetupFinishedListener() {
            public void onSetupFinished(BillingResult result) {
                // On failure no listener is told and setupDone stays false, so isReady keeps
                // returning false.
                if (!result.isSuccess()) {
                    // Setup failed: billing is not available
                    return;
                }

                setupDone = true;


                // Each call is wrapped so one throwing listener does not stop the rest; only
                // listeners added before setup finishes are reached.
                for (BillingListener serviceCallback : listeners) {
                    try {
                        serviceCallback.onSetupFinished(result.isSuccess(), "" + result);
                    } catch (Exception e) {
                        RiddlerHelper.logMessage("Iab::OnIabSetupFinishedListener() Callback serviceCallback.onIabInitialized Exception ");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public void removeListener(BillingListener listener) {
        listeners.remove(listener);
    }


    public void buyItem(String itemName, int requestCode) {
        if (helper != null)
            helper.flush();
        // The outcome arrives later through purchaseListener, not as a return value.
        helper.launchPurchaseFlow(activity, itemName, 1, purchaseListener, "1");
        RiddlerHelper.logMessage("Iab::buyItem");
    }

    /**
     * Returns true for every purchase, so every owned sku in the inventory is marked purchased;
     * the payload comparison only decides whether a log line is written.
     */
    boolean verifyPurchase(Purchase purchase) {
        if (purchase.getDeveloperPayload() == AdManager.loadPCode()) {
            RiddlerHelper.logMessage("DEVICE GRANTED");
        }
        return true;
    }


    /**
     * Does nothing after dispose; otherwise asks for details of every configured sku, and the
     * answer arrives later in inventoryListener.
     */
    public void refreshInventory2() {

        if (helper == null) {
            RiddlerHelper.logMessage("Helper null, iab not available.");
            return;
        }

        RiddlerHelper.logMessage("IAb::refreshInventory()");
        ArrayList<String> moreSkus = new ArrayList<String>();
        // The array is copied into a list for the query; an empty skus array yields an empty
        // query.
        for (int i = 0; i < skus.length; i++)
            moreSkus.add(skus[i]);

        helper.queryInventoryAsync(true, moreSkus, inventoryListener);


    }
    public void addListener(BillingListener serviceCallback) {
        listeners.add(serviceCallback);
    }

    /**
     * After this, refreshInventory2 returns early, and a pending inventory callback hands
     * listeners a null list.
     */
    public void dispose() {
        if (helper != null)
            helper.dispose();
        helper = null;
    }

    // Callback for when an inventory query is finished
    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {

            RiddlerHelper.logMessage("Iab::QueryInventoryFinishedListener()");

            // Disposed while the query ran: listeners are still notified below, but with a null
            // list.
            if (helper == null) {
                skuDetailsList = null;
                RiddlerHelper.logMessage("Iab::QueryInventoryFinishedListener() Iab not initialized");
            } else {

                // A failed query clears the list and returns before notifying, so listeners hear
                // nothing and any earlier list is gone.
                if (result.isFailure()) {
                    skuDetailsList = null;
                    RiddlerHelper.logMessage("Iab::QueryInventoryFinishedListener() Failed to query inventory: " + result);
                    return;
                }

                RiddlerHelper.logMessage("Iab::QueryInventoryFinishedListener() Query inventory was successful.");

                skuDetailsList = new ArrayList<OwnedItem>();
                int i = 0;
                // Walks the configured skus, not the inventory, so store items missing from skus
                // are ignored and the list keeps the skus order. With skus {a, b}, where only b
                // has details and a purchase, the list holds just b, marked purchased.
                for (i = 0; i < skus.length; i++) {
                    RiddlerHelper.logMessage(skus[i] + " ::: ");
                    if (inventory.hasSku(skus[i])) {
                        OwnedItem od = inventory.getSkuDetails(skus[i]);
                        if (od != null) {

                            Purchase purchase = inventory.getPurchase(skus[i]);


                            if (purchase != null) {
                                if (verifyPurchase(purchase))
                                    od.setPurchased(true);
                            }

                            skuDetailsList.add(od);
                        } else
                            RiddlerHelper.logMessage("Iab::QueryInventoryFinishedListener() NULL");
                    } else
                        RiddlerHelper.logMessage("Iab::QueryInventoryFinishedListener() EMPTY DETAILS FOR " + skus[i]);
                }
            }

            // The count argument is always 0; the list itself carries the items.
            for (BillingListener serviceCallback : listeners) {

                try {
                    serviceCallback.onItemsListRefreshed(0, skuDetailsList);
                } catch (Exception e) {
                    RiddlerHelper.logMessage("Iab::QueryInventoryFinishedListener() Callback serviceCallback.onItemsListRefreshed Exception ");
                    e.printStackTrace();
                }
            }


        }
    };


    // Callback for when a purchase is finished
    private BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            RiddlerHelper.logMessage("Iab::onIabPurchaseFinished");

            // Listeners hear about failures too, and before any refresh starts.
            for (BillingListener serviceCallback : listeners) {
                try {
                    serviceCallback.onPurchaseFinished(result, purchase);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            if (result.isFailure()) {
                RiddlerHelper.logMessage("Iab::onIabPurchaseFinished() failure");
                return;
            }
            RiddlerHelper.logMessage("Iab::onIabPurchaseFinished() success");

            // A successful purchase triggers a fresh inventory query, so listeners later get an
            // updated list through onItemsListRefreshed.
            refreshInventory2();
        }
    };


    /**
     * True once setup has succeeded; it does not reflect dispose.
     */
    public boolean isReady() {

        return setupDone;
    }


}
