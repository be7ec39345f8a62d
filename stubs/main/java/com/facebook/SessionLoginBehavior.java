package com.facebook;

/** Stand-in for the Facebook SDK (sign-in stand-in, not the SDK): the stand-in signs in the same way whatever the behaviour. */
public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
