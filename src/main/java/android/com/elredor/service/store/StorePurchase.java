/*
 * Converts purchases between JSON arrays and objects with public fields, one object per array
 * element, with each field's name as its key.
 */
package android.com.elredor.service.store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A verified purchase, as the store server's orders carry it. transactionId is the token that
 * consumePurchase takes; purchaseDate is in milliseconds since the epoch.
 */
public class StorePurchase {

	public String transactionId;
	public String productId;
	public long purchaseDate;

	public static ArrayList<StorePurchase> fromJSONArray(JSONArray array) throws JSONException {
		ArrayList<StorePurchase> purchases = new ArrayList<StorePurchase>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			StorePurchase purchase = new StorePurchase();
			// transactionId and productId are both required. A missing one throws JSONException,
			// and the whole conversion fails.
			purchase.transactionId = json.getString("transactionId");
			purchase.productId = json.getString("productId");
			// A missing or non-numeric date reads as 0.
			purchase.purchaseDate = json.optLong("purchaseDate");
			purchases.add(purchase);
		}
		return purchases;
	}

	public static JSONArray toJSONArray(ArrayList<StorePurchase> purchases) throws JSONException {
		JSONArray array = new JSONArray();
		for (StorePurchase purchase : purchases) {
			// purchaseDate is written as a long, so it reads back unchanged through optLong.
			array.put(new JSONObject().put("transactionId", purchase.transactionId)
					.put("productId", purchase.productId).put("purchaseDate", purchase.purchaseDate));
		}
		return array;
	}
}
