package com.facebook.model;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK (sign-in stand-in, not the SDK): a graph object, backed by its JSON. */
public interface GraphObject {

	JSONObject getInnerJSONObject();

	Object getProperty(String name);
}
