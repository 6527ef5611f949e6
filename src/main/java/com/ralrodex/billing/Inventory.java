/*
 * Holds the outcome of an inventory query as two maps keyed by sku, one for listing details and
 * one for purchases. Package code fills them through addSkuDetails and addPurchase, and callers
 * such as the inventory callback read them by sku.
 */
package com.ralrodex.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    Map<String, OwnedItem> skuDetailsMap = new HashMap<String, OwnedItem>();
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    /**
     * Package-private, so only package code can create one.
     */
    Inventory() { }

    /** Returns the listing details for an in-app product. */
    public OwnedItem getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    /** Returns purchase information for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    /** Returns whether listing details exist for the given product. */
    public boolean hasSku(String sku) {
        // Checks details only; a sku with a purchase but no details reports false.
        return skuDetailsMap.containsKey(sku);
    }

    // Return the list of all owned sku for the given item type
    List<String> getSkusOfType(String itemType) {
        List<String> result = new ArrayList<String>();
        for (Purchase p : purchaseMap.values()) {
            // Returns an empty list when nothing matches; the order follows the HashMap and is
            // unspecified.
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    // Add purchase information
    void addPurchase(Purchase p) {
        // A second purchase for the same sku replaces the first.
        purchaseMap.put(p.getSku(), p);
    }

    // Add SKU details.
    void addSkuDetails(OwnedItem sd) {
        skuDetailsMap.put(sd.getProductId(), sd);
    }
}
