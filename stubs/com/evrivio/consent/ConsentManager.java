package com.evrivio.consent;

import android.app.Activity;

/**
 * Stand-in for the ad-consent service, which is not rebuilt here. It asks nothing and lets the
 * main screen's onStart run, as BannerAd and AnalyticsHelper stand in for the ad and analytics
 * services.
 */
public class ConsentManager {
	public static void requestConsent(Activity activity) {}
}
