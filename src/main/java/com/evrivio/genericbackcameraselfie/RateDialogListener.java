/*
 * Handles the rating dialog's three buttons. Each one dismisses the dialog and finishes the
 * activity, and they differ only in the rating flags they change first.
 */
package com.evrivio.genericbackcameraselfie;

import android.view.View;

import com.evrivio.backcameraselfie.R;

class RateDialogListener implements View.OnClickListener {
    final MainActivity mainActivity;
    RateDialogListener(MainActivity activity){this.mainActivity=activity;}

    public void onClick(View v)
    {
      AnalyticsHelper.trackClick(v, mainActivity.getApplication());
      String storeName;
      switch (v.getId()) {
      case R.id.raButtonYesRate:
        storeName = mainActivity.getResources().getString(R.string.version_for_market);
        StoreLauncher.openAppPage(mainActivity, storeName);
        AnalyticsHelper.logEvent("intent_action", "action_view", "raButtonYesRate_" + storeName, null, mainActivity.getApplication());
        // Rating turns the prompt off for good.
        MainActivity.showEvalPrompt = false;
        mainActivity.rateDialog.dismiss();
        mainActivity.finish();
        break;
      case R.id.raButtonNeverRate:
        MainActivity.showEvalPrompt = false;
        // Never also turns the prompt off and sets the start count back to 1.
        MainActivity.appStartCount = 1;
        mainActivity.rateDialog.dismiss();
        mainActivity.finish();
        break;
      // Not now changes no flag, so the prompt can appear again.
      case R.id.raButtonNoRate:
        mainActivity.rateDialog.dismiss();
        mainActivity.finish();
      }
    }
  }
