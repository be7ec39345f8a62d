package com.burstly.lib.conveniencelayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;

/**
 * Stand-in for the Burstly SDK's interstitial: showAd uses a cached ad up and shows a plain
 * full-screen dialog, the placeholder over a Close button; its dismissal tells the listeners
 * onDismissFullscreen. The last flag (the callers pass false) is taken and not used.
 */
public class BurstlyInterstitial extends BurstlyBaseAd {

	public BurstlyInterstitial(Activity activity, String zoneId, String name, boolean flag) {
		super(activity, zoneId, name);
	}

	public void showAd() {
		if (!takeCachedAd()) {
			return;
		}
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(placeholder(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button close = new Button(activity);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		content.addView(close);
		dialog.setContentView(content);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dismissed) {
				for (IBurstlyListener listener : listeners()) {
					listener.onDismissFullscreen(BurstlyInterstitial.this, new AdDismissFullscreenEvent());
				}
			}
		});
		dialog.show();
	}
}
