package com.tapjoy;

/** Stand-in for the Tapjoy SDK (see TapjoyConnect): hears a view (0: offers) open and close. */
public interface TapjoyViewNotifier {

	void viewWillOpen(int viewType);

	void viewDidOpen(int viewType);

	void viewWillClose(int viewType);

	void viewDidClose(int viewType);
}
