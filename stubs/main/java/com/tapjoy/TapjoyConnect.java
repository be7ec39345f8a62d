package com.tapjoy;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Plain stand-in for the Tapjoy SDK, written from the project's calls: connecting succeeds with a
 * non-empty app id and secret; points are kept per user in memory and can't be spent below zero;
 * offers show as a plain dialog, and the view notifier hears view type 0 open and close.
 */
public class TapjoyConnect {

	public static final String CURRENCY_NAME = "Tap Points";
	private static final String NOT_CONNECTED = "Not connected";
	private static TapjoyConnect instance;

	private final Context context;
	private final boolean connected;
	/**
	 * Points stay in this map, in memory and per user id, and a new requestTapjoyConnect drops
	 * them with the old instance; the real SDK keeps them on Tapjoy's servers.
	 */
	private final Map<String, Integer> points = new HashMap<String, Integer>();
	private String userID = "";
	private TapjoyViewNotifier viewNotifier;

	private TapjoyConnect(Context context, boolean connected) {
		this.context = context;
		this.connected = connected;
	}

	public static void requestTapjoyConnect(Context context, String appID, String secret,
			Hashtable<String, String> flags, TapjoyConnectNotifier notifier) {
		// The flags are ignored and nothing is checked remotely: any non-empty app id and secret
		// connect.
		instance = new TapjoyConnect(context, appID != null && !appID.isEmpty()
				&& secret != null && !secret.isEmpty());
		if (instance.connected) {
			notifier.connectSuccess();
		} else {
			notifier.connectFail();
		}
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
		viewNotifier = notifier;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void showOffers() {
		showOffersWithCurrencyID(CURRENCY_NAME, false);
	}

	public void showOffersWithCurrencyID(String currencyID, boolean enableCurrencySelector) {
		Dialog dialog = new Dialog(context);
		TextView text = new TextView(context);
		text.setText("Offers for " + currencyID);
		dialog.setContentView(text);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface closed) {
				viewNotifier.viewWillClose(0);
				viewNotifier.viewDidClose(0);
			}
		});
		viewNotifier.viewWillOpen(0);
		dialog.show();
		viewNotifier.viewDidOpen(0);
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		if (connected) {
			notifier.getUpdatePoints(CURRENCY_NAME, balance());
		} else {
			notifier.getUpdatePointsFailed(NOT_CONNECTED);
		}
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		if (!connected) {
			notifier.getSpendPointsResponseFailed(NOT_CONNECTED);
		} else if (amount > balance()) {
			notifier.getSpendPointsResponseFailed("Balance too low: " + balance());
		} else {
			points.put(userID, balance() - amount);
			notifier.getSpendPointsResponse(CURRENCY_NAME, balance());
		}
	}

	public void awardTapPoints(int amount, TapjoyAwardPointsNotifier notifier) {
		if (connected) {
			points.put(userID, balance() + amount);
			notifier.getAwardPointsResponse(CURRENCY_NAME, balance());
		} else {
			notifier.getAwardPointsResponseFailed(NOT_CONNECTED);
		}
	}

	private int balance() {
		return points.getOrDefault(userID, 0);
	}
}
