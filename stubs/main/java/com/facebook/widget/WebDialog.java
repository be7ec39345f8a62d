package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK (sign-in stand-in, not the SDK): a plain dialog that shows the
 * parameters with Send and Cancel. Send posts them to the user's feed or apprequests in the
 * stand-in's Graph and completes with the new object's id (as "post_id" or "request"), or with the
 * request's error; Cancel (or back) completes with an empty bundle.
 */
public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private final String action;
		private final String resultKey;
		private OnCompleteListener listener;

		Builder(Context context, Session session, Bundle parameters, String action, String resultKey) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
			this.action = action;
			this.resultKey = resultKey;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			WebDialog dialog = new WebDialog(this);
			dialog.setOnCompleteListener(listener);
			return dialog;
		}
	}

	public static class FeedDialogBuilder extends Builder {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, parameters, "feed", "post_id");
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, parameters, "apprequests", "request");
		}
	}

	private OnCompleteListener listener;

	private WebDialog(final Builder builder) {
		super(builder.context);
		LinearLayout layout = new LinearLayout(builder.context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(builder.context);
		text.setText(builder.action + " " + builder.parameters.keySet());
		layout.addView(text);
		Button send = new Button(builder.context);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
				// The SDK's dialog loads a Facebook web page and reads its result from there; here
				// a Graph POST to me/ plus the action stands in for it, and the dialog is gone
				// before the answer comes.
				new Request(builder.session, "me/" + builder.action, builder.parameters, HttpMethod.POST, new Request.Callback() {
					public void onCompleted(Response response) {
						if (response.getError() != null) {
							complete(null, new FacebookException(response.getError().getErrorMessage()));
						} else {
							Bundle values = new Bundle();
							values.putString(builder.resultKey, (String) response.getGraphObject().getProperty("id"));
							complete(values, null);
						}
					}
				}).executeAsync();
			}
		});
		layout.addView(send);
		Button cancel = new Button(builder.context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				cancel();
			}
		});
		layout.addView(cancel);
		// Back or Cancel completes with an empty bundle and no error here, whereas the SDK's
		// WebDialog reports a FacebookOperationCanceledException as the error when the dialog is
		// cancelled.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				complete(new Bundle(), null);
			}
		});
		setContentView(layout);
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	private void complete(Bundle values, FacebookException error) {
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}
}
