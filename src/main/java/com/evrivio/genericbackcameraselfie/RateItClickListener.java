/*
 * Click handler that records the click and calls StoreLauncher.openAppPage with the
 * version_for_market string, where unlisted store names fall back to the default market page.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.view.View;

import com.evrivio.backcameraselfie.R;

// Listener for rating app
class RateItClickListener implements View.OnClickListener {
	final InfoActivity activity;
	RateItClickListener(InfoActivity info_activity) {
		activity = info_activity;
	}

	@Override
	public void onClick(View v) {
		AnalyticsHelper.trackClick(v, activity.getApplication());
		Context context = activity.getApplicationContext();
		StoreLauncher.openAppPage(context, context.getResources().getString(R.string.version_for_market));
	}
}
