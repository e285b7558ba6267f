/*
 * Click handler that records the click, then passes the version_for_market string as the store
 * name to StoreLauncher.openMarketPage, which delegates to openAppPage; InfoActivity attaches it
 * only when enable_advancedfeatures is not "true".
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.view.View;

import com.evrivio.backcameraselfie.R;

// Get premium
class DownloadProClickListener implements View.OnClickListener {
	final InfoActivity activity;
	DownloadProClickListener(InfoActivity info_activity) {
		activity = info_activity;
	}

	@Override
	public void onClick(View v) {
		AnalyticsHelper.trackClick(v, activity.getApplication());
		Context context = activity.getApplicationContext();
		// Opens the pro version's store page for version_for_market.
		StoreLauncher.openMarketPage(context, context.getResources().getString(R.string.version_for_market));
	}
}
