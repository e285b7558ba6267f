/*
 * Click handler that records the click and calls StoreLauncher.openStoreByName with the
 * version_for_market string, so a store name that method does not list opens nothing.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.view.View;

import com.evrivio.backcameraselfie.R;

// Listener for opening app store page
class GoPlayClickListener implements View.OnClickListener {
	final InfoActivity activity;
	GoPlayClickListener(InfoActivity info_activity) {
		activity = info_activity;
	}

	@Override
	public void onClick(View v) {
		AnalyticsHelper.trackClick(v, activity.getApplication());
		Context context = activity.getApplicationContext();
		StoreLauncher.openStoreByName(context, context.getResources().getString(R.string.version_for_market));
	}
}
