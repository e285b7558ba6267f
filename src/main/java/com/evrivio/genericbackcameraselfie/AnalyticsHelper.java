/*
 * Static tracking hooks whose bodies are all empty, so each call returns at once with no effect;
 * InfoActivity calls initTracking in onCreate, trackClick from its listeners, startTracking in
 * onStart and stopTracking in onStop.
 */
package com.evrivio.genericbackcameraselfie;

import android.app.Activity;
import android.app.Application;
import android.view.View;

public class AnalyticsHelper {
	public static void stopTracking(Activity activity) {}
	public static void initTracking(Activity activity, Application application) {}
	public static void trackClick(View view, Application application) {}
	public static void logEvent(String category, String action, String label, Long value, Application application) {}
	public static void logError(String threadName, Throwable exception, String exceptPoint, Application application) {}
	public static void startTracking(Activity activity) {}
}
