package com.facebook;

/** Stand-in for the Facebook SDK (sign-in stand-in, not the SDK): a failure of the SDK. */
public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
