package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK (sign-in stand-in, not the SDK). Opening a session signs in the
 * user that the host put in the Graph (it fails when there is none), gives the session a new token
 * and saves it through the token cache, if the session has one; a session built later with that
 * cache starts in CREATED_TOKEN_LOADED. State changes reach the request's callback through the
 * main looper.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private String applicationId;
		private SharedPreferencesTokenCachingStrategy tokenCache;

		/**
		 * The context is ignored here, so a session built without setApplicationId always fails to
		 * sign in, unlike the SDK, which falls back to the application id in the app manifest's
		 * meta-data.
		 */
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Builder setTokenCachingStrategy(SharedPreferencesTokenCachingStrategy tokenCache) {
			this.tokenCache = tokenCache;
			return this;
		}

		public Session build() {
			return new Session(applicationId, tokenCache);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/** The stand-in grants every permission asked for. */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession;

	private final String applicationId;
	private final SharedPreferencesTokenCachingStrategy tokenCache;
	private String token;
	private SessionState state;

	private Session(String applicationId, SharedPreferencesTokenCachingStrategy tokenCache) {
		this.applicationId = applicationId;
		this.tokenCache = tokenCache;
		token = tokenCache == null ? null : tokenCache.load();
		state = token == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	public void openForPublish(OpenRequest request) {
		open(request);
	}

	private void open(final OpenRequest request) {
		if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
			throw new UnsupportedOperationException("A " + state + " session cannot be opened");
		}
		state = SessionState.OPENING;
		post(new Runnable() {
			public void run() {
				if (Graph.userId() == null || applicationId == null) {
					state = SessionState.CLOSED_LOGIN_FAILED;
					report(request.callback, new FacebookException("Sign-in failed: no user or no application id"));
					return;
				}
				grant(SessionState.OPENED, request.callback);
			}
		});
	}

	private void requestNewPermissions(final NewPermissionsRequest request) {
		post(new Runnable() {
			public void run() {
				if (!isOpened()) {
					report(request.callback, new FacebookException("The session is not open"));
					return;
				}
				grant(SessionState.OPENED_TOKEN_UPDATED, request.callback);
			}
		});
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	/** The stand-in signs in without an activity, so no result is ever meant for it. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		token = null;
		if (tokenCache != null) {
			tokenCache.clear();
		}
	}

	private void grant(SessionState newState, StatusCallback callback) {
		token = UUID.randomUUID().toString();
		if (tokenCache != null) {
			tokenCache.save(token);
		}
		state = newState;
		report(callback, null);
	}

	private void report(StatusCallback callback, Exception exception) {
		if (callback != null) {
			callback.call(this, state, exception);
		}
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
