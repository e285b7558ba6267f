package com.evrivio.genericbackcameraselfie;

import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Same as PictureScanClient, but for the shared-picture path and its own scanner field.
 */
class SharedPictureScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    /**
     * It reads sharedScanner and sharedPath, never scanner or scannedPath, so the two scans keep
     * separate state.
     */
    final MainActivity mainActivity;
    SharedPictureScanClient(MainActivity activity){this.mainActivity=activity;}

    public void onMediaScannerConnected()
    {
      // A separate connection lets a shared-file scan run alongside a normal save scan.
      mainActivity.sharedScanner.scanFile(mainActivity.sharedPath, null);
    }

    public void onScanCompleted(String path, Uri uri)
    {
    	// Disconnect comes first; once the field is null, this client can no longer reach the
    	// connection.
    	mainActivity.sharedScanner.disconnect();
    	// Clearing the field lets a new scanner be created for the next shared picture.
    	mainActivity.sharedScanner = null;
    }
  }
