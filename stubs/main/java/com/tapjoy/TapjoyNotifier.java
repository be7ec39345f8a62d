package com.tapjoy;

/** Stand-in for the Tapjoy SDK (see TapjoyConnect): hears the user's points. */
public interface TapjoyNotifier {

	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
