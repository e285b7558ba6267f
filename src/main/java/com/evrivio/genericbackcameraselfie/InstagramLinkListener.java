/*
 * Button listener that logs the click and opens a fixed Instagram profile link through
 * InfoActivity with an ACTION_VIEW intent.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class InstagramLinkListener implements View.OnClickListener {
    final InfoActivity infoActivity;
InstagramLinkListener(InfoActivity activity){this.infoActivity=activity;}
public void onClick(View v) {
            AnalyticsHelper.trackClick(v, infoActivity.getApplication());
            Intent instagramIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/sampleaccount/"));
            // Any failure to start the intent, such as no app for the link, is swallowed, so the
            // tap then does nothing.
            try
            {
              infoActivity.startActivity(instagramIntent);
            }
            catch (Exception e)
            {
            }
          }
    }
