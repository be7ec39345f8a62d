package com.facebook.model;

/** Stand-in for the Facebook SDK (sign-in stand-in, not the SDK): a graph object that is a user. */
public interface GraphUser extends GraphObject {

	String getId();

	String getName();
}
