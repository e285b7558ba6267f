/*
 * Click handler that records the click and opens the url_home_page string in a viewing activity.
 * Only ActivityNotFoundException is caught and shown as a long error_url toast, and other
 * exceptions reach the caller, unlike ContactClickListener, which catches every exception.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.evrivio.backcameraselfie.R;

// Listener for opening homepage
class HomePageClickListener implements View.OnClickListener {
	final InfoActivity activity;
	HomePageClickListener(InfoActivity info_activity) {
		activity = info_activity;
	}

	@Override
	public void onClick(View v) {
		AnalyticsHelper.trackClick(v, activity.getApplication());
		try {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.url_home_page)));
			activity.startActivity(viewIntent);
		} catch (ActivityNotFoundException anfe) {
			MainActivity.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.error_url), Toast.LENGTH_LONG);
		}
	}
}
