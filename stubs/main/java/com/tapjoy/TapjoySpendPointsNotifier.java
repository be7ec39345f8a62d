package com.tapjoy;

/** Stand-in for the Tapjoy SDK (see TapjoyConnect): hears the points left after spending. */
public interface TapjoySpendPointsNotifier {

	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
