package com.elredor.engine;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.BillingStandIn;
import com.elredor.core.framework.SystemInfo;
import com.elredor.core.util.CipherUtils;
import com.elredor.core.util.Service;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the store: installs the Play Store billing stand-in where the store service
 * binds, and completes a buy flow as the engine's Activity does, forwarding its result to
 * handleContent; writes the enciphered config that the store's RemoteServerHelper reads.
 */
public class PlayStoreHost {

	public static BillingStandIn install(Activity activity) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = BillingStandIn.class.getName();
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(bind, info);
		BillingStandIn billing = Robolectric.setupService(BillingStandIn.class);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), billing.onBind(bind));
		return billing;
	}

	/** Writes the store's enciphered config the way InternalConfigHelper reads it. */
	public static void writeConfig(Context context, String url, boolean remote, boolean debug)
			throws Exception {
		String config = new JSONObject().put("url", url).put("remote", remote).put("debug", debug).toString();
		try (FileOutputStream out = new FileOutputStream(
				new File(context.getFilesDir(), "com.elredor.service.store.config"))) {
			out.write(CipherUtils.cipher(SystemInfo.getDeviceId(context) + SystemInfo.getBundleId(context),
					config.getBytes(StandardCharsets.UTF_8)));
		}
	}

	private static ShadowActivity.IntentSenderRequest completed;

	/** Waits for the next buy screen, runs it and hands its result to the service. */
	public static boolean completeBuy(Activity activity, Service service) {
		Engine.waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null
				&& shadowOf(activity).getLastIntentSenderRequest() != completed);
		ShadowActivity.IntentSenderRequest request = completed = shadowOf(activity).getLastIntentSenderRequest();
		request.send();
		Intent buy = shadowOf(activity.getApplication()).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(BillingStandIn.BuyActivity.class, buy).setup().get();
		return service.handleContent(request.requestCode, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}
}
