/*
 * Runs the social service end to end against the Graph class, seeded with one user and three
 * friends. The service's listener is a dynamic proxy that records each notification's name and
 * arguments in heard, and hear() takes them off in order. Calls made with a callback pointer
 * answer through the engine's nativeCallCallback, which answer() finds by that pointer. Dialogs
 * and the friend picker activity are driven by finding views by their text and clicking them.
 */
package com.elredor.example;

import android.app.Activity;
import android.com.elredor.service.social.AndroidSocialGamingServiceFacebook;
import android.com.elredor.service.social.Message;
import android.com.elredor.service.social.PickerActivity;
import android.com.elredor.service.social.SocialService;
import android.com.elredor.service.social.SocialServiceListener;
import android.com.elredor.service.social.UserInfo;
import android.graphics.Bitmap;
import android.view.View;

import com.elredor.engine.Engine;
import com.facebook.Graph;
import com.facebook.katana.provider.AttributionIdProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static com.elredor.example.EngineExample.print;
import static org.robolectric.Shadows.shadowOf;

/** The Facebook social gaming service, its friend picker and the attribution id. */
class SocialExample {

	/**
	 * Synchronized because notifications can be recorded on other threads while hear() reads and
	 * clears the list.
	 */
	static final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	static void run(Activity activity) throws Exception {
		// Seeds the user and the three friends that user lookups and the friend picker return.
		Graph.setUser("100", "Ada");
		Graph.addFriend("101", "Bob");
		Graph.addFriend("102", "Cy");
		Graph.addFriend("103", "Dee");
		// Registers the provider with Robolectric under this authority, so content queries to it
		// resolve during the run.
		Robolectric.setupContentProvider(AttributionIdProvider.class, "com.facebook.katana.provider.AttributionIdProvider");

		AndroidSocialGamingServiceFacebook service = new AndroidSocialGamingServiceFacebook();
		// The proxy implements each listener method by recording its name and its arguments as
		// describe() writes them, and returns null.
		service.addListener((SocialServiceListener) Proxy.newProxyInstance(SocialExample.class.getClassLoader(),
				new Class<?>[] { SocialServiceListener.class }, (proxy, method, args) -> {
					heard.add(method.getName() + describe(args));
					return null;
				}));
		service.init(activity, map("FbAppKey", "4711", "permissions", new String[] { "email" }));
		service.requestInitialization(map("applicationID", "4711"));
		// A second initialization with a different id; hear(2) takes both notifications, in
		// arrival order.
		service.requestInitialization(map("applicationID", "9999"));
		print("social requestInitialization with 4711, then 9999: " + hear(2) + "; isInitialized " + service.isInitialized());

		service.requestLogin();
		print("social requestLogin: " + hear(1) + "; isLoggedIn " + service.isLoggedIn() + ", getLoggedInUserInfo "
				+ describe(service.getLoggedInUserInfo()));
		// Calls that take a pointer answer through the engine, and answer(21) waits for the
		// callback carrying 21.
		service.loginCall(map("scope", "email"), 21);
		print("social loginCall: " + answer(21));

		service.requestMessagePublicationWithDialog(new Message("Level 3", "done", "Ada beat level 3", "http://example.com", null));
		// The latest dialog is the feed dialog just opened; clicking "Send" submits it.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Send");
		print("social feed dialog, Send: " + hear(1));
		service.uiCall("feed", map("name", "High score 120"), 41);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Send");
		print("social uiCall feed, Send: " + answer(41));
		service.uiCall("share", map(), 42);
		print("social uiCall share: " + answer(42));

		service.requestUserInfo("101");
		print("social requestUserInfo: " + hear(1));
		service.requestUserFriendsUserInfos("100");
		print("social requestUserFriendsUserInfos: " + hear(1));
		service.requestUserImageURL(SocialService.ImageSizeType.LARGE, "101");
		print("social requestUserImageURL LARGE of 101: " + hear(1));

		service.apiCall("me/feed", "POST", map("message", "hello"), 61);
		String post = answer(61);
		print("social apiCall POST me/feed {message=hello}: " + post);
		// Extracts the "id" value from the POST's JSON: {"id":"5"} gives 5. With no match,
		// replaceAll leaves the whole string.
		service.apiCall(post.replaceAll(".*\"id\":\"([^\"]*)\".*", "$1"), "GET", null, 62);
		print("social apiCall GET of that id: " + answer(62));
		File image = new File(activity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		service.uploadPhoto("file://" + image.getPath(), 63);
		print("social uploadPhoto of a 4x3 PNG: " + answer(63));

		service.requestAdditionalPermissions("publish", "publish_actions", 71);
		print("social requestAdditionalPermissions publish_actions: " + answer(71));
		service.requestAchievementInfo("first_win");
		print("social requestAchievementInfo: " + hear(1));

		service.showFriendPicker(81);
		// The picker is started for a result, so the run builds that activity itself from the
		// recorded intent.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
		View root = picker.getWindow().getDecorView();
		// The list fills in asynchronously, and "Dee" appears once the friends have loaded.
		Engine.waitFor(() -> !find(root, "Dee").isEmpty());
		click(root, "Bob");
		click(root, "Dee");
		click(root, "Done");
		// Hands back the request code, result code and result intent, as an activity result would
		// arrive.
		service.handleContent(started.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		print("social friend picker, Bob and Dee picked: " + answer(81));

		print("social getMobileCookie: " + service.getMobileCookie() + ", again: " + service.getMobileCookie());

		service.getLoginStatusCall(false, 31);
		print("social getLoginStatusCall: " + answer(31));
		service.requestLogout();
		print("social requestLogout: " + hear(1) + "; isLoggedIn " + service.isLoggedIn());
		// Asked again after logout, so the two status answers, 31 and 32, can be compared.
		service.getLoginStatusCall(false, 32);
		service.logoutCall(33);
		print("social getLoginStatusCall: " + answer(32) + ", logoutCall: " + answer(33));
		for (Engine.Call call : Engine.calls("nativeCallCallback")) {
			print("social engine received " + call);
		}
	}

	/**
	 * Reads pairs: map("a", 1, "b", 2) gives {a=1, b=2}. An odd count throws
	 * ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a repeated
	 * key keeps its last value.
	 */
	static HashMap<String, Object> map(Object... keysAndValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/** The next n notifications, once they have come. */
	static String hear(int n) {
		// Copies the first n entries and then clears them, so each notification is returned once.
		// Entries added meanwhile go to the end and stay for the next call.
		Engine.waitFor(() -> heard.size() >= n);
		List<String> next = new ArrayList<String>(heard.subList(0, n));
		heard.subList(0, n).clear();
		return String.join(", ", next);
	}

	/** The JSON that the native callback with this pointer received. */
	static String answer(long callbackPtr) {
		// args[0] is compared with a boxed Long, so only a Long pointer matches; an Integer 21
		// would never equal 21L. The first match wins if a pointer is answered twice.
		Engine.waitFor(() -> Engine.calls("nativeCallCallback").stream().anyMatch(c -> c.args[0].equals(callbackPtr)));
		return Engine.calls("nativeCallCallback").stream().filter(c -> c.args[0].equals(callbackPtr)).findFirst()
				.get().args[1].toString();
	}

	/**
	 * A null array gives "()". UserInfo arrays nest: ("100", [101 Bob, 102 Cy]) gives (100, (101
	 * Bob, 102 Cy)).
	 */
	static String describe(Object... values) {
		List<String> parts = new ArrayList<String>();
		for (Object value : values == null ? new Object[0] : values) {
			if (value instanceof UserInfo) {
				parts.add(((UserInfo) value).getUserID() + " " + ((UserInfo) value).getUserName());
			} else if (value instanceof UserInfo[]) {
				parts.add(describe((Object[]) value));
			} else if (value instanceof Message) {
				parts.add("Message " + ((Message) value).getName());
			} else {
				parts.add(String.valueOf(value));
			}
		}
		return "(" + String.join(", ", parts) + ")";
	}

	static List<View> find(View root, String text) {
		ArrayList<View> views = new ArrayList<View>();
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		return views;
	}

	/**
	 * Clicks the first view with that text; throws IndexOutOfBoundsException if none is found.
	 */
	static void click(View root, String text) {
		find(root, text).get(0).performClick();
	}
}
