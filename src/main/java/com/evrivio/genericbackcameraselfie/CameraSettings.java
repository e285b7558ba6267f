/*
 * Wraps one Camera.Parameters object and edits it: it picks the first supported flash mode from a
 * preference list, and it picks a preview size close to a requested size and aspect ratio,
 * optionally no smaller than the request. Edits touch only the held object; getParameters hands it
 * back so the caller can apply it to the camera.
 */
package com.evrivio.genericbackcameraselfie;

import android.hardware.Camera;

import java.util.List;

public class CameraSettings
{	
	Camera.Parameters parameters;

	public CameraSettings(Camera.Parameters parameters) {
		setParameters(parameters);
	}

	public Camera.Parameters getParameters() {
		return parameters;
	}
	
	/**
	 * Tries desiredModes in order and sets the first one the camera lists; if none matches,
	 * nothing changes and the current mode is returned.
	 */
	public String selectFlashMode(String... desiredModes) {    
		// Set flash mode
    	for(String mode : desiredModes) {
    		if(isFlashModeSupported(mode))
    		{
    			parameters.setFlashMode(mode);
    			return mode;
    		}
    	}
    	return parameters.getFlashMode();
	}
	    
	/**
	 * For 90 or 270 degrees the target ratio is height over width, matching the sensor-oriented
	 * supported sizes. Starting from the first listed size, a later size replaces the best only if
	 * it is no worse in both ratio and area, so a size better in one but worse in the other is
	 * passed over. Example, 720x1280 at 90 with sizes 640x480, 1920x1080, 1280x720: the target
	 * ratio is 1.78; 1920x1080 matches the ratio but its area is further off than 640x480, so
	 * 1280x720 wins with both differences zero.
	 */
	public void setBestPreviewSize(int width, int height, int orientationDegrees)
	{	
	    int targetSize = width * height;
	    float targetAspectRatio;
	    if(orientationDegrees == 0 || orientationDegrees == 180)
	    {
	    	targetAspectRatio = (float)width / (float)height;
	    }
	    else
	    {
	    	targetAspectRatio = (float)height / (float)width;
	    }
	    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

	    // Try to find a size closest to the target aspect ratio and area
	    Camera.Size bestSize = sizes.get(0);
	    int bestDifferenceToTargetSize = Math.abs(bestSize.width*bestSize.height - targetSize);
	    float bestDifferenceToTargetAspectRatio = Math.abs((float)bestSize.width/(float)bestSize.height - targetAspectRatio);

	    for (Camera.Size currentSize : sizes) 
	    {
	        float currentDifferenceToTargetAspectRatio = Math.abs((float)currentSize.width/(float)currentSize.height - targetAspectRatio); 
	        int currentDifferenceToTargetSize = Math.abs(currentSize.width*currentSize.height - targetSize);

	        if (currentDifferenceToTargetAspectRatio <= bestDifferenceToTargetAspectRatio && currentDifferenceToTargetSize <= bestDifferenceToTargetSize) 
	        {
	            bestSize = currentSize;
	            bestDifferenceToTargetAspectRatio = currentDifferenceToTargetAspectRatio;
	            bestDifferenceToTargetSize = currentDifferenceToTargetSize;
	        }
	    }
	    
	    parameters.setPreviewSize(bestSize.width, bestSize.height);
	}

	public void setParameters(Camera.Parameters parameters) {
		this.parameters = parameters;
	}

	public boolean isFlashModeSupported(String mode)
	{
		for(String supported_mode : parameters.getSupportedFlashModes()) {
			if(supported_mode.equals(mode))
				return true;
		}
		return false;
	}

	/**
	 * Same search as setBestPreviewSize, except that for 90 or 270 degrees the minimum width and
	 * height are swapped too, and a candidate must be at least that large. If the kept size is
	 * still too small, which happens only when the first listed size is too small and no later
	 * size qualified, the search is redone without the minimum.
	 */
	public void setPreviewSizeAtLeast(int width, int height, int orientationDegrees) {
	    int targetSize = width * height;
	    float targetAspectRatio;
	    // The minimum size is turned to sensor orientation too.
	    int minWidth = width, minHeight = height;
	    if(orientationDegrees == 0 || orientationDegrees == 180)
	    {
	    	targetAspectRatio = (float)width / (float)height;
	    }
	    else
	    {
	    	targetAspectRatio = (float)height / (float)width;
	    	minWidth = height;
	    	minHeight = width;
	    }
	    List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

	    // Try to find a size closest to the target aspect ratio and area, not smaller than requested
	    Camera.Size bestSize = sizes.get(0);
	    int bestDifferenceToTargetSize = Math.abs(bestSize.width*bestSize.height - targetSize);
	    float bestDifferenceToTargetAspectRatio = Math.abs((float)bestSize.width/(float)bestSize.height - targetAspectRatio);

	    for (Camera.Size currentSize : sizes) 
	    {
	        float currentDifferenceToTargetAspectRatio = Math.abs((float)currentSize.width/(float)currentSize.height - targetAspectRatio); 
	        int currentDifferenceToTargetSize = Math.abs(currentSize.width*currentSize.height - targetSize);

	        if (currentDifferenceToTargetAspectRatio <= bestDifferenceToTargetAspectRatio 
	        		&& currentDifferenceToTargetSize <= bestDifferenceToTargetSize
	        		&& currentSize.width >= minWidth && currentSize.height >= minHeight
	        		) 
	        {
	            bestSize = currentSize;
	            bestDifferenceToTargetAspectRatio = currentDifferenceToTargetAspectRatio;
	            bestDifferenceToTargetSize = currentDifferenceToTargetSize;
	        }
	    }
	    
	    if(bestSize.width < minWidth || bestSize.height < minHeight) { // Didn't find an appropriate size
	    	setBestPreviewSize(width, height, orientationDegrees);
	    }
	    else {
	    	parameters.setPreviewSize(bestSize.width, bestSize.height);
	    }
	}

	/**
	 * True when the platform returns a list of flash modes; isFlashModeSupported iterates that
	 * list directly.
	 */
	public boolean hasFlashModes() {
		return (parameters.getSupportedFlashModes() != null);
	}

	public List getPictureSizes() {
		return parameters.getSupportedPictureSizes();
	}
}
