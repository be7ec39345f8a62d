package android.com.elredor.service.store.consts;

import android.content.Intent;
import android.os.Bundle;

/**
 * The billing API's response codes (0 is OK) and their descriptions. A missing RESPONSE_CODE
 * counts as OK; the code may come as an Integer or a Long.
 */
public class ResponseCode {

	private static final String[] DESCRIPTIONS = { "OK", "User Canceled", "Service Unavailable",
			"Billing Unavailable", "Item Unavailable", "Developer Error", "Error",
			"Item Already Owned", "Item Not Owned" };

	public static String getResponseDesc(int code) {
		return code >= 0 && code < DESCRIPTIONS.length ? DESCRIPTIONS[code]
				: "Unknown response code " + code;
	}

	public static int getResponseCodeFromBundle(Bundle bundle) {
		Object code = bundle.get("RESPONSE_CODE");
		return code == null ? 0 : ((Number) code).intValue();
	}

	public static int getResponseCodeFromIntent(Intent intent) {
		return intent.getExtras() == null ? 0 : getResponseCodeFromBundle(intent.getExtras());
	}
}
