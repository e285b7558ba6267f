/*
 * Runs the camera preview on this surface and, for each preview frame, shrinks the grayscale data
 * to a small RGB_565 bitmap, turns it to match the camera facing, and runs Android's FaceDetector
 * on it. All state is shared through MainActivity fields: the camera, its parameters, the preview
 * size, the face overlay, the markers and the face results written back for the overlay to draw.
 * Each frame ends by invalidating the face overlay, whether or not detection ran. surfaceCreated
 * needs cameraDevice and cameraParams set on the activity before the surface appears.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreviewView extends SurfaceView implements Camera.PreviewCallback, SurfaceHolder.Callback {
    final MainActivity mainActivity;
	public CameraPreviewView(MainActivity activity, Context context) {
		super(context);
		this.mainActivity = activity;
	}
	
  public void onPreviewFrame(byte[] data, Camera camera)
  {

	  // Detaching the callback first means frames that arrive while detection runs are dropped,
	  // not handed to this view; it is attached again at the end.
	  mainActivity.cameraDevice.setPreviewCallback(null);
	    PointF midPoint;
	    // With an empty frame or previewEnabled false, detection is skipped, but the overlay is
	    // still redrawn and the callback is attached again.
	    if ((data.length > 0) && (this.mainActivity.previewEnabled))
	    {
	      // Frames are scaled so the height is detectFrameHeight and the width follows the preview
	      // ratio, rounded up to an even value; height 100 at 640x480 gives width 134.
	      int height = MainActivity.detectFrameHeight;
	      int width = Math.round((float)height * ((float)mainActivity.previewWidthActual / mainActivity.previewHeightActual));
	      // Android's FaceDetector needs an even bitmap width, and this keeps it even after
	      // rounding.
	      if (width % 2 != 0) width++;
	      mainActivity.previewBitmap = BitmapUtils.grayscaleToBitmap(data, mainActivity.previewWidthActual, mainActivity.previewHeightActual, width, height, Bitmap.Config.RGB_565);
	      // Facing 1 and 2 differ only in the third rotateBitmap flag; any other facing value
	      // leaves the bitmap unturned.
	      if (MainActivity.cameraFacing == 1) {
	    	  mainActivity.previewBitmap = BitmapUtils.rotateBitmap(this.mainActivity.previewBitmap, mainActivity.displayRotation, true, false);
	      }else if (MainActivity.cameraFacing == 2) {
	    	  mainActivity.previewBitmap = BitmapUtils.rotateBitmap(this.mainActivity.previewBitmap, mainActivity.displayRotation, false, false);
	      }
	      // At most 10 faces are looked for, so detectedFaces must have room for at least 10
	      // entries.
	      FaceDetector faceDetector = new FaceDetector(mainActivity.previewBitmap.getWidth(), mainActivity.previewBitmap.getHeight(), 10);
	      mainActivity.facesFound = faceDetector.findFaces(mainActivity.previewBitmap, mainActivity.detectedFaces);
	      if (mainActivity.facesFound > 0)
	      {
	        midPoint = new PointF(0.0F, 0.0F);
	        int face = 0;
	        int nearestFace = 0;
	        // Starting at 100000 makes the first face the pick unless its distance is at least
	        // that large.
	        double nearestDistance = 100000.0D;
	        while (face < mainActivity.facesFound)
	        {
	        	mainActivity.detectedFaces[face].getMidPoint(midPoint);
	        	// The midpoint is scaled from bitmap pixels to overlay view pixels; x 67 in a
	        	// 134-wide bitmap with a 1072-wide view gives targetX 536.
	        	mainActivity.targetX = (midPoint.x * mainActivity.faceOverlay.viewRect.width() / mainActivity.previewBitmap.getWidth());
	        	mainActivity.targetY = (midPoint.y * mainActivity.faceOverlay.viewRect.height() / mainActivity.previewBitmap.getHeight());
	        	mainActivity.faceSize = (mainActivity.detectedFaces[face].eyesDistance() * mainActivity.faceOverlay.viewRect.width() / this.mainActivity.previewBitmap.getWidth());
	        	// Source and target are set equal and smoothed with 1.0F, and candidateMarker is
	        	// reused for every face so it can be compared with targetMarker below.
	        	mainActivity.sourceX = mainActivity.targetX;
	        	mainActivity.sourceY = mainActivity.targetY;
	        	mainActivity.smoothFaceMarker(mainActivity.candidateMarker, mainActivity.faceOverlay.viewRect, 1.0F, 0.0F, 0.0F, false);
	        	mainActivity.smoothFaceMarker(mainActivity.faceMarkers[face], mainActivity.faceOverlay.viewRect, 1.0F, 0.0F, 0.0F, false);
	          // The face whose smoothed marker is nearest targetMarker is picked as the tracked
	          // face.
	          double faceDistance = mainActivity.faceDistance(mainActivity.candidateMarker, mainActivity.targetMarker);
	          if (faceDistance < nearestDistance)
	          {
	            nearestFace = face;
	            nearestDistance = faceDistance;
	          }
	          face++;
	        }

	        // After the loop, targetX, targetY and faceSize hold the last face's values, while
	        // faceCenter and faceScale take the nearest face's values in bitmap pixels, not view
	        // pixels.
	        mainActivity.detectedFaces[nearestFace].getMidPoint(midPoint);

	        mainActivity.faceCenter.x = midPoint.x;
	        mainActivity.faceCenter.y = midPoint.y;

	        mainActivity.faceScale = mainActivity.detectedFaces[nearestFace].eyesDistance();
	      }
	    }
	    mainActivity.faceOverlay.invalidate();
	    mainActivity.cameraDevice.setPreviewCallback(this);
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  }

  public void surfaceCreated(SurfaceHolder holder)
  {
    try
    {
    	// The display and the callback are set before the parameters are applied and the preview
    	// is started. Only an IOException is caught and logged; other exceptions reach the caller.
    	mainActivity.cameraDevice.setPreviewDisplay(holder);
    	mainActivity.cameraDevice.setPreviewCallback(this);
    	mainActivity.cameraDevice.setParameters(mainActivity.cameraParams);
    	mainActivity.cameraDevice.startPreview();
    }
    catch (IOException e)
    {
      AnalyticsHelper.logError(Thread.currentThread().getName(), e, "exceptPoint14", mainActivity.getApplication());
    }
  }

  public void surfaceDestroyed(SurfaceHolder holder)
  {
  }
}
