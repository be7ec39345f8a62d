/*
 * Implements the social-service operations of its base class on top of the Facebook Android SDK,
 * using the SDK's single active Session as the shared login state that each request checks before
 * it runs. init must come first: it stores the app id, permissions and activity. After that,
 * requestInitialization restores a cached session, and requestLogin or loginCall opens one. Once a
 * session is open, a "me" request caches the user's info for later calls. Most operations post
 * their work to the activity's UI thread, build a Graph request or web dialog, and report the
 * asynchronous outcome through the base class's notify methods. The variants that take a long
 * pointer instead answer with a JSON string passed to nativeCallCallback via NativeApplication's
 * processEvent. Activity results must be routed back through handleContent so that the friend
 * picker and the SDK's login flow can finish.
 */
package android.com.elredor.service.social;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.elredor.core.framework.NativeApplication;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class AndroidSocialGamingServiceFacebook extends AbstractSocialGamingService {

   /**
    * Key in init's properties map whose value must be the app id String; a missing entry makes
    * init throw.
    */
   private static final String APPID_KEY = "FbAppKey";
   /**
    * Optional key in the same map whose value must be a String[] of permissions requested at
    * login; a value of any other type fails the cast in init.
    */
   private static final String PERMISSIONS_KEY = "permissions";
   /**
    * Column that getMobileCookie reads from the attribution content provider.
    */
   public static final String ATTRIBUTION_ID_COLUMN_NAME = "aid";
   /**
    * Request code passed to startActivityForResult for the friend picker; handleContent compares
    * against it to tell picker results apart from results meant for the session.
    */
   private static final int FRIENDS_PICKER_REQUEST_CODE = 1;
   /**
    * Content URI queried by getMobileCookie.
    */
   public static final Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");

   /**
    * Set by init, compared against the caller's id in requestInitialization, and given to every
    * session built in this class.
    */
   private String applicationId = null;
   /**
    * Permissions used by requestLogin and by the cached-session reopen in requestInitialization;
    * loginCall uses its own scope list instead.
    */
   private List<String> permissions = null;
   /**
    * Set only after a me request succeeds on either login path, and cleared on logout; null means
    * no user info has been fetched yet.
    */
   private UserInfo loggedInUserInfo = null;
   private HashMap<String, FacebookAchievementInfo> allAchievements = null;
   /**
    * Context for building sessions, dialogs and intents, and the target of runOnUiThread; it stays
    * null until init, so every other call depends on init having run.
    */
   private Activity activity = null;
   private int facebookRequestCode = getClass().hashCode();
   /**
    * Callback pointer of the pending friend picker; 0 means none is pending, and handleContent
    * resets it to 0 after answering.
    */
   private long activityCallback = 0;

   /**
    * Stores the activity that the other calls post to, and the app id that requestInitialization
    * checks. A missing app id throws IllegalArgumentException. A missing permissions entry becomes
    * an empty list, so logins then request no extra permissions.
    */
   public void init(final Activity anActivity, final HashMap<String, Object> properties) {
      applicationId = (String) properties.get(APPID_KEY);
      if (applicationId == null) {
         throw new IllegalArgumentException("No " + APPID_KEY + " was provided in the initialization of the service.");
      }

      // The cast throws ClassCastException if the stored value is not a String[], for example a
      // List.
      String[] permissionsArray = (String[]) properties.get(PERMISSIONS_KEY);
      if (permissionsArray == null) {
         permissionsArray = new String[] {};
      }
      // Arrays.asList gives a fixed-size list backed by the array, so the list can be read and
      // passed on but not grown.
      permissions = Arrays.asList(permissionsArray);

      activity = anActivity;
   }

   /**
    * Clears only the configuration: the activity, the active session and the cached user info are
    * kept. A later requestInitialization then fails, because applicationId is null.
    */
   public void end() {
      applicationId = null;
      permissions = null;
   }

   @Override
   public UserInfo getLoggedInUserInfo() {
      return loggedInUserInfo;
   }

   @Override
   public boolean isInitialized() {
      // True as soon as any session is active, whatever its state, so even a closed session counts
      // as initialized.
      return Session.getActiveSession() != null;
   }

   @Override
   public boolean isLoggedIn() {
      // Needs the session to be open; a session that has loaded a cached token but has not been
      // opened yet reports false.
      return Session.getActiveSession() != null && Session.getActiveSession().isOpened();
   }

   /**
    * Expects data to be a HashMap whose "applicationID" String equals the id given to init.
    * Anything else is reported through notifyOnRequestInitializationFailed with the exception's
    * message. The same data object is echoed back in either notification.
    */
   @Override
   public void requestInitialization(final Object data) {
      // Every exception thrown in this block, including the casts and the checks below, becomes a
      // failure notification.
      try {

         if (!(data instanceof HashMap<?, ?>)) {
            throw new IllegalArgumentException("The given data is not a hashmap.");
         }

         final HashMap<String, Object> dataHashMap = (HashMap<String, Object>) data;
         final String applicationID = (String) dataHashMap.get("applicationID");

         if (applicationID == null) {
            throw new IllegalArgumentException("No applicationID was provided in the request initialization.");
         }

         // If init has not run, applicationId is null, so this call throws and the catch reports a
         // failure.
         if (!applicationId.equals(applicationID)) {
            throw new IllegalArgumentException("The given application id does not match the application id of the service configuration.");
         }

         // An already active session is left untouched, so repeating this call after login only
         // sends the success notification.
         Session session = Session.getActiveSession();
         if (session == null) {
            if (session == null) {
               // The SharedPreferences token cache lets a token saved by an earlier login be
               // loaded, which leaves the new session in CREATED_TOKEN_LOADED.
               session = new Session.Builder(activity).setApplicationId(applicationId).setTokenCachingStrategy(new SharedPreferencesTokenCachingStrategy(activity)).build();
            }
            Session.setActiveSession(session);
            if (null != session) {
               // Only a session restored from a cached token is opened here; a session without a
               // token stays CREATED until a login call. On OPENED, the me request refreshes
               // loggedInUserInfo and sends the login notifications.
               if (!session.isOpened() && session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                  final Session.OpenRequest openRequest = new Session.OpenRequest(activity);
                  openRequest.setPermissions(permissions);
                  openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

                  openRequest.setCallback(new Session.StatusCallback() {
                     @Override
                     public void call(final Session session, final SessionState state, final Exception exception) {
                        if (state == SessionState.OPENED) {
                           postRequestLoginMeRequest();
                        }
                     }
                  });

                  session.openForPublish(openRequest);
               }
            }
         }
         
         // Success is reported as soon as the session is set up; opening a restored session
         // finishes later and reports through the login notifications instead.
         notifyOnRequestInitializationSucceed(data);
      } catch (final Exception e) {
         notifyOnRequestInitializationFailed(data, e.getMessage());
      }
   }

   /**
    * The outcome is reported only through notifyOnRequestLoginSucceed or
    * notifyOnRequestLoginFailed, once the session has opened and the me request has returned.
    */
   @Override
   public void requestLogin() {

      // The session work is posted to the activity's UI thread, so this method returns before any
      // login step has run.
      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

            Session session = Session.getActiveSession();

            if (null == session || !session.isOpened()) {
               // A missing session, or one that is not open (new or closed), is replaced and opened.
               // The replacement session has no token cache, unlike the one built in
               // requestInitialization.
               session = new Session.Builder(activity).setApplicationId(applicationId).build();
               Session.setActiveSession(session);
               if (!session.isOpened()) {                  
                  Session.OpenRequest openRequest = new Session.OpenRequest(activity);

                  if (null != openRequest) {
                     openRequest.setPermissions(permissions);
                     openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                     // OPENED and OPENED_TOKEN_UPDATED both fetch the user through
                     // postRequestLoginMeRequest, so success is reported only once user info is
                     // cached. CLOSED_LOGIN_FAILED reports the exception's message. Any other
                     // state, such as OPENING, is ignored.
                     openRequest.setCallback(new Session.StatusCallback() {
                        @Override
                        public void call(final Session session, final SessionState state, final Exception exception) {
                           if (state == SessionState.OPENED) {
                              postRequestLoginMeRequest();
                           } else if (state == SessionState.CLOSED_LOGIN_FAILED){
                              notifyOnRequestLoginFailed(FacebookUtils.makeJSONError(-1, exception.getMessage()));
                           } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
                              postRequestLoginMeRequest();
                           }
                        }
                     });                                          
                     
                     // Requests the configured permissions. SSO_WITH_FALLBACK tries single sign-on
                     // first and falls back to a web login. The outcome arrives when handleContent
                     // forwards the activity result to the session.
                     session.openForRead(openRequest);
                  }
               }

            } else if (null != session && session.isOpened()) {
               // The session is already open, so login is skipped and only the user info is
               // refreshed, which still sends the success notification.
               postRequestLoginMeRequest();
            } else {
               final String responseJSON = FacebookUtils.makeJSONError(-1, "Login error");
               notifyOnRequestLoginFailed(responseJSON);
            }

         }
      });
   }

   /**
    * Fetches the logged-in user with a Graph me request and caches it in loggedInUserInfo before
    * notifying success, so listeners can read getLoggedInUserInfo during the notification. If the
    * session is not open, no request is sent and no notification fires.
    */
   private void postRequestLoginMeRequest() {
      final Session session = Session.getActiveSession();

      if (null != session && session.isOpened()) {
         Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(final GraphUser user, final Response response) {
               // A null response is treated as success; only a response that carries an error
               // counts as a failure.
               if ((null != response) && (null != response.getError())) {
                  notifyOnRequestLoginFailed(FacebookUtils.fromFacebookRequestErrorToJSON(response.getError()));
               } else {
                  loggedInUserInfo = FacebookUtils.fromGraphUserToUserInfo(user);
                  notifyOnRequestLoginSucceed(loggedInUserInfo);
               }
            }
         }).executeAsync();
      }

   }

   @Override
   public void requestLogout() {

      // Logout also runs on the UI thread, so the notification comes after this method has
      // returned.
      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

            // closeAndClearTokenInformation also wipes the cached token, so the next
            // requestInitialization finds nothing to restore and a fresh login is needed.
            final Session session = Session.getActiveSession();
            if (null != session && !session.isClosed()) {
               session.closeAndClearTokenInformation();
            }

            // The local state is cleared and notifyOnLogout fires even when there was no session
            // to close.
            allAchievements = null;
            loggedInUserInfo = null;

            notifyOnLogout();
         }
      });
   }

   /**
    * Shows a feed dialog filled from the message and reports the result through the publication
    * notifications, passing back the same message object.
    */
   @Override
   public void requestMessagePublicationWithDialog(final Message message) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

            final Session session = Session.getActiveSession();
            // The dialog needs an open session; one that is only created is not logged in.
            if (null != session && session.isOpened()) {

               // The message's fields become the feed dialog's parameters.
               final Bundle parameters = FacebookUtils.fromMessageToFacebookBundle(message);

               // Any null error counts as success here, even when values come back empty; uiCall's
               // feed path also checks that values is non-empty.
               final WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, session, parameters)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

                  @Override
                  public void onComplete(final Bundle values, final FacebookException error) {
                     if (error != null) {
                        notifyOnRequestMessagePublicationFailed(message, FacebookUtils.fromExceptionToJSON(error));
                     } else {
                        notifyOnRequestMessagePublicationSucceed(message);
                     }
                  }
               }).build();
               feedDialog.show();
            } else {
               notifyOnRequestMessagePublicationFailed(message, "User not logged in");
            }
         }
      });

   }

   @Override
   public void requestUserFriendsUserInfos(final String userId) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

            final Session session = Session.getActiveSession();
            // Here, and in the user info, picture, achievement, upload and API calls, only a
            // closed session is refused. A session restored from cache but not yet opened gets
            // through, whereas the dialog calls need an open one.
            if ((null != session) && !session.isClosed()) {
               // newMyFriendsRequest lists the friends of the session's own user; userId is only
               // passed back with the notification to tag the result.
               Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {

                  @Override
                  public void onCompleted(final List<GraphUser> users, final Response response) {

                     if (response.getError() != null) {
                        notifyOnRequestUserFriendsUserInfosFailed(userId, FacebookUtils.fromFacebookRequestErrorToJSON(response.getError()));
                     } else {
                        final UserInfo[] friendsInfo = FacebookUtils.fromGraphUserListToUserInfoArray(users);
                        notifyOnRequestUserFriendsUserInfosSucceed(userId, friendsInfo);
                     }

                  }
               }).executeAsync();
            } else {
               notifyOnRequestUserFriendsUserInfosFailed(userId, "User not logged in");
            }

         }
      });

   }

   /**
    * Answers with an image address without sending any network request.
    */
   @Override
   public void requestUserImageURL(final SocialService.ImageSizeType imageSize, final String userId) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

            final Session session = Session.getActiveSession();
            if (null != session && !session.isClosed()) {

               // The address is built from the user id and a size string that FacebookUtils
               // derives from imageSize; the session check above only gates this step. A null
               // userId fails instead, and the failure message then shows the user as null.
               if (userId != null) {
                  notifyOnRequestUserImageURLSucceed(userId, "http://graph.facebook.com/" + userId + "/picture?type=" + FacebookUtils.fromImageSizeTypeToFacebookImageSizeString(imageSize));
               } else {
                  notifyOnRequestUserImageURLFailed(userId, "Error getting user '" + userId + "' picture");
               }
            } else {
               notifyOnRequestUserImageURLFailed(userId, "User not logged in");
            }

         }
      });
   }

   /**
    * Failure notifications carry the requested userId, while success carries only the UserInfo
    * built from the response.
    */
   @Override
   public void requestUserInfo(final String userId) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

            final Session session = Session.getActiveSession();
            if (null != session && !session.isClosed()) {

               // The graph path is the user's id, so the data returned is that of the requested user.
               Request.newGraphPathRequest(session, userId, new Request.Callback() {

                  @Override
                  public void onCompleted(final Response response) {

                     if (response.getError() != null) {
                        // The error JSON is produced from the SDK's FacebookRequestError by
                        // FacebookUtils, the same conversion the other Graph calls use.
                        notifyOnRequestUserInfoFailed(userId, FacebookUtils.fromFacebookRequestErrorToJSON(response.getError()));
                     } else {
                        // The returned Graph object is viewed as a GraphUser before being
                        // converted to a UserInfo.
                        final UserInfo userInfo = FacebookUtils.fromGraphUserToUserInfo(response.getGraphObjectAs(GraphUser.class));
                        notifyOnRequestUserInfoSucceed(userInfo);
                     }
                  }
               }).executeAsync();
            } else {
               notifyOnRequestUserInfoFailed(userId, "User not logged in");

            }
         }
      });

   }

   @Override
   public void requestAchievementInfo(final String achievementID) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

            final Session session = Session.getActiveSession();
            if ((session != null) && !session.isClosed()) {

               // Sends a GET to the achievements Graph path of the session's user.
               Request myRequest = Request.newGraphPathRequest(session, "/achievements", new Request.Callback() {

                  @Override
                  public void onCompleted(final Response response) {
                     if (response.getError() != null) {
                        // Failures are tagged with the cached user's id, or with null when no
                        // login has filled loggedInUserInfo yet.
                        notifyOnRequestAchievementInfoFailed(loggedInUserInfo != null ? loggedInUserInfo.getUserID() : null, FacebookUtils.fromFacebookRequestErrorToJSON(response.getError()));
                     } else {
                        notifyOnRequestAchievementInfoSucceed(null);
                     }
                  }
               });

               myRequest.executeAsync();
            } else {
               notifyOnRequestAchievementInfoFailed(loggedInUserInfo != null ? loggedInUserInfo.getUserID() : null, "User not logged in");

            }

         }
      });

   }

   @Override
   public void requestAllAchievements() {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

         }
      });

   }

   @Override
   public void requestUserAchievements(final String userID) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

         }
      });

   }

   @Override
   public void requestUserAndFriendsScores(final String leaderboardID, final String userID) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

         }
      });
   }

   @Override
   public void requestUserScore(final String leaderboardID, final String userID) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

         }
      });

   }

   @Override
   public void resetUserAchievements(final String userID) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

         }
      });

   }

   @Override
   public void submitUserAchievement(final String achievementID, final String userID) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

         }
      });

   }

   @Override
   public void submitUserScore(final double score, final String leaderboardID, final String userID) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

         }
      });

   }

   @Override
   public void showLeaderboardView(final String leaderboardID) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

         }
      });

   }

   @Override
   public void showUserAchievementsView(final String userID) {

      activity.runOnUiThread(new Runnable() {

         @Override
         public void run() {

         }
      });

   }

   /**
    * Uploads an image file as a photo, then fetches the new photo's Graph object, and answers
    * native code through callbackData with that object's JSON or an error JSON.
    */
   public void uploadPhoto(final String filename, final long callbackData) {

      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            final Session session = Session.getActiveSession();
            if ((session != null) && !session.isClosed()) {
               final String path = filename.replace("file://", "");

               Bitmap image = BitmapFactory.decodeFile(path);

               Request myRequest = Request.newUploadPhotoRequest(session, image, new Request.Callback() {
                  @Override
                  public void onCompleted(final Response response) {
                     if (response.getError() != null) {
                        final String responseJSON = FacebookUtils.fromFacebookRequestErrorToJSON(response.getError());
                        // Replies to native code are wrapped in a Runnable and handed to
                        // NativeApplication's processEvent rather than called from this SDK
                        // callback directly.
                        NativeApplication.getInstance().processEvent(new Runnable() {
                           @Override
                           public void run() {
                              nativeCallCallback(callbackData, responseJSON);
                           }
                        });
                     } else {
                        // Fetch the uploaded photo's info by its id
                        Request getInfo = Request.newGraphPathRequest(session, response.getGraphObject().getProperty("id").toString(), new Request.Callback() {
                           @Override
                           public void onCompleted(final Response response) {
                              // The reply starts as an Unknown error, which is kept when the
                              // response or its Graph object is null. A request error replaces it
                              // with the error JSON; otherwise the photo object's raw JSON is
                              // sent.
                              String resp = FacebookUtils.makeJSONError(-1, "Unknown error");
                              if (null!=response)
                              {
                                 FacebookRequestError error = response.getError(); 
                                 if (null!=error)
                                 {
                                    resp = FacebookUtils.fromFacebookRequestErrorToJSON(error);
                                 } else {
                                    GraphObject obj = response.getGraphObject();
                                    if (null!=obj)
                                    {
                                       resp = obj.getInnerJSONObject().toString();
                                    } 
                                 }                                 
                              }  
                              final String responseJSON = resp;
                              NativeApplication.getInstance().processEvent(new Runnable() {
                                 @Override
                                 public void run() {
                                    nativeCallCallback(callbackData, responseJSON);
                                 }
                              });
                           }
                        });
                        // On success, only this second request's result reaches native code, so
                        // the caller gets the photo's full object rather than just its id.
                        getInfo.executeAsync();
                     }
                  }
               });

               myRequest.executeAsync();
            } else {
               NativeApplication.getInstance().processEvent(new Runnable() {
                  @Override
                  public void run() {
                     nativeCallCallback(callbackData, FacebookUtils.makeJSONError(-1, "User not logged in."));
                  }
               });
            }
         }
      });
   }

   /**
    * Asks an open session for extra permissions and answers native code through callbackPtr once
    * the SDK reports back.
    */
   public void requestAdditionalPermissions(final String permissionsType, final String permissions, final long callbackPtr) {
      activity.runOnUiThread(new Runnable() {
         public void run() {
            Session session = Session.getActiveSession();

            // New permissions can only be asked for on an open session.
            if (null == session || !session.isOpened()) {
               NativeApplication.getInstance().processEvent(new Runnable() {
                  @Override
                  public void run() {
                     nativeCallCallback(callbackPtr, FacebookUtils.makeJSONError(-1, "User not logged in."));
                  }
               });
               return;
            }

            // The comma-separated string is split as is: "user_likes,user_photos" gives two
            // entries, but spaces are not trimmed, so "a, b" gives "a" and " b".
            List<String> requestedPermissions = Arrays.asList(permissions.split(","));

            Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, requestedPermissions);

            request.setCallback(new Session.StatusCallback() {
               @Override
               public void call(final Session session, final SessionState state, final Exception exception) {
                  final String responseJSON;

                  // Success is judged only by the absence of an exception. A state change without
                  // one replies with an empty JSON object, without checking which permissions were
                  // granted.
                  if (null != exception)
                     responseJSON = FacebookUtils.fromExceptionToJSON(exception);
                  else
                     responseJSON = FacebookUtils.verifyJSONString("{}");

                  NativeApplication.getInstance().processEvent(new Runnable() {
                     @Override
                     public void run() {
                        nativeCallCallback(callbackPtr, responseJSON);
                     }
                  });
               }
            });

            // "publish" in any letter case asks for publish permissions; any other value, such as
            // "read", asks for read permissions.
            if (permissionsType.equalsIgnoreCase("publish"))
               session.requestNewPublishPermissions(request);
            else
               session.requestNewReadPermissions(request);
         }
      });
   }

   /**
    * opts must contain a "scope" string of comma-separated permissions, for example
    * "email,publish_actions". Like requestLogin, a session is also built when none is active, so
    * this path always tries to log in.
    */
   public void loginCall(final HashMap<String, Object> opts, final long callbackPtr) {
      // Unlike requestLogin, an existing session that is only created, not closed, is reused here
      // rather than replaced.
      activity.runOnUiThread(new Runnable() {

         public void run() {
            Session session = Session.getActiveSession();
            if (null == session || session.isClosed()) {
               session = new Session.Builder(activity).setApplicationId(applicationId).build();
               Session.setActiveSession(session);
            }
            if (!session.isOpened()) {
               Session.OpenRequest openRequest = new Session.OpenRequest(activity);

               if (null != openRequest) {
                  
                  // This scope list replaces the configured permissions for this login. If the
                  // "scope" entry is missing, this line throws inside the UI-thread runnable and
                  // no reply reaches callbackPtr.
                  final List<String> requestedPermissions = Arrays.asList(((String) opts.get("scope")).split(","));
                  
                  openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                  openRequest.setPermissions(requestedPermissions);
                  
                  openRequest.setCallback(new Session.StatusCallback() {
                     
                     @Override
                     public void call(final Session session, final SessionState state, final Exception exception) {
                        // As in requestLogin, both open states fetch the user, so native code
                        // hears of success only after the user info is cached; a failed login
                        // sends the exception as JSON.
                        if (state == SessionState.OPENED) {
                           postLoginCallMeRequest(callbackPtr);
                        } else if (state == SessionState.CLOSED_LOGIN_FAILED){
                           final String responseJSON = FacebookUtils.fromExceptionToJSON(exception);
                           
                           NativeApplication.getInstance().processEvent(new Runnable() {
                              @Override
                              public void run() {
                                 nativeCallCallback(callbackPtr, responseJSON);
                              }
                           });
                        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
                           postLoginCallMeRequest(callbackPtr);
                        }
                     }
                  });
                  session.openForRead(openRequest);
               }
            } else if (null != session && session.isOpened()) {
               // The session is already open, so only the user info is refreshed and a reply is
               // sent.
               postLoginCallMeRequest(callbackPtr);
            } else {
               final String responseJSON = FacebookUtils.makeJSONError(-1, "Login error");
               
               NativeApplication.getInstance().processEvent(new Runnable() {
                  @Override
                  public void run() {
                     nativeCallCallback(callbackPtr, responseJSON);
                  }
               });
            }
         }
      });
   }

   /**
    * Native-callback counterpart of postRequestLoginMeRequest: on success it caches the user and
    * replies with a fixed connected-status JSON, and on error it sends the Graph error. Unlike
    * that method, a session that is not open still gets a not-logged-in reply.
    */
   private void postLoginCallMeRequest(final long callbackPtr) {
      final Session session = Session.getActiveSession();

      if (null != session && session.isOpened()) {
         Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(final GraphUser user, final Response response) {
               String resp = FacebookUtils.makeJSONError(-1, "Unknown error");
               if (response.getError() != null) {
                  resp = FacebookUtils.fromFacebookRequestErrorToJSON(response.getError());
               } else {
                  loggedInUserInfo = FacebookUtils.fromGraphUserToUserInfo(user);
                  resp = FacebookUtils.verifyJSONString("{ authResponse : '' , status : 'connected'}");
               }
               final String responseJSON = resp;
               
               NativeApplication.getInstance().processEvent(new Runnable() {
                  @Override
                  public void run() {
                     nativeCallCallback(callbackPtr, responseJSON);
                  }
               });
            }
         }).executeAsync();
      } else {
         final String responseJSON = FacebookUtils.makeJSONError(-1, "User not logged in");
         
         NativeApplication.getInstance().processEvent(new Runnable() {
            @Override
            public void run() {
               nativeCallCallback(callbackPtr, responseJSON);
            }
         });
      }

   }

   /**
    * Performs the same cleanup as requestLogout, then replies to callbackPtr with an empty JSON
    * object whether or not a session was closed.
    */
   public void logoutCall(final long callbackPtr) {
      activity.runOnUiThread(new Runnable() {
         public void run() {
            final Session session = Session.getActiveSession();
            if (null != session && !session.isClosed()) {
               session.closeAndClearTokenInformation();
            }

            allAchievements = null;
            loggedInUserInfo = null;
            
            final String responseJSON = FacebookUtils.verifyJSONString("{}");
            
            NativeApplication.getInstance().processEvent(new Runnable() {
               @Override
               public void run() {
                  nativeCallCallback(callbackPtr, responseJSON);
               }
            });
         }
      });
   }

   /**
    * Reports status "connected" only for an open session; in any other case, including a restored
    * but unopened session, the status field is sent empty. No network request is made.
    */
   public void getLoginStatusCall(final boolean force, final long callbackDataPtr) {
      activity.runOnUiThread(new Runnable() {
         public void run() {
            Session session = Session.getActiveSession();
            String status = "";
            if (session != null && session.isOpened())
               status = "connected";

            final String responseJSON = FacebookUtils.verifyJSONString("{ status : \"" + status + "\" }");
            
            NativeApplication.getInstance().processEvent(new Runnable() {
               @Override
               public void run() {
                  nativeCallCallback(callbackDataPtr, responseJSON);
               }
            });
         }
      });
   }

   /**
    * Runs a Graph request on the openGraph path with params converted to a Bundle, and replies
    * with the raw result JSON or an error JSON.
    */
   public void apiCall(final String openGraph, final String httpMethod, final HashMap<String, Object> params, final long callbackDataPtr) {
      activity.runOnUiThread(new Runnable() {
         public void run() {
            final Session session = Session.getActiveSession();
            if ((session != null) && !session.isClosed()) {
               Bundle bparams = FacebookUtils.fromHashmapToBundle(params);
               // Only GET is recognised by name: "get" or "GET" selects GET, and any other string,
               // such as "delete" or "post", sends a POST.
               HttpMethod method = httpMethod.equalsIgnoreCase("get") ? HttpMethod.GET : HttpMethod.POST;
               Request request = new Request(session, openGraph, bparams, method, new Request.Callback() {
                  public void onCompleted(final Response response) {
                     String resp = null;
                     if (response.getError() != null) {
                        resp = FacebookUtils.fromFacebookRequestErrorToJSON(response.getError());
                     } else {
                        // A successful response that has no Graph object is reported as an Unknown
                        // error rather than as empty data.
                        if (response.getGraphObject() != null)
                           resp = response.getGraphObject().getInnerJSONObject().toString();
                        else
                           resp = FacebookUtils.makeJSONError(-1, "Unknown error"); 
                     }                      
                     
                     final String responseJSON = resp;
                     NativeApplication.getInstance().processEvent(new Runnable() {
                        @Override
                        public void run() {
                           nativeCallCallback(callbackDataPtr, responseJSON);
                        }
                     });
                  }
               });
               request.executeAsync();
            } else {
               NativeApplication.getInstance().processEvent(new Runnable() {
                  @Override
                  public void run() {
                     nativeCallCallback(callbackDataPtr, FacebookUtils.makeJSONError(-1, "User not logged in."));
                  }
               });

            }
         }
      });
   }

   /**
    * Shows one of two web dialogs, chosen by methodName in any letter case: "apprequests" or
    * "feed". Any other name replies with an error naming the method. Both dialogs need an open
    * session.
    */
   public void uiCall(final String methodName, final HashMap<String, Object> params, final long callbackPtr) {
      activity.runOnUiThread(new Runnable() {
         public void run() {
            final Session session = Session.getActiveSession();
            if ((session != null) && session.isOpened()) {
               Bundle b = FacebookUtils.fromHashmapToBundle(params);

               if (methodName.equalsIgnoreCase("apprequests")) {
                  WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity, session, b)).build();
                  requestsDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                     public void onComplete(final Bundle values, final FacebookException error) {
                        String resp = null;
                        // Success needs both no error and a non-empty values Bundle; empty values
                        // with no error are treated as the user closing the dialog. Only the
                        // "request" id is copied into the reply.
                        if (error == null && !values.isEmpty()) {
                           Bundle b = new Bundle();
                           b.putString("request", values.getString("request"));
                           resp = FacebookUtils.fromBundleToJSON(b);
                        } else {
                           if (error != null) {
                              resp = FacebookUtils.fromExceptionToJSON(error);
                           } else {
                              resp = "{\"error\": \"User canceled the dialog\"}";
                           }
                        }
                        
                        final String responseJSON = resp;
                        NativeApplication.getInstance().processEvent(new Runnable() {
                           @Override
                           public void run() {
                              nativeCallCallback(callbackPtr, responseJSON);
                           }
                        });
                     }
                  });
                  requestsDialog.show();

               } else if (methodName.equalsIgnoreCase("feed")) {
                  WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, session, b)).build();
                  feedDialog.setOnCompleteListener(new WebDialog.OnCompleteListener() {
                     public void onComplete(final Bundle values, final FacebookException error) {
                        String resp = null;
                        // Follows the same rule as the requests dialog, but the reply keeps only
                        // "post_id".
                        if (error == null && !values.isEmpty()) {
                           Bundle b = new Bundle();
                           b.putString("post_id", values.getString("post_id"));
                           resp = FacebookUtils.fromBundleToJSON(b);
                        } else {
                           if (error != null) {
                              resp = FacebookUtils.fromExceptionToJSON(error);
                           } else {
                              resp = "{\"error\": \"User canceled the dialog\"}";
                           }
                        }
                        
                        final String responseJSON = resp;
                        NativeApplication.getInstance().processEvent(new Runnable() {
                           @Override
                           public void run() {
                              nativeCallCallback(callbackPtr, responseJSON);
                           }
                        });
                     }
                  });
                  feedDialog.show();
               } else {
                  NativeApplication.getInstance().processEvent(new Runnable() {
                     @Override
                     public void run() {
                        nativeCallCallback(callbackPtr, "{\"error\": \"Invalid uiCall method: "+methodName+"\"}");
                     }
                  });
               }
            } else {
               NativeApplication.getInstance().processEvent(new Runnable() {
                  @Override
                  public void run() {
                     nativeCallCallback(callbackPtr, FacebookUtils.makeJSONError(-1, "User not logged in."));
                  }
               });

            }
         }
      });
   }
   
   /**
    * Runs on the calling thread, unlike most other calls. With an open session, it stores
    * callbackPtr and starts the picker with FRIENDS_PICKER_REQUEST_CODE, and the answer arrives
    * later through handleContent. With no open session, nothing starts and callbackPtr is never
    * called. A second call before the first result replaces the stored pointer, so only the last
    * caller is answered.
    */
   public void showFriendPicker(final long callbackPtr) {
      Session session = Session.getActiveSession();
      if (null != session && session.isOpened()) {
         activityCallback = callbackPtr;
         Session.setActiveSession(session);
         Intent intent = new Intent();
         intent.setData(PickerActivity.FRIEND_PICKER);
         intent.setClass(activity, PickerActivity.class);
         activity.startActivityForResult(intent, FRIENDS_PICKER_REQUEST_CODE);
      }
   }
    
   /**
    * Reads the attribution id from its content provider on the calling thread, returning null when
    * there is nothing to read.
    */
   public String getMobileCookie() {
      String[] projection = new String[]{
              ATTRIBUTION_ID_COLUMN_NAME
      };
      Cursor c = activity.getContentResolver().query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
      try {
         // Only the first row is read; a null cursor or an empty result falls through to return
         // null.
         if (c != null && c.moveToFirst()) {
             return c.getString(c.getColumnIndex(ATTRIBUTION_ID_COLUMN_NAME));
         }
      } finally {
         // Closing in finally releases the cursor on the early return as well.
         if (c != null) {
            c.close();
         }
      }
      return null;
   }

   // Returns true when the result belongs to the friend picker; other results go to the session
   public boolean handleContent(int requestCode, int resultCode, Intent data) {
      boolean result = false;
      if (requestCode == FRIENDS_PICKER_REQUEST_CODE) {
         String responseJSON = null;

         // RESULT_OK uses the picker's own JSON from the "friend_picker_result" extra, or an empty
         // data list when that extra is absent.
         if (resultCode == Activity.RESULT_OK) {
            if (null != data)
               responseJSON = data.getExtras().getString("friend_picker_result");
            if (null == responseJSON)
               responseJSON = FacebookUtils.verifyJSONString("{\"data\":[]}");
         } else if (resultCode == Activity.RESULT_CANCELED) {                   
            // A cancel also prefers the picker's own JSON, and falls back to a canceled-by-user
            // error.
            if (null != data)
               responseJSON = data.getExtras().getString("friend_picker_result");
            if (null == responseJSON)
               responseJSON = FacebookUtils.verifyJSONString("{ error : { code : -1, message: \"Operation canceled by the user\"} }");
         }

         // Only a stored pointer is answered; resetting it to 0 afterwards stops a later result
         // from calling the same pointer a second time.
         if (activityCallback > 0)
            this.nativeCallCallback(activityCallback, responseJSON);
         activityCallback = 0;
         
         result = true;
      } else {
         // Other request codes go to the active session, which is how a login started with
         // openForRead or openForPublish completes; returning false tells the caller the result
         // was not the picker's.
         Session session = Session.getActiveSession();
         if (session != null)
            session.onActivityResult(activity, requestCode, resultCode, data);
      }
      
      return result;
   }

   @SuppressWarnings("unused")
   private boolean isSubsetOf(final Collection<String> subset, final Collection<String> superset) {

      boolean result = true;

      for (final String string : subset) {
         if (!superset.contains(string)) {
            result = false;
            break;
         }
      }
      return result;
   }

   /**
    * Implemented in native code through JNI; receives each reply JSON together with the pointer
    * that the native side originally passed in.
    */
   private native void nativeCallCallback(final long callbackPtr, String responseJSON);
}
