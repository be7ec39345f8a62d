package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK (sign-in stand-in, not the SDK): a request to the stand-in's
 * Graph, made for an open Session. executeAsync answers the callback through the main looper.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;
	private boolean upload;
	private Bitmap photo;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return newGraphPathRequest(session, "me", new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return newGraphPathRequest(session, "me/friends", new Callback() {
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getError() == null) {
					users = new ArrayList<GraphUser>();
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						users.add(new Response.Node(data.optJSONObject(i)));
					}
				}
				callback.onCompleted(users, response);
			}
		});
	}

	/** Stores the photo (its size) as a new object of the user's photos. */
	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request(session, "me/photos", null, HttpMethod.POST, callback);
		request.upload = true;
		request.photo = image;
		return request;
	}

	/**
	 * Unlike the SDK, which returns a RequestAsyncTask and runs the request off the calling
	 * thread, this returns nothing and runs the Graph lookup on the main looper before calling
	 * back.
	 */
	public void executeAsync() {
		Session.post(new Runnable() {
			public void run() {
				callback.onCompleted(execute());
			}
		});
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return Graph.error(190, "The session is not open");
		}
		if (httpMethod == HttpMethod.GET) {
			return Graph.get(graphPath);
		}
		Map<String, Object> fields = new HashMap<String, Object>();
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				fields.put(key, parameters.get(key));
			}
		}
		if (upload) {
			if (photo == null) {
				return Graph.error(324, "No image to upload");
			}
			fields.put("width", photo.getWidth());
			fields.put("height", photo.getHeight());
		}
		return Graph.post(graphPath, fields);
	}
}
