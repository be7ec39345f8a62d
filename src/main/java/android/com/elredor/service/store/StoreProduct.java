/*
 * Converts store products between JSON arrays and objects with public fields, one object per
 * element. fromJSONArray requires a productId in each element and fills the other fields with
 * defaults when they are absent; toJSONArray writes each field back under its own name.
 */
package android.com.elredor.service.store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product of the store, as the engine gets it. In JSON each field keeps its name, the type as
 * its enum name.
 */
public class StoreProduct {

	public enum ProductType {
		CONSUMABLE, NON_CONSUMABLE, AUTO_RENEWABLE_SUBSCRIPTION, NON_RENEWABLE_SUBSCRIPTION, FREE_SUBSCRIPTION
	}

	public String productId;
	public String productAlias;
	public double price;
	public String localizedPrice;
	public String title;
	public String description;
	public ProductType productType;

	/**
	 * Each element must be a JSON object with a productId. Otherwise getJSONObject or getString
	 * throws JSONException, and no list is returned.
	 */
	public static ArrayList<StoreProduct> fromJSONArray(JSONArray array) throws JSONException {
		ArrayList<StoreProduct> products = new ArrayList<StoreProduct>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			StoreProduct product = new StoreProduct();
			product.productId = json.getString("productId");
			// A missing alias falls back to the id, so {"productId":"gold"} gives the alias
			// "gold".
			product.productAlias = json.optString("productAlias", product.productId);
			// A missing or non-numeric price reads as 0.0.
			product.price = json.optDouble("price", 0.0);
			product.localizedPrice = json.optString("localizedPrice", null);
			product.title = json.optString("title", null);
			product.description = json.optString("description", null);
			String type = json.optString("productType", null);
			// valueOf throws IllegalArgumentException for any name outside ProductType, for
			// example "consumable" in lower case. An absent type stays null.
			product.productType = type == null ? null : ProductType.valueOf(type);
			products.add(product);
		}
		return products;
	}

	public static JSONArray toJSONArray(ArrayList<StoreProduct> products) throws JSONException {
		JSONArray array = new JSONArray();
		for (StoreProduct product : products) {
			// JSONObject.put with a null value removes the key, so null fields are left out of the
			// written object.
			array.put(new JSONObject().put("productId", product.productId)
					.put("productAlias", product.productAlias).put("price", product.price)
					.put("localizedPrice", product.localizedPrice).put("title", product.title)
					.put("description", product.description)
					.put("productType", product.productType == null ? null : product.productType.name()));
		}
		return array;
	}
}
