/*
 * Receives the captured JPEG bytes, writes them to a new output file and records the face position
 * at the shutter. It then stamps the file's EXIF orientation from the capture rotation, loads the
 * image into capturedBitmap and hands off to onPhotoTaken. If no output file can be made, the
 * photo is dropped and the preview, controls and listeners come back at once.
 */
package com.evrivio.genericbackcameraselfie;

import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.evrivio.backcameraselfie.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class PictureTakenCallback implements Camera.PictureCallback {
    final MainActivity mainActivity;
    PictureTakenCallback(MainActivity activity){this.mainActivity=activity;}

    public void onPictureTaken(byte[] data, Camera camera)
    {
    	mainActivity.tempFile = MainActivity.createOutputFile();
      // With no output file the capture is dropped and the preview and controls come back.
      if (mainActivity.tempFile == null)
      {
        Log.d("BackCameraSelfieTag", "Error creating media file, check storage permissions: ");
        MainActivity.showToast(mainActivity, mainActivity.getResources().getString(R.string.external_storage_error), Toast.LENGTH_LONG);
        camera.startPreview();
        mainActivity.showMainControls();
        mainActivity.setClickListeners();
        mainActivity.needsRestart = true;
      }
      else
      {
        // The stream is closed by try-with-resources. After a FileNotFoundException, tempFile is
        // still set, and the steps below run against it anyway.
        try (FileOutputStream out = new FileOutputStream(mainActivity.tempFile))
        {
          out.write(data);
          out.flush();
          Log.d("BackCameraSelfieTag", "File stored.");
        }
        catch (FileNotFoundException e)
        {
          AnalyticsHelper.logError(Thread.currentThread().getName(), e, "exceptPoint4", mainActivity.getApplication());
          Log.d("BackCameraSelfieTag", "File not found: " + e.getMessage());
        }
        catch (IOException e)
        {
          AnalyticsHelper.logError(Thread.currentThread().getName(), e, "exceptPoint5", mainActivity.getApplication());
          Log.d("BackCameraSelfieTag", "Error accessing file: " + e.getMessage());
          // A partly written photo is dropped, so the load below fails and the preview comes back.
          mainActivity.tempFile.delete();
        }

       // The tracked face is copied here because later preview frames overwrite targetX, targetY
       // and faceSize.
       mainActivity.savedX = mainActivity.targetX;
       mainActivity.savedY = mainActivity.targetY;
       mainActivity.savedSize = mainActivity.faceSize;
        try
        {
          ExifInterface orientationExif = new ExifInterface(mainActivity.tempFile.getAbsolutePath());
          // A rotation other than 0, 90, 180 or 270 keeps ORIENTATION_NORMAL.
          int rotation = mainActivity.getCaptureRotation(mainActivity, MainActivity.cameraId);
          int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
          switch (rotation)
          {
          case 0:
            exifOrientation = ExifInterface.ORIENTATION_NORMAL;
            break;
          case 90:
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
            break;
          case 180:
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
            break;
          case 270:
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
          }

          // The EXIF tag is stored as the decimal string of the orientation constant.
          orientationExif.setAttribute(ExifInterface.TAG_ORIENTATION, exifOrientation + "");
          orientationExif.saveAttributes();
        }
        catch (IOException e)
        {
          // An EXIF failure is only printed; loading and onPhotoTaken still run.
          e.printStackTrace();
        }
        try
        {
        	// If loading fails, capturedBitmap keeps its previous value and onPhotoTaken is still
        	// called.
        	mainActivity.capturedBitmap = mainActivity.loadImage(mainActivity, Uri.fromFile(mainActivity.tempFile));
        }
        catch (IOException e)
        {
          AnalyticsHelper.logError(Thread.currentThread().getName(), e, "exceptPoint6", mainActivity.getApplication());
        }
        mainActivity.onPhotoTaken(camera);
        mainActivity.setClickListeners();
      }
    }
  }
