package com.tapjoy;

/** Stand-in for the Tapjoy SDK (see TapjoyConnect): hears the points after an award. */
public interface TapjoyAwardPointsNotifier {

	void getAwardPointsResponse(String currencyName, int pointTotal);

	void getAwardPointsResponseFailed(String error);
}
