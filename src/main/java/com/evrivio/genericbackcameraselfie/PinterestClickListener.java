/*
 * Click handler that records the click and opens a fixed web profile URL; any exception from
 * starting the activity is caught and ignored, so nothing is shown.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class PinterestClickListener implements View.OnClickListener {
	final InfoActivity activity;
	PinterestClickListener(InfoActivity info_activity) {
		activity = info_activity;
	}
	@Override
	public void onClick(View v) {
		AnalyticsHelper.trackClick(v, activity.getApplication());
		Intent pinterestIntent = new Intent(Intent.ACTION_VIEW , Uri.parse("http://www.pinterest.com/exampledev/"));
		try {
			activity.startActivity(pinterestIntent);
		} catch (Exception e) {
			
		}
	}
}
