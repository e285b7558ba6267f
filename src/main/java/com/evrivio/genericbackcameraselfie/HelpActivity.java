/*
 * Shows the help layout full screen without a title bar and reports the screen to analytics,
 * setting tracking up on create, starting it on start and stopping it on stop.
 */
package com.evrivio.genericbackcameraselfie;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.evrivio.backcameraselfie.R;

/**
 * Tells how the app is used; started from the main screen's help button.
 */
public class HelpActivity extends Activity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title request and the full-screen flags both come before setContentView, because a
		// window's features must be requested before its content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.activity_help);

		AnalyticsHelper.initTracking(this, getApplication());
	}

    @Override
    protected void onStart() {
    	super.onStart();
		AnalyticsHelper.startTracking(this);
    }

    @Override
    protected void onStop() {
		AnalyticsHelper.stopTracking(this);
    	super.onStop();
    }
}
