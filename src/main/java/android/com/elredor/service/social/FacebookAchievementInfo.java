package android.com.elredor.service.social;

/**
 * An achievement of the Facebook service.
 */
public class FacebookAchievementInfo extends AchievementInfo {
}
