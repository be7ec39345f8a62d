/*
 * Declares the calls the engine makes on a social gaming service. The state queries answer at
 * once. The request methods return nothing; their results come later through a
 * SocialServiceListener's succeed and failed callbacks. Besides user, friends, image and message
 * requests, it covers achievements, leaderboard scores and their views. SocialServiceListener
 * declares no result callbacks for the score and all-achievements requests.
 */
package android.com.elredor.service.social;

/**
 * A social gaming service as the engine calls it. Results come back through the
 * SocialServiceListener that the host adds to the service.
 */
public interface SocialService {

   /**
    * Picture size for requestUserImageURL; the test expects SMALL to appear as type=small in the
    * returned address.
    */
   public enum ImageSizeType {
      SMALL, NORMAL, LARGE, SQUARE
   }

   UserInfo getLoggedInUserInfo();

   boolean isInitialized();

   boolean isLoggedIn();

   /**
    * Takes a plain Object; the test expects a failure unless it is a map holding the service's
    * applicationID.
    */
   void requestInitialization(Object data);

   void requestLogin();

   void requestLogout();

   void requestMessagePublicationWithDialog(Message message);

   void requestUserFriendsUserInfos(String userId);

   void requestUserImageURL(ImageSizeType imageSize, String userId);

   void requestUserInfo(String userId);

   void requestAchievementInfo(String achievementID);

   void requestAllAchievements();

   void requestUserAchievements(String userID);

   void requestUserAndFriendsScores(String leaderboardID, String userID);

   void requestUserScore(String leaderboardID, String userID);

   void resetUserAchievements(String userID);

   void submitUserAchievement(String achievementID, String userID);

   void submitUserScore(double score, String leaderboardID, String userID);

   void showLeaderboardView(String leaderboardID);

   void showUserAchievementsView(String userID);
}
