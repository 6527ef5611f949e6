/*
 * Holds one store purchase: the item type given by the caller, plus the product id and developer
 * payload read from the purchase JSON, each returned unchanged by its getter.
 */
package com.ralrodex.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    String itemType;
    String sku,developerPayload;
	/**
	 * Parses the store's purchase JSON, as OwnedItem does. A missing key gives an empty string.
	 * Malformed JSON throws JSONException.
	 */
	public Purchase(String itemType, String json) throws JSONException {
		this.itemType=itemType;
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
	}
	public String getItemType() {
		return itemType;
	}
	public String getSku() {
		return sku;
	}
	public String getDeveloperPayload() {
		return developerPayload;
	}
}
