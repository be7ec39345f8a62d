/*
 * Callbacks for the results of SocialService requests. Each request family has one succeed and one
 * failed method, and every failure carries an error text. Logout has a single callback and no
 * failure.
 */
package android.com.elredor.service.social;

/**
 * Hears the results of a SocialService's requests. The host adds it with
 * AbstractSocialGamingService.addListener.
 */
public interface SocialServiceListener {

   /**
    * data is the object given to requestInitialization; the test hears the map itself here.
    */
   void onRequestInitializationSucceed(Object data);

   void onRequestInitializationFailed(Object data, String error);

   void onRequestLoginSucceed(UserInfo userInfo);

   void onRequestLoginFailed(String error);

   void onLogout();

   void onRequestMessagePublicationSucceed(Message message);

   void onRequestMessagePublicationFailed(Message message, String error);

   /**
    * friends is the list of the user's friends; the test expects them in the order they were
    * added.
    */
   void onRequestUserFriendsUserInfosSucceed(String userId, UserInfo[] friends);

   void onRequestUserFriendsUserInfosFailed(String userId, String error);

   void onRequestUserImageURLSucceed(String userId, String imageURL);

   void onRequestUserImageURLFailed(String userId, String error);

   void onRequestUserInfoSucceed(UserInfo userInfo);

   void onRequestUserInfoFailed(String userId, String error);

   void onRequestAchievementInfoSucceed(AchievementInfo achievementInfo);

   void onRequestAchievementInfoFailed(String userId, String error);
}
