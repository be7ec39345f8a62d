package com.tapjoy;

/** Stand-in for the Tapjoy SDK (see TapjoyConnect): hears how connecting ended. */
public interface TapjoyConnectNotifier {

	void connectSuccess();

	void connectFail();
}
