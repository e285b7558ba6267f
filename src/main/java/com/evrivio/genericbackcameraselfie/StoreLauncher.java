/*
 * Opens store and web pages through VIEW intents started with FLAG_ACTIVITY_NEW_TASK, which is
 * required when starting from a non-activity context such as the application context.
 * openStoreByName and openAppPage map a store name to a URL and, on ActivityNotFoundException,
 * open a home page URL from resources instead. isPackageInstalled decides whether
 * openUrlWithFallback uses an app-scheme URL or its web fallback.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.evrivio.backcameraselfie.R;

import java.util.List;

public class StoreLauncher {
	
    /**
     * Adds CATEGORY_BROWSABLE, so only activities that accept browsable links are matched; an
     * ActivityNotFoundException reaches the caller.
     */
    public static void openUrl(Context context, String url) {
    	Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(url));	
		
		context.startActivity(intent);
    }
    
    /**
     * Starts url directly only when the named package is installed, and otherwise hands
     * fallbackUrl to openUrl.
     */
    public static void openUrlWithFallback(Context context, String url, String fallbackUrl) {
    	if(isPackageInstalled(context, "com.slideme.sam.manager")) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse(url));
			context.startActivity(intent);
    	}
    	else {
    		openUrl(context, fallbackUrl);
    	}
    }
    
    /**
     * Same as openUrl but without the browsable category.
     */
    public static void openMarketUrl(Context context, String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setData(Uri.parse(url));
		context.startActivity(i);
    }
    
    /**
     * Names not listed open nothing. An ActivityNotFoundException raised by the fallback in the
     * catch block itself goes to the caller.
     */
    public static void openStoreByName(Context context, String storeName) {
		try {
			if(storeName.equals("play")) {
				StoreLauncher.openMarketUrl(context, "market://search?q=pub:ExampleDev");
			} else if(storeName.equals("slideme")) {
				StoreLauncher.openUrlWithFallback(context, "sam://search?q=pub:ExampleDev", "http://slideme.org/applications/exampledev");
			} else if(storeName.equals("amazon")) {
				StoreLauncher.openUrl(context, "http://www.amazon.com/gp/mas/dl/android?p=com.evrivio.talking.photos&showAll=1");
			} else if(storeName.equals("androidpit")) {
				StoreLauncher.openUrl(context, "http://www.androidpit.com/developer/0000000/exampledev");
			} else if(storeName.equals("appsopera")) {
				StoreLauncher.openUrl(context, "http://apps.opera.com/en_si/catalog.php?search=exampledev");
			} else if(storeName.equals("mobango")) {
				StoreLauncher.openUrl(context, "http://www.mobango.com/exampledev/?username=ExampleDev&type=user");
			} 
		} catch (ActivityNotFoundException anfe) {
			StoreLauncher.openUrl(context, context.getResources().getString(R.string.url_home_page_download));
		}
    }
    
    /**
     * Opens the pro version's page in the named store, with openAppPage's fallbacks.
     */
    public static void openMarketPage(Context context, String storeName) {
		openAppPage(context, storeName);
    }
    
    /**
     * Unlike openStoreByName, any name not listed, including "appsopera", falls through to the
     * default market URL; on ActivityNotFoundException it opens url_home_page instead.
     */
    public static void openAppPage(Context context, String storeName) {
		try {
			if(storeName.equals("play")) {
				StoreLauncher.openMarketUrl(context, "market://details?id=com.evrivio.backcameraselfiepro");
			} else if(storeName.equals("slideme")) {
				StoreLauncher.openUrlWithFallback(context, "sam://details?id=com.evrivio.backcameraselfiepro", "http://slideme.org/app/com.evrivio.backcameraselfiepro");
			} else if(storeName.equals("amazon")) {
				StoreLauncher.openUrl(context, "http://www.amazon.com/gp/mas/dl/android?p=com.evrivio.backcameraselfiepro");
			} else if(storeName.equals("androidpit")) {
				StoreLauncher.openUrl(context, "http://www.androidpit.com/en/android/market/apps/app/com.evrivio.backcameraselfiepro");
			} else if(storeName.equals("mobango")) {
				StoreLauncher.openUrl(context, "http://www.mobango.com/back-camera-selfie-voice-guide/?cid=1914988&catid=11");
			} else {
				StoreLauncher.openMarketUrl(context, "market://details?id=com.evrivio.backcameraselfiepro");
			}
		} catch (ActivityNotFoundException anfe) {
			StoreLauncher.openUrl(context, context.getResources().getString(R.string.url_home_page));
		}
    }
    
    /**
     * Scans the name of every installed package in turn; returns false for a null name or a null
     * list.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
    	
	    PackageManager pm = context.getPackageManager();
	    List<PackageInfo> pkgList = pm.getInstalledPackages(0);
	    if(pkgList != null && packageName != null) {
			for (PackageInfo pi : pkgList){
				if (packageName.equals(pi.packageName)){
					return true;
				}
			}
	    }
		return false;
	}
}
