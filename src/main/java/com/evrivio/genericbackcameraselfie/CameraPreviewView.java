package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Preview surface that also runs face detection on each preview frame.
 */
public class CameraPreviewView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
    final MainActivity mainActivity;
	public CameraPreviewView(MainActivity activity, Context context) {
		super(context);
		this.mainActivity = activity;
	}
	
  public void onPreviewFrame(byte[] paramArrayOfByte, Camera paramCamera)
  {

	  // The callback is detached during processing so frames do not pile up, and reattached at the
	  // end.
	  mainActivity.cameraDevice.setPreviewCallback(null);
	    PointF localPointF;
	    if ((paramArrayOfByte.length > 0) && (this.mainActivity.previewEnabled))
	    {
	      // Frames are scaled so the height is faceSizeDefault and the width follows the preview
	      // ratio, rounded up to an even value; height 100 at 640x480 gives width 134.
	      int i = MainActivity.faceSizeDefault;
	      int j = Math.round((float)i * ((float)mainActivity.previewWidthActual / mainActivity.previewHeightActual));
	      if (j % 2 != 0) j++;
	      mainActivity.previewBitmap = BitmapUtils.grayscaleToBitmap(paramArrayOfByte, mainActivity.previewWidthActual, mainActivity.previewHeightActual, j, i, Bitmap.Config.RGB_565);
	      // Facing 1 and 2 rotate differently by the last flag of rotateBitmap, which follows the
	      // camera orientation.
	      if (MainActivity.cameraFacing == 1) {
	    	  mainActivity.previewBitmap = BitmapUtils.rotateBitmap(this.mainActivity.previewBitmap, mainActivity.displayRotation, true, false);
	      }else if (MainActivity.cameraFacing == 2) {
	    	  mainActivity.previewBitmap = BitmapUtils.rotateBitmap(this.mainActivity.previewBitmap, mainActivity.displayRotation, false, false);
	      }
	      // A new detector is built for each frame, finding up to 10 faces.
	      FaceDetector localFaceDetector = new FaceDetector(mainActivity.previewBitmap.getWidth(), mainActivity.previewBitmap.getHeight(), 10);
	      mainActivity.photoCount = localFaceDetector.findFaces(mainActivity.previewBitmap, mainActivity.detectedFaces);
	      if (mainActivity.photoCount > 0)
	      {
	        localPointF = new PointF(0.0F, 0.0F);
	        int m = 0;
	        int n = 0;
	        // The start value is larger than any expected marker distance, so the first face is
	        // always taken.
	        double d = 100000.0D;
	        while (m < mainActivity.photoCount)
	        {
	        	mainActivity.detectedFaces[m].getMidPoint(localPointF);
	        	// Face coordinates are scaled from bitmap pixels into the overlay's bounds.
	        	mainActivity.targetX = (localPointF.x * mainActivity.faceOverlay.viewRect.width() / mainActivity.previewBitmap.getWidth());
	        	mainActivity.targetY = (localPointF.y * mainActivity.faceOverlay.viewRect.height() / mainActivity.previewBitmap.getHeight());
	        	mainActivity.faceSize = (mainActivity.detectedFaces[m].eyesDistance() * mainActivity.faceOverlay.viewRect.width() / this.mainActivity.previewBitmap.getWidth());
	        	mainActivity.sourceX = mainActivity.targetX;
	        	mainActivity.sourceY = mainActivity.targetY;
	        	mainActivity.smoothFaceMarker(mainActivity.faceMarker2, mainActivity.faceOverlay.viewRect, 1.0F, 0.0F, 0.0F, false);
	        	mainActivity.smoothFaceMarker(mainActivity.faceMarkers[m], mainActivity.faceOverlay.viewRect, 1.0F, 0.0F, 0.0F, false);
	          // The face whose smoothed marker is nearest faceMarker3 is picked as the tracked
	          // face.
	          double faceDistance = mainActivity.faceDistance(mainActivity.faceMarker2, mainActivity.faceMarker3);
	          if (faceDistance < d)
	          {
	            n = m;
	            d = faceDistance;
	          }
	          m++;
	        }

	        // faceCenter and faceScale stay in bitmap pixels, not overlay units.
	        mainActivity.detectedFaces[n].getMidPoint(localPointF);

	        mainActivity.faceCenter.x = localPointF.x;
	        mainActivity.faceCenter.y = localPointF.y;

	        mainActivity.faceScale = mainActivity.detectedFaces[n].eyesDistance();
	      }
	    }
	    // The overlay is redrawn even when no face was found or preview is off.
	    mainActivity.faceOverlay.invalidate();
	    mainActivity.cameraDevice.setPreviewCallback(this);
  }

  public void surfaceChanged(SurfaceHolder paramSurfaceHolder, int paramInt1, int paramInt2, int paramInt3)
  {
  }

  public void surfaceCreated(SurfaceHolder paramSurfaceHolder)
  {
    try
    {
    	// The display and callback are attached before the preview starts; an IOException is only
    	// logged and leaves the preview stopped.
    	mainActivity.cameraDevice.setPreviewDisplay(paramSurfaceHolder);
    	mainActivity.cameraDevice.setPreviewCallback(this);
    	mainActivity.cameraDevice.setParameters(mainActivity.cameraParams);
    	mainActivity.cameraDevice.startPreview();
    }
    catch (IOException localIOException)
    {
      AnalyticsHelper.logError(Thread.currentThread().getName(), localIOException, "exceptPoint14", mainActivity.getApplication());
    }
  }

  public void surfaceDestroyed(SurfaceHolder paramSurfaceHolder)
  {
  }
}
