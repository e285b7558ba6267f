/*
 * Pins the activity to its current orientation and can release it again. Below API 9 it requests
 * plain landscape or portrait based on the current configuration; from 9 to 17 it uses the sensor
 * variants, which still allow the 180-degree flip; from 18 on, SCREEN_ORIENTATION_LOCKED keeps
 * whatever rotation is showing. unlockOrientation returns to unspecified.
 */
package com.evrivio.genericbackcameraselfie;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;

public class OrientationLock {
	public static void lockOrientation(Activity activity) {
		int currentOrientation = activity.getResources().getConfiguration().orientation;
	    if(Build.VERSION.SDK_INT < 9) {
	        activity.setRequestedOrientation((currentOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 
	        	ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : 
	        	ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }
	    else if(Build.VERSION.SDK_INT < 18) {
	        activity.setRequestedOrientation((currentOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 
		        	ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : 
		        	ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	    }
	    else {
	        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	    }

	}

	public static void unlockOrientation(Activity activity) {
	    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
