package android.com.elredor.service.social;

/**
 * An achievement as a social service reports it. The Facebook service reports none yet.
 */
public class AchievementInfo {
}
