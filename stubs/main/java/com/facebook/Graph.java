package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Facebook's server side (part of the sign-in stand-in, not the SDK): the small
 * in-memory graph that Requests read and write. The host fills it: setUser names the user who
 * signs in, addFriend adds that user's friends. "me" stands for that user. GET of "id" gives the
 * node and GET of "id/edge" gives {"data":[its nodes]}; POST to "id/edge" adds an object with the
 * posted fields and a new id.
 */
public class Graph {

	private static final Map<String, Map<String, Object>> nodes = new HashMap<String, Map<String, Object>>();
	private static final Map<String, List<String>> edges = new HashMap<String, List<String>>();
	private static String userId;
	private static long lastId = 1000;

	public static synchronized void setUser(String id, String name) {
		put(id, name);
		userId = id;
	}

	public static synchronized void addFriend(String id, String name) {
		put(id, name);
		edge(userId + "/friends").add(id);
	}

	public static synchronized void clear() {
		nodes.clear();
		edges.clear();
		userId = null;
	}

	static synchronized String userId() {
		return userId;
	}

	static synchronized Response get(String path) {
		String[] parts = split(path);
		if (parts == null) {
			return error(100, "Unknown path: " + path);
		}
		if (parts.length == 1) {
			return new Response(new JSONObject(nodes.get(parts[0])), null);
		}
		JSONArray data = new JSONArray();
		for (String id : edge(parts[0] + "/" + parts[1])) {
			data.put(new JSONObject(nodes.get(id)));
		}
		return new Response(new JSONObject(Collections.singletonMap("data", data)), null);
	}

	static synchronized Response post(String path, Map<String, Object> fields) {
		String[] parts = split(path);
		if (parts == null || parts.length != 2) {
			return error(100, "Unsupported post request: " + path);
		}
		Map<String, Object> node = new HashMap<String, Object>(fields);
		String id = parts[0] + "_" + ++lastId;
		node.put("id", id);
		nodes.put(id, node);
		edge(parts[0] + "/" + parts[1]).add(id);
		return new Response(new JSONObject(Collections.singletonMap("id", id)), null);
	}

	static Response error(int code, String message) {
		return new Response(null, new FacebookRequestError(code, message));
	}

	/** The path's parts with "me" made the user's id; null unless it is a known node and at most one edge. */
	private static String[] split(String path) {
		String[] parts = path.replaceFirst("^/", "").split("/");
		if (parts[0].equals("me")) {
			parts[0] = userId;
		}
		return parts.length <= 2 && nodes.containsKey(parts[0]) ? parts : null;
	}

	private static void put(String id, String name) {
		Map<String, Object> node = new HashMap<String, Object>();
		node.put("id", id);
		node.put("name", name);
		nodes.put(id, node);
	}

	private static List<String> edge(String path) {
		if (!edges.containsKey(path)) {
			edges.put(path, new ArrayList<String>());
		}
		return edges.get(path);
	}
}
