package com.android.vending;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service: serves IInAppBillingService from its own
 * catalogue. It answers unpaid: a buy flow ends RESULT_CANCELED (User Canceled) unless a test's
 * own markPaid call marks that product paid; then the buy flow ends RESULT_OK with the purchase
 * data signed (SHA256withRSA, Base64) by this stand-in's key pair, and the item is owned until
 * consumed. The buy intent starts BuyActivity, which finishes at once with the outcome decided
 * here. getPurchases answers PAGE_SIZE items a page.
 */
public class BillingStandIn extends Service {

	public static final int PAGE_SIZE = 2;
	/**
	 * The key pair is made anew in each process, unlike Play, where an app's purchase data is
	 * signed with that app's one fixed key.
	 */
	private static final KeyPair KEYS = newKeys();
	public static final PublicKey PUBLIC_KEY = KEYS.getPublic();

	/** id, type, price, title, description */
	private static final String[][] CATALOGUE = {
			{ "coins_100", "inapp", "$0.99", "100 Coins", "A bag of 100 coins" },
			{ "coins_500", "inapp", "$3.99", "500 Coins", "A chest of 500 coins" },
			{ "no_ads", "inapp", "$1.99", "No Ads", "Removes the ads" },
			{ "vip_month", "subs", "$4.99", "VIP", "A month of VIP" } };

	/** sku, type, purchase data, signature, purchase token */
	private final List<String[]> owned = new ArrayList<String[]>();
	private final Set<String> paid = new HashSet<String>();
	private int orders = 0;

	/** The user pays for the next buy flow of this product. Only a test calls it. */
	public synchronized void markPaid(String sku) {
		paid.add(sku);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private static String[] find(String sku, String type) {
		for (String[] item : CATALOGUE) {
			if (item[0].equals(sku) && item[1].equals(type)) {
				return item;
			}
		}
		return null;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private static KeyPair newKeys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
				String[] item = find(sku, type);
				if (item != null) {
					// Each entry holds only these five fields; Play's details also give fields
					// such as price_amount_micros and price_currency_code.
					details.add("{\"productId\":\"" + item[0] + "\",\"type\":\"" + item[1] + "\",\"price\":\""
							+ item[2] + "\",\"title\":\"" + item[3] + "\",\"description\":\"" + item[4] + "\"}");
				}
			}
			Bundle bundle = response(0);
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String payload) {
			synchronized (BillingStandIn.this) {
				if (find(sku, type) == null) {
					return response(4);
				}
				for (String[] item : owned) {
					if (item[0].equals(sku)) {
						return response(7);
					}
				}
				Intent result = new Intent();
				int resultCode = Activity.RESULT_CANCELED;
				if (paid.remove(sku)) {
					try {
						String token = UUID.randomUUID().toString();
						String data = new JSONObject().put("orderId", "GPA.STANDIN-" + ++orders)
								.put("packageName", packageName).put("productId", sku)
								.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
								.put("developerPayload", payload)
								.put("purchaseToken", token).toString();
						Signature signer = Signature.getInstance("SHA256withRSA");
						signer.initSign(KEYS.getPrivate());
						signer.update(data.getBytes(StandardCharsets.UTF_8));
						String signature = Base64.getEncoder().encodeToString(signer.sign());
						owned.add(new String[] { sku, type, data, signature, token });
						result.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
						resultCode = Activity.RESULT_OK;
					} catch (JSONException | GeneralSecurityException e) {
						throw new IllegalStateException(e);
					}
				}
				result.putExtra("RESPONSE_CODE", resultCode == Activity.RESULT_OK ? 0 : 1);
				Intent buy = new Intent(BillingStandIn.this, BuyActivity.class)
						.putExtra(BuyActivity.RESULT_CODE, resultCode).putExtra(BuyActivity.RESULT, result);
				Bundle bundle = response(0);
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingStandIn.this, 0, buy,
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
				return bundle;
			}
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			ArrayList<String> skus = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			int start = token == null ? 0 : Integer.parseInt(token);
			int index = 0;
			Bundle bundle = response(0);
			synchronized (BillingStandIn.this) {
				for (String[] item : owned) {
					if (item[1].equals(type) && index++ >= start) {
						if (skus.size() == PAGE_SIZE) {
							// The continuation token here is the decimal offset of the next owned
							// item of the type; Play's token is an opaque string.
							bundle.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(start + PAGE_SIZE));
							break;
						}
						skus.add(item[0]);
						data.add(item[2]);
						signatures.add(item[3]);
					}
				}
			}
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (BillingStandIn.this) {
				for (String[] item : owned) {
					if (item[4].equals(purchaseToken)) {
						owned.remove(item);
						return 0;
					}
				}
				return 8;
			}
		}
	};

	/** The buy screen's stand-in: finishes at once with the outcome the service decided. */
	public static class BuyActivity extends Activity {
		static final String RESULT_CODE = "RESULT_CODE";
		static final String RESULT = "RESULT";

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(getIntent().getIntExtra(RESULT_CODE, RESULT_CANCELED),
					(Intent) getIntent().getParcelableExtra(RESULT));
			finish();
		}
	}
}
