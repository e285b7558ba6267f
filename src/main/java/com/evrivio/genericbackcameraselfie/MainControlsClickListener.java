/*
 * Handles every button on the main camera screen with one switch on the view id, after logging the
 * click. The flash cases set a mode and push it to the camera. The accept, share and print cases
 * finish with the captured photo: they return it to a calling app or save, share or print the
 * file, recycle capturedBitmap and, for accept and print, restart the preview. The remaining cases
 * toggle popup panels, switch camera, open other activities, or flip detection and edit settings.
 * All state sits in MainActivity fields and its static settings, several of which
 * CameraPreviewView reads on each frame.
 */
package com.evrivio.genericbackcameraselfie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evrivio.backcameraselfie.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class MainControlsClickListener implements View.OnClickListener {
    final MainActivity mainActivity;
    MainControlsClickListener(MainActivity activity){this.mainActivity=activity;}

    public void onClick(View v)
    {
      AnalyticsHelper.trackClick(v, mainActivity.getApplication());
      // An id with no matching case changes nothing beyond the logged click.
      switch (v.getId()) {
      case R.id.btl3_flash_off:
        mainActivity.flashButton.setSelected(false);
        mainActivity.flashLayout.setVisibility(View.GONE);
        MainActivity.flashMode = "off";
        // Each flash case stores the mode in the static flashMode and passes it to
        // cameraSettings.selectFlashMode. The on and auto cases also pass the other mode. The
        // result goes to updateFlashIcon, and cameraSettings' parameters are then applied to the
        // camera.
        mainActivity.updateFlashIcon(mainActivity.cameraSettings.selectFlashMode(new String[] { MainActivity.flashMode }));
        mainActivity.cameraDevice.setParameters(mainActivity.cameraSettings.getParameters());
        break;
      case R.id.btl3_flash_on:
    	  mainActivity.flashButton.setSelected(false);
          mainActivity.flashLayout.setVisibility(View.GONE);
        MainActivity.flashMode = "on";
        // The candidate list here is on, then auto; the auto case below gives auto, then on.
        mainActivity.updateFlashIcon(mainActivity.cameraSettings.selectFlashMode(new String[] { MainActivity.flashMode, "auto" }));
        mainActivity.cameraDevice.setParameters(mainActivity.cameraSettings.getParameters());
        break;
      case R.id.btl3_flash_auto:
    	  mainActivity.flashButton.setSelected(false);
          mainActivity.flashLayout.setVisibility(View.GONE);
        MainActivity.flashMode = "auto";
        mainActivity.updateFlashIcon(mainActivity.cameraSettings.selectFlashMode(new String[] { MainActivity.flashMode, "on" }));
        mainActivity.cameraDevice.setParameters(mainActivity.cameraSettings.getParameters());
        break;
      case R.id.btl1s_cancel:
    	  mainActivity.discardPhoto();
        break;
      case R.id.btl1s_accept:
    	  // Listeners are cleared before the photo is handled; the camera branch sets them again
    	  // once the preview is back.
    	  mainActivity.clearClickListeners();
        // Launched by another app with ACTION_IMAGE_CAPTURE, the photo goes back to that app and
        // the activity finishes; otherwise the saved file is announced and the camera screen
        // returns.
        if ((mainActivity.launchIntent != null) && (mainActivity.launchIntent.getAction() != null) && (mainActivity.launchIntent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)))
        {
          Uri outputUri = mainActivity.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
          if (outputUri != null)
          {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The whole bitmap is compressed to JPEG at quality 100 in memory first, then written
            // to the caller's URI in one write.
            mainActivity.capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
            // The stream is closed by try-with-resources; on an IOException a toast is shown and
            // no OK result is set.
            try (OutputStream out = mainActivity.getContentResolver().openOutputStream(outputUri))
            {
              out.write(jpeg.toByteArray());
              // Only a photo that reached the caller's address is reported OK.
              mainActivity.setResult(Activity.RESULT_OK);
            }
            catch (IOException e)
            {
              AnalyticsHelper.logError(Thread.currentThread().getName(), e, "exceptPoint1", mainActivity.getApplication());
              MainActivity.showToast(mainActivity, mainActivity.getResources().getString(R.string.error_not_enough_memory), Toast.LENGTH_LONG);
            }
            // This event is logged whether the write succeeded or failed.
            AnalyticsHelper.logEvent("intent_action", "image_capture", "URI_response_to_other_app", null, mainActivity.getApplication());
          }
          else
          {
            AnalyticsHelper.logEvent("intent_action", "image_capture", "nonURI_response_to_other_app", null, mainActivity.getApplication());
            // Without EXTRA_OUTPUT, the full captured bitmap is sent back inline in the "data"
            // extra.
            mainActivity.setResult(Activity.RESULT_OK, new Intent("inline-data").putExtra("data", mainActivity.capturedBitmap));
          }

          // The bitmap is recycled only after it has been compressed; an inline result keeps it
          // for the caller.
          if (outputUri != null && mainActivity.capturedBitmap != null) {
            mainActivity.capturedBitmap.recycle();
          }
          mainActivity.capturedBitmap = null;
          mainActivity.finish();
        }
        else
        {
          // tempFile is the file PictureTakenCallback wrote; its path is shown in the toast and
          // passed to the media scanner.
          if (mainActivity.tempFile != null) {
            MainActivity.showToast(mainActivity, mainActivity.getResources().getString(R.string.successful_store_to_sd) + mainActivity.tempFile.toString(), Toast.LENGTH_LONG);
            mainActivity.scanPicture(mainActivity.tempFile.getAbsolutePath());
          }
          if (mainActivity.capturedBitmap != null) {
            mainActivity.capturedBitmap.recycle();
          }
          mainActivity.capturedBitmap = null;

          mainActivity.showMainControls();
          try
          {
        	  // The preview callback is attached before startPreview, so face detection resumes
        	  // with the first new frames.
        	  mainActivity.cameraDevice.setPreviewCallback(mainActivity.previewSurface);
        	  mainActivity.cameraDevice.startPreview();
          }
          catch (Exception e)
          {
            AnalyticsHelper.logError(Thread.currentThread().getName(), e, "exceptPoint2", mainActivity.getApplication());
            Log.d("BackCameraSelfieTag", "Error setting camera preview: " + e.getMessage());
          }
          // Clearing the fade level and face count starts the overlay again with no faces shown.
          mainActivity.faceFadeLevel = 0;
          mainActivity.facesFound = 0;
          mainActivity.setClickListeners();
          // Passing false as the last argument keeps the smoothed marker where it is.
          mainActivity.layoutCameraView(mainActivity.previewWidthActual, mainActivity.previewHeightActual, mainActivity.displayRotation, false);

          mainActivity.needsRestart = true;
        }
        break;
      case R.id.btl1s_share:
    	  mainActivity.clearClickListeners();
        // Unlike accept and print, sharing leaves the preview stopped and the listeners cleared.
        if (mainActivity.tempFile != null) {
          mainActivity.shareFile(mainActivity.tempFile);
          mainActivity.scanSharedPicture(mainActivity.tempFile.getAbsolutePath());
        }
        if (mainActivity.capturedBitmap != null) {
          mainActivity.capturedBitmap.recycle();
        }
        mainActivity.capturedBitmap = null;

        mainActivity.faceFadeLevel = 0;
        mainActivity.facesFound = 0;
        break;
      case R.id.btl1s_print:
    	  mainActivity.clearClickListeners();
        if (mainActivity.tempFile != null) {
        	mainActivity.printFile(mainActivity.tempFile);
        	mainActivity.scanSharedPicture(mainActivity.tempFile.getAbsolutePath());
        }
        if (mainActivity.capturedBitmap != null) {
          mainActivity.capturedBitmap.recycle();
        }
        mainActivity.capturedBitmap = null;
        // Here the controls and layout are restored before the preview restarts, the reverse of
        // the accept case.
        mainActivity.showMainControls();
        mainActivity.setClickListeners();
        mainActivity.layoutCameraView(mainActivity.previewWidthActual, mainActivity.previewHeightActual, mainActivity.displayRotation, false);
        try
        {
        	mainActivity.cameraDevice.setPreviewCallback(mainActivity.previewSurface);
        	mainActivity.cameraDevice.startPreview();
        }
        catch (Exception e)
        {
          AnalyticsHelper.logError(Thread.currentThread().getName(), e, "exceptPoint23", mainActivity.getApplication());
        }
        mainActivity.needsRestart = true;

        mainActivity.faceFadeLevel = 0;
        mainActivity.facesFound = 0;
        break;
      case R.id.btl1_download_pro2:
      case R.id.btl1_download_pro:
    	  mainActivity.showProDialog();
        break;
      case R.id.btl1_camera_switch:
    	  mainActivity.flashButton.setSelected(false);
          mainActivity.flashLayout.setVisibility(View.GONE);

        // Toggles facing between 1 and 2; any other value becomes 2. The choice is saved before
        // the activity is rebuilt.
        if (MainActivity.cameraFacing == 2) MainActivity.cameraFacing = 1; else
          MainActivity.cameraFacing = 2;
        mainActivity.savePreferences();
        // API 11 and later rebuild the activity in place; older versions finish it and start it
        // again with the same intent.
        if (Build.VERSION.SDK_INT >= 11)
        {
          mainActivity.recreate();
        }
        else
        {
          Intent intent = mainActivity.getIntent();
          mainActivity.finish();
          mainActivity.startActivity(intent);
        }
        break;
      case R.id.btl1_camera_resolution:
    	  mainActivity.shareLayout.setVisibility(View.GONE);
          mainActivity.waitLayout.setVisibility(View.GONE);
          mainActivity.flashButton.setSelected(false);
          mainActivity.flashLayout.setVisibility(View.GONE);
        // Toggles the panel and closes the other popups.
        if (mainActivity.resolutionLayout.getVisibility() == View.GONE) {
          mainActivity.resolutionButton.setSelected(true);
          mainActivity.resolutionLayout.setVisibility(View.VISIBLE);
        } else {
          mainActivity.resolutionButton.setSelected(false);
          mainActivity.resolutionLayout.setVisibility(View.GONE);
        }
        break;
      case R.id.btl1_camera_flash:
    	  mainActivity.shareLayout.setVisibility(View.GONE);
          mainActivity.waitLayout.setVisibility(View.GONE);
          mainActivity.resolutionButton.setSelected(false);
          mainActivity.resolutionLayout.setVisibility(View.GONE);
          // Same toggle as the resolution panel: opening one popup closes the others and clears
          // their button states.
          if (mainActivity.flashLayout.getVisibility() == View.GONE) {
            mainActivity.flashButton.setSelected(true);
            mainActivity.flashLayout.setVisibility(View.VISIBLE);
          } else {
            mainActivity.flashButton.setSelected(false);
            mainActivity.flashLayout.setVisibility(View.GONE);
          }
        break;
      case R.id.btl1_info:
      {
    	  mainActivity.shareLayout.setVisibility(View.GONE);
          mainActivity.waitLayout.setVisibility(View.GONE);
          mainActivity.flashButton.setSelected(false);
          mainActivity.resolutionButton.setSelected(false);
          mainActivity.flashLayout.setVisibility(View.GONE);
          mainActivity.resolutionLayout.setVisibility(View.GONE);
        mainActivity.startActivity(new Intent(mainActivity, InfoActivity.class));
        break;
      }
      case R.id.btl1_reset_edit:
    	  // -1 for both tap coordinates and 0 for the size override clear the manual edit.
    	  mainActivity.tapX = -1;
    	  mainActivity.tapY = -1;
    	  mainActivity.faceSizeOverride = 0.0F;
        break;
      case R.id.btl1_fast_detect:
        // Toggles detect speed between 1 and 2; any other value goes to 1.
        if (MainActivity.faceDetectSpeed == 1)
          mainActivity.setDetectSpeed(2);
        else {
          mainActivity.setDetectSpeed(1);
        }
        break;
      case R.id.btl1_cam_or_edit:
        // previewEnabled is what CameraPreviewView checks before running detection. The icon shows
        // the mode the next tap switches to.
        if (!mainActivity.previewEnabled)
        {
          mainActivity.previewEnabled = true;
          mainActivity.cameraOrEditButton.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.ic_move));
        }
        else
        {
          mainActivity.previewEnabled = false;
          mainActivity.cameraOrEditButton.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.ic_camera));
        }
        break;
      case R.id.btl1_help:
      {
    	  mainActivity.shareLayout.setVisibility(View.GONE);
          mainActivity.waitLayout.setVisibility(View.GONE);
          mainActivity.flashButton.setSelected(false);
          mainActivity.resolutionButton.setSelected(false);
          mainActivity.flashLayout.setVisibility(View.GONE);
          mainActivity.resolutionLayout.setVisibility(View.GONE);
        mainActivity.startActivity(new Intent(mainActivity, HelpActivity.class));
      }
      }
    }
  }
