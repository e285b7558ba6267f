/*
 * Media scanner client that scans the activity's scannedPath once connected, then disconnects and
 * clears the scanner field when the scan completes.
 */
package com.evrivio.genericbackcameraselfie;

import android.media.MediaScannerConnection;
import android.net.Uri;

class PictureScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
    final MainActivity mainActivity;
    PictureScanClient(MainActivity activity){this.mainActivity=activity;}

    public void onMediaScannerConnected()
    {
      // The path is read at connect time, so scannedPath must be set before the scanner connects.
      mainActivity.scanner.scanFile(mainActivity.scannedPath, null);
    }

    public void onScanCompleted(String path, Uri uri)
    {
      mainActivity.scanner.disconnect();
      mainActivity.scanner = null;
    }
  }
