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

/**
 * Writes the JPEG bytes to a new file, tags its orientation, loads a bitmap and moves on to the
 * review state.
 */
class PictureTakenCallback implements Camera.PictureCallback {
    final MainActivity mainActivity;
    PictureTakenCallback(MainActivity activity){this.mainActivity=activity;}

    public void onPictureTaken(byte[] paramArrayOfByte, Camera paramCamera)
    {
    	mainActivity.tempFile = MainActivity.createOutputFile();
      // With no output file the capture is dropped and the preview and controls come back.
      if (mainActivity.tempFile == null)
      {
        Log.d("BackCameraSelfieTag", "Error creating media file, check storage permissions: ");
        MainActivity.showToast(mainActivity, mainActivity.getResources().getString(R.string.external_storage_error), Toast.LENGTH_LONG);
        paramCamera.startPreview();
        mainActivity.showMainControls();
        mainActivity.setClickListeners();
        mainActivity.needsRestart = true;
      }
      else
      {
        try (FileOutputStream localFileOutputStream = new FileOutputStream(mainActivity.tempFile))
        {
          localFileOutputStream.write(paramArrayOfByte);
          localFileOutputStream.flush();
          Log.d("BackCameraSelfieTag", "File stored.");
        }
        catch (FileNotFoundException localFileNotFoundException)
        {
          AnalyticsHelper.logError(Thread.currentThread().getName(), localFileNotFoundException, "exceptPoint4", mainActivity.getApplication());
          Log.d("BackCameraSelfieTag", "File not found: " + localFileNotFoundException.getMessage());
        }
        catch (IOException localIOException1)
        {
          AnalyticsHelper.logError(Thread.currentThread().getName(), localIOException1, "exceptPoint5", mainActivity.getApplication());
          Log.d("BackCameraSelfieTag", "Error accessing file: " + localIOException1.getMessage());
          // A partly written photo is dropped, so the load below fails and the preview comes back.
          mainActivity.tempFile.delete();
        }

       // The face position and size at capture are kept for later editing of this photo.
       mainActivity.savedX = mainActivity.targetX;
       mainActivity.savedY = mainActivity.targetY;
       mainActivity.savedSize = mainActivity.faceSize;
        try
        {
          ExifInterface orientationExif = new ExifInterface(mainActivity.tempFile.getAbsolutePath());
          int orientationInt = mainActivity.getCaptureRotation(mainActivity, MainActivity.cameraId);
          int j = ExifInterface.ORIENTATION_NORMAL;
          // Only 0, 90, 180 and 270 are mapped; any other angle stays ORIENTATION_NORMAL.
          switch (orientationInt)
          {
          case 0:
            j = ExifInterface.ORIENTATION_NORMAL;
            break;
          case 90:
            j = ExifInterface.ORIENTATION_ROTATE_90;
            break;
          case 180:
            j = ExifInterface.ORIENTATION_ROTATE_180;
            break;
          case 270:
            j = ExifInterface.ORIENTATION_ROTATE_270;
          }

          orientationExif.setAttribute(ExifInterface.TAG_ORIENTATION, j + "");
          // EXIF is rewritten in the saved file so viewers rotate it, not the pixel data.
          orientationExif.saveAttributes();
        }
        catch (IOException localIOException2)
        {
          localIOException2.printStackTrace();
        }
        try
        {
        	// Loading from the file after the EXIF write lets the bitmap reflect the stored
        	// orientation; on failure capturedBitmap keeps its old value.
        	mainActivity.capturedBitmap = mainActivity.loadImage(mainActivity, Uri.fromFile(mainActivity.tempFile));
        }
        catch (IOException localIOException3)
        {
          AnalyticsHelper.logError(Thread.currentThread().getName(), localIOException3, "exceptPoint6", mainActivity.getApplication());
        }
        // Listeners are restored only after onPhotoTaken has run.
        mainActivity.onPhotoTaken(paramCamera);
        mainActivity.setClickListeners();
      }
    }
  }
