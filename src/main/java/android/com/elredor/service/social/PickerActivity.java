/*
 * Shows the signed-in user's friends as check boxes and returns the checked ones as the activity
 * result. onCreate builds a Done button above a scrolling column, then starts an asynchronous
 * friends request on the active session. The request's callback either fills the column, one box
 * per friend, or finishes at once with the error. Done reads the boxes back in order and finishes
 * with the checked friends as JSON text.
 */
package android.com.elredor.service.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Lists the signed-in user's friends, each with a check box, and a Done button. Done returns
 * RESULT_OK with the extra "friend_picker_result" = {"data":[{"id":…,"name":…}, …]} of the picked
 * friends. Back returns RESULT_CANCELED; so does a failed friends request, with its error JSON as
 * the extra.
 */
public class PickerActivity extends Activity {

   public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");
   public static final String RESULT_EXTRA = "friend_picker_result";

   private LinearLayout friendsLayout;

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      final LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      final Button done = new Button(this);
      done.setText("Done");
      done.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(final View view) {
            finishWithPickedFriends();
         }
      });
      layout.addView(done);
      // friendsLayout must hold only CheckBox children, because finishWithPickedFriends casts
      // every child; only the request callback adds to it.
      friendsLayout = new LinearLayout(this);
      friendsLayout.setOrientation(LinearLayout.VERTICAL);
      final ScrollView scrollView = new ScrollView(this);
      scrollView.addView(friendsLayout);
      layout.addView(scrollView);
      setContentView(layout);

      // The request runs asynchronously. If Done is pressed before the callback fills the column,
      // there are no children and the result is {"data":[]}.
      Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
         @Override
         public void onCompleted(final List<GraphUser> users, final Response response) {
            // On error no boxes are added, and the caller gets RESULT_CANCELED with the converted
            // error in place of a friend list.
            if (response.getError() != null) {
               setResult(RESULT_CANCELED, new Intent().putExtra(RESULT_EXTRA, FacebookUtils.fromFacebookRequestErrorToJSON(response.getError())));
               finish();
               return;
            }
            for (final GraphUser user : users) {
               final CheckBox checkBox = new CheckBox(PickerActivity.this);
               checkBox.setText(user.getName());
               // The tag carries the GraphUser to finishWithPickedFriends, which reads the id and
               // name back from it.
               checkBox.setTag(user);
               friendsLayout.addView(checkBox);
            }
         }
      }).executeAsync();
   }

   private void finishWithPickedFriends() {
      final JSONArray picked = new JSONArray();
      try {
         // Children are read in the order they were added, so the picked array keeps the order of
         // the friends list. For example, boxes Bob and Cy with only Cy checked give
         // {"data":[{"id":"102","name":"Cy"}]}.
         for (int i = 0; i < friendsLayout.getChildCount(); i++) {
            final CheckBox checkBox = (CheckBox) friendsLayout.getChildAt(i);
            if (checkBox.isChecked()) {
               final GraphUser user = (GraphUser) checkBox.getTag();
               picked.put(new JSONObject().put("id", user.getId()).put("name", user.getName()));
            }
         }
         setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA, new JSONObject().put("data", picked).toString()));
      } catch (final JSONException e) {
         throw new IllegalStateException(e);
      }
      // finish comes after setResult, so the caller receives RESULT_OK together with the extra.
      finish();
   }
}
