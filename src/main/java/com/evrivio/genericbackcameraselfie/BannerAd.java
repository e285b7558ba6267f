/*
 * Banner ad holder with a constructor plus load, attachToLayout and destroy, all with empty
 * bodies, so none of them has any effect.
 */
package com.evrivio.genericbackcameraselfie;

import android.app.Activity;
import android.widget.FrameLayout;

public class BannerAd {
	
	public BannerAd(Activity activity, FrameLayout ad_layout) {}
	
	public void load() {}
	
	public void attachToLayout(FrameLayout ad_layout) {}
	
	public void destroy() {}
}
