package com.evrivio.genericbackcameraselfie;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the Instagram profile page through whatever app handles a VIEW intent for its URL.
 */
class InstagramLinkListener implements View.OnClickListener {
    final InfoActivity infoActivity;
InstagramLinkListener(InfoActivity activity){this.infoActivity=activity;}
public void onClick(View v) {
            AnalyticsHelper.trackClick(v, infoActivity.getApplication());
            Intent localIntent2 = new Intent("android.intent.action.VIEW", Uri.parse("http://instagram.com/sampleaccount/"));
            // A missing handler or any start failure is swallowed, so the tap does nothing instead
            // of crashing.
            try
            {
              infoActivity.startActivity(localIntent2);
              return;
            }
            catch (Exception localException2)
            {
            }
            return;
          }
    }
