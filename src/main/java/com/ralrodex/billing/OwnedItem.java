/*
 * Holds one billing item built from a JSON string: the constructor parses it once into productId,
 * type, price, title and description, and purchased stays false until setPurchased is called.
 * Because optString is used, a missing key gives an empty string, while text that is not a JSON
 * object makes the constructor throw JSONException.
 */
package com.ralrodex.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnedItem {
    String itemType;
    String json;
    String productId,type,price,title,description;
    boolean purchased=false;
	public OwnedItem(String itemType, String json) throws JSONException {
		this.itemType=itemType;
		this.json=json;
		JSONObject o = new JSONObject(json);
		productId = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}
	public String getProductId() {
		return productId;
	}
	public void setPurchased(boolean purchased) {
		this.purchased = purchased;
	}
	public String getPrice() {
		return this.price;
	}
	public String getTitle() {
		return this.title;
	}
	public String getDescription() {
		return this.description;
	}
	public boolean isPurchased() {
		return this.purchased;
	}
	@Override
	public String toString() {
		return "SkuDetails:"+json+" Purchased"+purchased;
	}

}
