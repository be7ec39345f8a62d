package com.facebook;

/** Stand-in for the Facebook SDK (sign-in stand-in, not the SDK): GET reads the graph, POST adds to it. */
public enum HttpMethod {
	GET, POST
}
