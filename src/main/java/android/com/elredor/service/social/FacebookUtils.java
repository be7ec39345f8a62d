package android.com.elredor.service.social;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Conversions between the Facebook SDK's types, the service's types, bundles and the JSON strings
 * that the native callbacks receive. Errors take the form {"error":{"code":…,"message":…}}.
 */
public class FacebookUtils {

   public static String makeJSONError(final int code, final String message) {
      try {
         return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
      } catch (final JSONException e) {
         throw new IllegalArgumentException(e);
      }
   }

   public static String fromExceptionToJSON(final Exception exception) {
      return makeJSONError(-1, exception.getMessage());
   }

   public static String fromFacebookRequestErrorToJSON(final FacebookRequestError error) {
      return makeJSONError(error.getErrorCode(), error.getErrorMessage());
   }

   public static UserInfo fromGraphUserToUserInfo(final GraphUser user) {
      return new UserInfo(user.getId(), user.getName());
   }

   public static UserInfo[] fromGraphUserListToUserInfoArray(final List<GraphUser> users) {
      final UserInfo[] result = new UserInfo[users.size()];
      for (int i = 0; i < result.length; i++) {
         result[i] = fromGraphUserToUserInfo(users.get(i));
      }
      return result;
   }

   /**
    * Parses a JSON object written leniently (unquoted names, single quotes) and gives it back as
    * strict JSON.
    */
   public static String verifyJSONString(final String json) {
      try {
         return new JSONObject(json).toString();
      } catch (final JSONException e) {
         throw new IllegalArgumentException("Not a JSON object: " + json, e);
      }
   }

   /** The feed dialog's parameters: name, caption, description, link and picture, when set. */
   public static Bundle fromMessageToFacebookBundle(final Message message) {
      final HashMap<String, Object> parameters = new HashMap<String, Object>();
      parameters.put("name", message.getName());
      parameters.put("caption", message.getCaption());
      parameters.put("description", message.getDescription());
      parameters.put("link", message.getLink());
      parameters.put("picture", message.getPicture());
      return fromHashmapToBundle(parameters);
   }

   public static String fromImageSizeTypeToFacebookImageSizeString(final SocialService.ImageSizeType imageSize) {
      return imageSize.name().toLowerCase(Locale.US);
   }

   /** Each non-null value becomes its string form; a null map gives an empty bundle. */
   public static Bundle fromHashmapToBundle(final HashMap<String, Object> map) {
      final Bundle bundle = new Bundle();
      if (map != null) {
         for (final Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() != null)
               bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
         }
      }
      return bundle;
   }

   public static String fromBundleToJSON(final Bundle bundle) {
      final JSONObject json = new JSONObject();
      try {
         for (final String key : bundle.keySet()) {
            json.put(key, JSONObject.wrap(bundle.get(key)));
         }
      } catch (final JSONException e) {
         throw new IllegalArgumentException(e);
      }
      return json.toString();
   }
}
