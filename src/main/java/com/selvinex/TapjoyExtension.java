/*
 * Exposes Tapjoy SDK calls as extension methods: connecting, setting the user ID, showing offers,
 * and reading, spending and awarding points. Each method posts its SDK call to the activity's UI
 * thread. Each SDK callback is forwarded to the host through notifyEvent under a fixed event name,
 * with a null argument array or with the error text, or the currency name and point total. The
 * connect methods must run first, because the later methods use the connect instance and the
 * connect step registers this object as its view listener, which turns offers-view open and close
 * into events.
 */
package com.selvinex;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.HashMap;
import java.util.Hashtable;

public class TapjoyExtension extends SelvinexExtension implements
		SelvinexExtensionInterface, TapjoyViewNotifier {

	@Override
	public String getExtensionName() {
		return "SELVINEX_EXT_TAPJOY";
	}

	// onConnectSuccess
	// onConnectFail

	@SelvinexExtensionMethod
	public void requestTapjoyConnect(final String appID, final String secret) {
		// Both connect results are reported without arguments, as onConnectSuccess or
		// onConnectFail.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				TapjoyConnect
						.requestTapjoyConnect(getActivity(), appID, secret,
								null, new TapjoyConnectNotifier() {

									public void connectSuccess() {
										notifyEvent("onConnectSuccess", null);
									}

									public void connectFail() {
										notifyEvent("onConnectFail", null);

									}
								});

				// This is set right after the connect request, from inside the same UI-thread
				// runnable, so viewWillOpen and viewWillClose below receive the SDK's view
				// callbacks.
				TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(
						TapjoyExtension.this);
			}
		});

	}

	@SelvinexExtensionMethod
	public void requestTapjoyConnectWithFlags(final String appID,
			final String secret, HashMap<String, String> flags) {
		// The flags are copied into a Hashtable, the type the SDK call takes, before the work is
		// posted. A null map fails here, on the calling thread.
		final Hashtable<String, String> flagsTable = new Hashtable<String, String>(
				flags);

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				TapjoyConnect.requestTapjoyConnect(getActivity(), appID,
						secret, flagsTable, new TapjoyConnectNotifier() {

							public void connectSuccess() {
								notifyEvent("onConnectSuccess", null);
							}

							public void connectFail() {
								notifyEvent("onConnectFail", null);
							}
						});

				TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(
						TapjoyExtension.this);
			}
		});

	}

	@SelvinexExtensionMethod
	public void setUserID(final String userID) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// getTapjoyConnectInstance is used by this and every later method, so a connect
				// request must be made first.
				TapjoyConnect.getTapjoyConnectInstance().setUserID(userID);
			}
		});
	}

	@SelvinexExtensionMethod
	public void showOffers() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
			}
		});
	}

	@SelvinexExtensionMethod
	public void showOffersWithCurrencyID(final String currencyID,
			final Boolean enableCurrencySelector) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(
						currencyID, enableCurrencySelector);
			}
		});

	}

	@SelvinexExtensionMethod
	public void getTapPoints() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// On success the event's arguments are the currency name and the point total; on
				// failure the only argument is the error text.
				TapjoyConnect.getTapjoyConnectInstance().getTapPoints(
						new TapjoyNotifier() {

							public void getUpdatePointsFailed(String error) {

								Object[] onGetUpdatePointsFailedArguments = {
										error };

								notifyEvent("onGetUpdatePointsFailed",
										onGetUpdatePointsFailedArguments);

							}

							public void getUpdatePoints(String currencyName,
									int pointTotal) {

								Object[] onGetUpdatePointsSucceededArguments = {
										currencyName, pointTotal };

								notifyEvent("onGetUpdatePointsSucceeded",
										onGetUpdatePointsSucceededArguments);

							}
						});

			}
		});

	}

	@SelvinexExtensionMethod
	public void spendTapPoints(final Double amount) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// intValue drops the fraction, so an amount of 2.9 spends 2 points. A null amount
				// throws on the UI thread, not in this method.
				TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(
						amount.intValue(), new TapjoySpendPointsNotifier() {

							public void getSpendPointsResponseFailed(
									String error) {
								Object[] onGetSpendPointsResponseArguments = {
										error };

								notifyEvent("onGetSpendPointsResponseFailed",
										onGetSpendPointsResponseArguments);

							}

							public void getSpendPointsResponse(
									String currencyName, int pointTotal) {
								Object[] onGetSpendPointsResponseSucceededArguments = {
										currencyName, pointTotal };

								notifyEvent(
										"onGetSpendPointsResponseSucceeded",
										onGetSpendPointsResponseSucceededArguments);
							}
						});
			}
		});

	}

	@SelvinexExtensionMethod
	public void awardTapPoints(final Double amount) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// As with spending, the amount is truncated to an int; its callbacks report the
				// currency name and point total, or the error text.
				TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(
						amount.intValue(), new TapjoyAwardPointsNotifier() {

							public void getAwardPointsResponseFailed(
									String error) {
								Object[] onGetAwardPointsResponseArguments = {
										error };

								notifyEvent("onGetAwardPointsResponseFailed",
										onGetAwardPointsResponseArguments);

							}

							public void getAwardPointsResponse(
									String currencyName, int pointTotal) {

								Object[] onGetAwardPointsResponseSucceededArguments = {
										currencyName, pointTotal };

								notifyEvent(
										"onGetAwardPointsResponseSucceeded",
										onGetAwardPointsResponseSucceededArguments);
							}
						});
			}
		});

	}

	/**
	 * Only the will-open and will-close callbacks produce events; these two do nothing.
	 */
	@Override
	public void viewDidClose(int viewType) {
	}

	@Override
	public void viewDidOpen(int viewType) {
	}

	@Override
	public void viewWillClose(int viewType) {
		// 0 is the offers view
		if (viewType == 0) {
			// The event is posted to the UI thread, like every other notifyEvent call in this
			// class.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					notifyEvent("onOffersHidden", null);
				}
			});
		}
	}

	@Override
	public void viewWillOpen(int viewType) {
		// 0 is the offers view
		if (viewType == 0) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					notifyEvent("onOffersShown", null);
				}
			});
		}
	}

}
