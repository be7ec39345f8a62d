package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK (sign-in stand-in, not the SDK): a request's result, a graph object or an error. */
public class Response {

	/** A node of the stand-in's Graph as the SDK's model types show it. */
	static class Node implements GraphUser {
		private final JSONObject json;

		Node(JSONObject json) {
			this.json = json;
		}

		public JSONObject getInnerJSONObject() {
			return json;
		}

		public Object getProperty(String name) {
			return json.opt(name);
		}

		public String getId() {
			return (String) json.opt("id");
		}

		public String getName() {
			return (String) json.opt("name");
		}
	}

	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(JSONObject json, FacebookRequestError error) {
		this.graphObject = json == null ? null : new Node(json);
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return graphObjectClass.cast(graphObject);
	}

	public FacebookRequestError getError() {
		return error;
	}
}
