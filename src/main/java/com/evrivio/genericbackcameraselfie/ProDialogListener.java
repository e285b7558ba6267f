/*
 * Handles the two buttons of the upgrade dialog: yes opens the store page named by a string
 * resource and closes the dialog, no just closes it.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.view.View;

import com.evrivio.backcameraselfie.R;

class ProDialogListener implements View.OnClickListener {
    final MainActivity mainActivity;
    ProDialogListener(MainActivity activity){this.mainActivity=activity;}

    public void onClick(View v) {
      AnalyticsHelper.trackClick(v, mainActivity.getApplication());
      Context context;
      switch (v.getId()) {
      case R.id.proButtonYes:
        // The application context, not the activity, is passed to the store launcher.
        context = mainActivity.getApplicationContext();
        StoreLauncher.openMarketPage(context, context.getResources().getString(
          R.string.version_for_market));
        mainActivity.proDialog.dismiss();
        break;
      case R.id.proButtonNo:
        mainActivity.proDialog.dismiss();
      }
    }
  }
