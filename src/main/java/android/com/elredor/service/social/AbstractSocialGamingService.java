/*
 * Holds the host's listeners in a copy-on-write list and fans each request's result out to them.
 * Subclasses call the protected notify methods when a request finishes. Each request kind has a
 * Succeed and a Failed method; logout has just one.
 */
package android.com.elredor.service.social;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the social gaming services: each notifyOn... method hands its result to every listener
 * the host has added, in the order they were added.
 */
public abstract class AbstractSocialGamingService implements SocialService {

   /**
    * Copy-on-write, so each notify loop walks a snapshot: a listener added during a notification
    * is first called on the next one, and adding never throws ConcurrentModificationException.
    */
   private final List<SocialServiceListener> listeners = new CopyOnWriteArrayList<SocialServiceListener>();

   /**
    * There is no duplicate check: a listener added twice is called twice per notification.
    */
   public void addListener(final SocialServiceListener listener) {
      listeners.add(listener);
   }

   /**
    * The loop does not catch anything, so a listener that throws stops every listener added after
    * it.
    */
   protected void notifyOnRequestInitializationSucceed(final Object data) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestInitializationSucceed(data);
   }

   /**
    * Both arguments go unchanged to each listener; data is whatever the subclass passes.
    */
   protected void notifyOnRequestInitializationFailed(final Object data, final String error) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestInitializationFailed(data, error);
   }

   /**
    * userInfo is passed as given, so every listener gets the same object.
    */
   protected void notifyOnRequestLoginSucceed(final UserInfo userInfo) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestLoginSucceed(userInfo);
   }

   protected void notifyOnRequestLoginFailed(final String error) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestLoginFailed(error);
   }

   /**
    * Logout carries no data and has no failure counterpart.
    */
   protected void notifyOnLogout() {
      for (SocialServiceListener listener : listeners)
         listener.onLogout();
   }

   protected void notifyOnRequestMessagePublicationSucceed(final Message message) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestMessagePublicationSucceed(message);
   }

   protected void notifyOnRequestMessagePublicationFailed(final Message message, final String error) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestMessagePublicationFailed(message, error);
   }

   /**
    * The whole friends array is handed to each listener.
    */
   protected void notifyOnRequestUserFriendsUserInfosSucceed(final String userId, final UserInfo[] friends) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestUserFriendsUserInfosSucceed(userId, friends);
   }

   protected void notifyOnRequestUserFriendsUserInfosFailed(final String userId, final String error) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestUserFriendsUserInfosFailed(userId, error);
   }

   protected void notifyOnRequestUserImageURLSucceed(final String userId, final String imageURL) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestUserImageURLSucceed(userId, imageURL);
   }

   protected void notifyOnRequestUserImageURLFailed(final String userId, final String error) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestUserImageURLFailed(userId, error);
   }

   protected void notifyOnRequestUserInfoSucceed(final UserInfo userInfo) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestUserInfoSucceed(userInfo);
   }

   protected void notifyOnRequestUserInfoFailed(final String userId, final String error) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestUserInfoFailed(userId, error);
   }

   protected void notifyOnRequestAchievementInfoSucceed(final AchievementInfo achievementInfo) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestAchievementInfoSucceed(achievementInfo);
   }

   /**
    * The failure carries a user id and an error, not an AchievementInfo.
    */
   protected void notifyOnRequestAchievementInfoFailed(final String userId, final String error) {
      for (SocialServiceListener listener : listeners)
         listener.onRequestAchievementInfoFailed(userId, error);
   }
}
