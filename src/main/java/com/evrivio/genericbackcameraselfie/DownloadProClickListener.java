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
		// openMarketPage has an empty body, so this click only records analytics.
		StoreLauncher.openMarketPage(context, context.getResources().getString(R.string.version_for_market));
	}
}
