/*
 * Click handler that records the click and first tries a profile URI with an app scheme; if
 * starting that throws, it retries with a web URL, and a failure of that second attempt reaches
 * the caller.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class FacebookClickListener implements View.OnClickListener {
	final InfoActivity activity;
	FacebookClickListener(InfoActivity info_activity) {
		activity = info_activity;
	}
	@Override
	public void onClick(View v) {
		AnalyticsHelper.trackClick(v, activity.getApplication());
		Intent facebookIntent = new Intent(Intent.ACTION_VIEW , Uri.parse("fb://profile/000000000000000"));
		try {
			activity.startActivity(facebookIntent);
		} catch (Exception e) {
			facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleDev"));
		    activity.startActivity(facebookIntent);
		}
	}
}
