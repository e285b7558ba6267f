/*
 * Click handler for InfoActivity that records the click through AnalyticsHelper, then opens the
 * url_home_page_contact string in a viewing activity. Any exception while parsing the string or
 * starting the intent, not only a missing handler, becomes a long toast with the error_url text.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.evrivio.backcameraselfie.R;

// Listener for opening the contact page
class ContactClickListener implements View.OnClickListener {
	final InfoActivity activity;
	ContactClickListener(InfoActivity info_activity) {
		activity = info_activity;
	}

	@Override
	public void onClick(View v) {
		AnalyticsHelper.trackClick(v, activity.getApplication());
		try {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.url_home_page_contact)));
	    	activity.startActivity(viewIntent);
		}
		catch(Exception e) {
			MainActivity.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.error_url), Toast.LENGTH_LONG);
		}
	}
}
