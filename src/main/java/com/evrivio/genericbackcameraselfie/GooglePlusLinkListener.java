/*
 * Button listener that logs the click and opens a fixed Google+ profile link through InfoActivity
 * with an ACTION_VIEW intent.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class GooglePlusLinkListener implements View.OnClickListener {
    final InfoActivity infoActivity;
GooglePlusLinkListener(InfoActivity activity){this.infoActivity=activity;}
public void onClick(View v) {
            AnalyticsHelper.trackClick(v, infoActivity.getApplication());
            Intent googlePlusIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/+SampleAccount"));
            // Any failure to start the intent, such as no app for the link, is swallowed, so the
            // tap then does nothing.
            try
            {
              infoActivity.startActivity(googlePlusIntent);
            }
            catch (Exception e)
            {
            }
          }
    }
