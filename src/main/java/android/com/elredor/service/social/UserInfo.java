package android.com.elredor.service.social;

/**
 * A user of the social service, by id and name.
 */
public class UserInfo {

   private final String userID;
   private final String userName;

   public UserInfo(final String userID, final String userName) {
      this.userID = userID;
      this.userName = userName;
   }

   public String getUserID() {
      return userID;
   }

   public String getUserName() {
      return userName;
   }
}
