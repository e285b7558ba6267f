/*
 * Full-screen screen of links. It binds the buttons and logos from activity_info to click
 * listeners that open store pages, web pages and social profiles, hides downloadProButton when
 * enable_advancedfeatures is "true", and reports its lifecycle to the AnalyticsHelper hooks.
 */
package com.evrivio.genericbackcameraselfie;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.evrivio.backcameraselfie.R;

@SuppressWarnings("deprecation")
public class InfoActivity extends Activity {

	// Cross app
	
	private static Context appContext;
	
	// Cross app
	
	Button downloadProButton;
	Button goPlayButton;
	Button rateItButton;
	Button webPageButton;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Created during construction with this activity, before onCreate runs; each listener stores
	 * the reference and uses it only when a click arrives.
	 */
	public View.OnClickListener facebookListener = new FacebookClickListener(this);
	public View.OnClickListener pinterestListener = new PinterestClickListener(this);
	public View.OnClickListener instagramListener = new InstagramLinkListener(this);
	public View.OnClickListener googlePlusListener = new GooglePlusLinkListener(this);
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must be called before setContentView, so the window setup comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    setContentView(R.layout.activity_info);
		
        // Cross app
	    
		appContext = getApplicationContext();
		
		downloadProButton = (Button) findViewById(R.id.btn_download_pro);
		
        // The resource is compared as the exact text "true"; any other value shows the button and
        // attaches DownloadProClickListener.
        if(getResources().getString(R.string.enable_advancedfeatures).equals("true")) {
        	downloadProButton.setVisibility(View.GONE);
        }
        else {
        	downloadProButton.setVisibility(View.VISIBLE);
        	downloadProButton.setOnClickListener(new DownloadProClickListener(this));
        }
	    
        goPlayButton = (Button) findViewById(R.id.btn_goplay);
        goPlayButton.setOnClickListener(new GoPlayClickListener(this));
        
        rateItButton = (Button) findViewById(R.id.btn_rateit);
        rateItButton.setOnClickListener(new RateItClickListener(this));
        
        webPageButton = (Button) findViewById(R.id.btn_app_web_page);
        // This button opens the url_home_page_contact link through ContactClickListener.
        webPageButton.setOnClickListener(new ContactClickListener(this));
        
        // Rest of the menu
	    
        final ImageView homeLogo = (ImageView) findViewById(R.id.ivh1_evrivio);
        homeLogo.setOnClickListener(new HomePageClickListener(this));
      	
    	final ImageView fbLogo = (ImageView) findViewById(R.id.ivh1_facebook);
    	fbLogo.setOnClickListener(facebookListener);
    	
    	final ImageView pinLogo = (ImageView) findViewById(R.id.ivh1_pinterest);
    	pinLogo.setOnClickListener(pinterestListener);
    	
    	final ImageView instaLogo = (ImageView) findViewById(R.id.ivh1_instagram);
    	instaLogo.setOnClickListener(instagramListener);
    	
    	final ImageView gplusLogo = (ImageView) findViewById(R.id.ivh1_google_plus);
    	gplusLogo.setOnClickListener(googlePlusListener);
	  
		// Init analytics
		
		AnalyticsHelper.initTracking(this, getApplication());	
	}
    
    /**
     * startTracking runs after super.onStart and stopTracking before super.onStop, so the tracking
     * calls fall inside the started period.
     */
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
