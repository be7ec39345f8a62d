/*
 * Tests the social gaming service against a Graph seeded with user 100 (Ada) and friends 101 and
 * 102. A dynamic proxy turns each listener call into a text in heard, and hear waits for the
 * oldest text and removes it. Calls that take a callback pointer answer through the engine's
 * nativeCallCallback, which answer looks up by pointer. Each test starts with no active Session
 * and a fresh service initialized with app key 4711, and most tests initialize or log in first.
 */
package android.com.elredor.service.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;

import com.elredor.engine.Engine;
import com.facebook.Graph;
import com.facebook.Session;
import com.facebook.katana.provider.AttributionIdProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidSocialGamingServiceFacebookTest {

	private static final String CONNECTED = "{\"authResponse\":\"\",\"status\":\"connected\"}";
	/**
	 * The first text heard after a successful initialization with applicationID 4711; the map
	 * appears through its toString.
	 */
	private static final String INITIALIZED = "onRequestInitializationSucceed {applicationID=4711}";

	/**
	 * Synchronized because the proxy may add texts from a callback thread while the test thread
	 * reads and removes them.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private Activity activity;
	private AndroidSocialGamingServiceFacebook service;

	@Before
	public void setUp() {
		Engine.clear();
		// Resetting the active session and the Graph keeps sessions and posts from one test out of
		// the next.
		Session.setActiveSession(null);
		Graph.clear();
		Graph.setUser("100", "Ada");
		Graph.addFriend("101", "Bob");
		Graph.addFriend("102", "Cy");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		service = newService();
	}

	@Test
	public void initializationBuildsTheSession() {
		service.requestInitialization(map("applicationID", "4711"));
		assertEquals(INITIALIZED, hear());
		assertTrue(service.isInitialized());
		// Initialization alone does not log the user in.
		assertFalse(service.isLoggedIn());
	}

	@Test
	public void initializationFailsWithoutAMapOrTheServicesId() {
		// Three failures in order: a value that is not a map, a map without applicationID, and an
		// id other than the 4711 given to init. After all three the service is still not
		// initialized.
		service.requestInitialization("4711");
		service.requestInitialization(map());
		service.requestInitialization(map("applicationID", "9999"));
		assertEquals("onRequestInitializationFailed 4711 The given data is not a hashmap.", hear());
		assertEquals("onRequestInitializationFailed {} No applicationID was provided in the request initialization.", hear());
		assertTrue(hear().endsWith("does not match the application id of the service configuration."));
		assertFalse(service.isInitialized());
	}

	@Test
	public void aSavedTokenReopensTheSessionUntilLogout() {
		initialize();
		service.loginCall(map("scope", "email"), 1);
		assertEquals(CONNECTED, answer(1));
		Session.setActiveSession(null); // as a new start of the app
		// The new service reports a login right after initialization, without any login request.
		service = newService();
		service.requestInitialization(map("applicationID", "4711"));
		assertEquals(INITIALIZED, hear());
		assertEquals("onRequestLoginSucceed 100", hear());
		// After logout, a fresh service and initialization report nothing beyond the
		// initialization text.
		service.requestLogout();
		assertEquals("onLogout", hear());
		Session.setActiveSession(null);
		initialize();
		Engine.waitFor(() -> true);
		assertFalse(service.isLoggedIn());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void loginAfterInitializationGivesTheUser() {
		logIn();
		assertTrue(service.isLoggedIn());
		assertEquals("Ada", service.getLoggedInUserInfo().getUserName());
		// loginCall while already logged in still answers connected.
		service.loginCall(map("scope", "email"), 1);
		assertEquals(CONNECTED, answer(1));
		Session.setActiveSession(null);
		// With the active session cleared, requestLogin logs in again as the same user 100.
		service.requestLogin();
		assertEquals("onRequestLoginSucceed 100", hear());
	}

	@Test
	public void logoutClosesTheSession() {
		logIn();
		service.getLoginStatusCall(false, 1);
		service.requestLogout();
		assertEquals("onLogout", hear());
		assertFalse(service.isLoggedIn());
		assertNull(service.getLoggedInUserInfo());
		service.getLoginStatusCall(false, 2);
		service.logoutCall(3);
		// Answers are read after all the calls, since answer finds each one by its pointer rather
		// than by order. The status is connected before logout and empty after it, and logoutCall
		// answers an empty object.
		assertEquals("{\"status\":\"connected\"}", answer(1));
		assertEquals("{\"status\":\"\"}", answer(2));
		assertEquals("{}", answer(3));
	}

	@Test
	public void dialogsPostToTheGraphOrAnswerCanceled() {
		logIn();
		service.requestMessagePublicationWithDialog(new Message("Level 3", null, null, null, null));
		// Publishing opens a dialog; clicking Send reports success with the message's name.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Send");
		assertEquals("onRequestMessagePublicationSucceed Level 3", hear());
		service.uiCall("feed", map("name", "High score"), 1);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Send");
		service.uiCall("apprequests", map("message", "Join"), 2);
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Send");
		service.uiCall("feed", map(), 3);
		// Cancel answers an error; an unknown method such as share answers an error without
		// opening a dialog.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Cancel");
		service.uiCall("share", map(), 4);
		// The ids are the user id 100, an underscore and digits.
		assertTrue(answer(1).matches("\\{\"post_id\":\"100_\\d+\"\\}"));
		assertTrue(answer(2).matches("\\{\"request\":\"100_\\d+\"\\}"));
		assertEquals("{\"error\": \"User canceled the dialog\"}", answer(3));
		assertEquals("{\"error\": \"Invalid uiCall method: share\"}", answer(4));
		// Reading the feed back shows both posted names in the order they were posted.
		service.apiCall("me/feed", "GET", null, 5);
		assertTrue(answer(5).matches(".*\"name\":\"Level 3\".*\"name\":\"High score\".*"));
	}

	@Test
	public void userInfoFriendsAndImageURL() {
		logIn();
		service.requestUserImageURL(SocialService.ImageSizeType.SMALL, "101");
		// SMALL becomes type=small in the picture address.
		assertEquals("onRequestUserImageURLSucceed 101 http://graph.facebook.com/101/picture?type=small", hear());
		service.requestUserInfo("101");
		assertEquals("onRequestUserInfoSucceed 101", hear());
		service.requestUserFriendsUserInfos("100");
		// Friends of user 100 arrive as the two seeded ids, in the order they were added.
		assertEquals("onRequestUserFriendsUserInfosSucceed 100 [101, 102]", hear());
	}

	@Test
	public void apiCallAndUploadPhotoReadAndWriteTheGraph() throws Exception {
		logIn();
		// A post answers with the new object's id, which a get then reads back. The test writes
		// method names in lower case here and in upper case elsewhere.
		service.apiCall("me/feed", "post", map("message", "hi"), 1);
		service.apiCall(new JSONObject(answer(1)).getString("id"), "get", null, 2);
		assertEquals("hi", new JSONObject(answer(2)).getString("message"));
		service.apiCall("nowhere", "GET", null, 3);
		// An unknown path answers a Graph error with code 100.
		assertEquals(100, new JSONObject(answer(3)).getJSONObject("error").getInt("code"));
		// A 4x3 PNG written to the cache directory is uploaded by file URI, and the answer reports
		// its width and height.
		File image = new File(activity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		service.uploadPhoto("file://" + image.getPath(), 4);
		JSONObject photo = new JSONObject(answer(4));
		assertEquals(4, photo.getInt("width"));
		assertEquals(3, photo.getInt("height"));
	}

	@Test
	public void permissionsAndAchievementInfo() {
		logIn();
		service.requestAdditionalPermissions("publish", "publish_actions", 1);
		service.requestAdditionalPermissions("read", "user_likes", 2);
		// Publish and read permission requests both answer an empty object.
		assertEquals("{}", answer(1));
		assertEquals("{}", answer(2));
		service.requestAchievementInfo("first");
		// Achievement info fails with a Graph error of code 100, preceded by the user id.
		assertTrue(hear().startsWith("onRequestAchievementInfoFailed 100 {\"error\":{\"code\":100"));
	}

	@Test
	public void friendPickerGivesThePickedFriendsOrCanceled() {
		logIn();
		// Starts the picker for callback 1 and waits until Cy's box is shown.
		PickerActivity picker = showPicker(1);
		click(picker.getWindow().getDecorView(), "Cy");
		click(picker.getWindow().getDecorView(), "Done");
		// handleContent takes the picker's result code and intent and returns true. The request
		// code passed is 1 both times, while the answers go to callbacks 1 and 2.
		assertTrue(service.handleContent(1, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent()));
		assertEquals("{\"data\":[{\"id\":\"102\",\"name\":\"Cy\"}]}", answer(1));
		picker = showPicker(2);
		// Pressing back cancels, and the answer is an error with code -1.
		picker.onBackPressed();
		service.handleContent(1, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("{\"error\":{\"code\":-1,\"message\":\"Operation canceled by the user\"}}", answer(2));
	}

	@Test
	public void mobileCookieIsTheAttributionId() {
		// Before the attribution provider is set up, the cookie is null.
		assertNull(service.getMobileCookie());
		AttributionIdProvider provider = Robolectric.setupContentProvider(AttributionIdProvider.class,
				AndroidSocialGamingServiceFacebook.ATTRIBUTION_ID_CONTENT_URI.getAuthority());
		Cursor cursor = provider.query(AndroidSocialGamingServiceFacebook.ATTRIBUTION_ID_CONTENT_URI, null, null, null, null);
		cursor.moveToFirst();
		// Once the provider is set up, the cookie equals the first column of the provider's first
		// row.
		assertEquals(cursor.getString(0), service.getMobileCookie());
	}

	@Test
	public void everyFamilyFailsWithoutASession() {
		service.requestMessagePublicationWithDialog(new Message("m", null, null, null, null));
		service.requestUserFriendsUserInfos("100");
		service.requestUserImageURL(SocialService.ImageSizeType.SMALL, "100");
		service.requestUserInfo("100");
		service.requestAchievementInfo("a");
		// Without a session, every listener family fails with the same text, and achievement info
		// passes null where the user id goes.
		assertEquals(Arrays.asList("onRequestMessagePublicationFailed m User not logged in",
				"onRequestUserFriendsUserInfosFailed 100 User not logged in",
				"onRequestUserImageURLFailed 100 User not logged in", "onRequestUserInfoFailed 100 User not logged in",
				"onRequestAchievementInfoFailed null User not logged in"), heard);
		service.apiCall("me", "GET", null, 1);
		service.uiCall("feed", map(), 2);
		service.uploadPhoto("photo.png", 3);
		service.requestAdditionalPermissions("read", "email", 4);
		for (long callback = 1; callback <= 4; callback++) {
			// The calls that take a callback pointer answer an error with code -1 instead.
			assertEquals("{\"error\":{\"code\":-1,\"message\":\"User not logged in.\"}}", answer(callback));
		}
		service.showFriendPicker(5);
		// Without a session the friend picker starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void aSessionThatDoesNotOpenFails() {
		// The service is initialized but nobody is logged in, so the session is not open.
		initialize();
		service.requestAchievementInfo("a");
		// Achievement info reports code 190 here, while the calls below report -1 or fail as not
		// logged in.
		assertEquals("onRequestAchievementInfoFailed null {\"error\":{\"code\":190,\"message\":\"The session is not open\"}}", hear());
		service.requestAdditionalPermissions("read", "email", 1);
		service.uiCall("feed", map(), 2);
		service.requestMessagePublicationWithDialog(new Message("m", null, null, null, null));
		assertEquals("onRequestMessagePublicationFailed m User not logged in", hear());
		for (long callback = 1; callback <= 2; callback++) {
			assertEquals("{\"error\":{\"code\":-1,\"message\":\"User not logged in.\"}}", answer(callback));
		}
		Graph.clear();
		// After Graph.clear, login fails with a sign-in error.
		service.requestLogin();
		assertTrue(hear().startsWith("onRequestLoginFailed {\"error\":{\"code\":-1,\"message\":\"Sign-in failed"));
	}

	private AndroidSocialGamingServiceFacebook newService() {
		AndroidSocialGamingServiceFacebook newService = new AndroidSocialGamingServiceFacebook();
		// The proxy writes each listener call as its method name followed by its arguments:
		// UserInfo as its id, UserInfo[] as a list of ids, Message as its name, and anything else
		// by toString.
		newService.addListener((SocialServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SocialServiceListener.class }, (proxy, method, args) -> {
					StringBuilder text = new StringBuilder(method.getName());
					// A call with no parameters, such as onLogout, gets null args, hence the empty
					// array.
					for (Object arg : args == null ? new Object[0] : args) {
						text.append(' ').append(arg instanceof UserInfo ? ((UserInfo) arg).getUserID()
								: arg instanceof UserInfo[] ? Arrays.stream((UserInfo[]) arg).map(UserInfo::getUserID)
										.collect(Collectors.toList())
								: arg instanceof Message ? ((Message) arg).getName() : arg);
					}
					heard.add(text.toString());
					return null;
				}));
		// FbAppKey 4711 is the id that requestInitialization's applicationID must match.
		newService.init(activity, map("FbAppKey", "4711"));
		return newService;
	}

	private void initialize() {
		service.requestInitialization(map("applicationID", "4711"));
		assertEquals(INITIALIZED, hear());
	}

	private void logIn() {
		initialize();
		service.requestLogin();
		assertEquals("onRequestLoginSucceed 100", hear());
	}

	private PickerActivity showPicker(long callbackPtr) {
		service.showFriendPicker(callbackPtr);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The picker is built from the intent the service started, because the shadow activity
		// only records that intent.
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
		// Waits for the asynchronous friends request to fill the list.
		Engine.waitFor(() -> !find(picker.getWindow().getDecorView(), "Cy").isEmpty());
		return picker;
	}

	private String hear() {
		// Blocks until a callback has been heard, then takes the oldest one, so texts must be
		// asserted in the order they arrive.
		Engine.waitFor(() -> !heard.isEmpty());
		return heard.remove(0);
	}

	private static String answer(long callbackPtr) {
		// Answers may come in any order. This waits for a nativeCallCallback with this pointer and
		// returns its second argument as text, taking the first such call if there are several.
		Engine.waitFor(() -> Engine.calls("nativeCallCallback").stream().anyMatch(c -> c.args[0].equals(callbackPtr)));
		return Engine.calls("nativeCallCallback").stream().filter(c -> c.args[0].equals(callbackPtr)).findFirst().get().args[1]
				.toString();
	}

	private static List<View> find(View root, String text) {
		ArrayList<View> views = new ArrayList<View>();
		root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		return views;
	}

	private static void click(View root, String text) {
		// Clicks the first view showing the text; throws if no view shows it.
		find(root, text).get(0).performClick();
	}

	private static HashMap<String, Object> map(String... keysAndValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Keys and values alternate; an odd number of arguments throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
