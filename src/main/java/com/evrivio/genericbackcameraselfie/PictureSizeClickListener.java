/*
 * Listener bound to one supported picture size. A tap stores the size in the static saved fields,
 * applies it to the camera and shows it on the resolution button, then closes the resolution
 * panel.
 */
package com.evrivio.genericbackcameraselfie;

import android.hardware.Camera;
import android.view.View;

class PictureSizeClickListener implements View.OnClickListener {
    final MainActivity mainActivity;
    final Camera.Size size;

    PictureSizeClickListener(MainActivity activity, Camera.Size size){this.mainActivity=activity; this.size=size;}

    public void onClick(View v) {
      MainActivity.savedPictureWidth =size.width;
      MainActivity.savedPictureHeight =size.height;
      // The size goes into cameraParams, the same object surfaceCreated applies when the preview
      // surface is built again.
      mainActivity.cameraParams.setPictureSize(MainActivity.savedPictureWidth, MainActivity.savedPictureHeight);
      mainActivity.cameraDevice.setParameters(mainActivity.cameraParams);
      // The button text puts the width and height on two lines, such as "1920x" over "1080".
      mainActivity.resolutionButton.setText(MainActivity.savedPictureWidth + "x\n" + MainActivity.savedPictureHeight);
      mainActivity.resolutionLayout.setVisibility(View.GONE);
      mainActivity.resolutionButton.setSelected(false);
    }
  }
