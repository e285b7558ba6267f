/*
 * Sizes the preview container to the largest box of the preview's shape that fits the main screen
 * view, centred. It can also reset the activity's smoothed face marker to the middle of that box.
 * The values are taken at construction, and run reads the screen size when it runs.
 */
package com.evrivio.genericbackcameraselfie;

import android.graphics.Point;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.evrivio.backcameraselfie.R;

class PreviewLayoutRunnable implements Runnable {
    final MainActivity mainActivity;
    final int rotation;
final int previewWidth;
final int previewHeight;
    final FrameLayout container;
    final boolean updateScale;

    PreviewLayoutRunnable(MainActivity activity, int rotation, int width, int height, FrameLayout container, boolean updateScale){
        this.mainActivity=activity;
        this.rotation = rotation;
        this.previewWidth=width;
        this.previewHeight=height;
        this.container = container;
        this.updateScale = updateScale;
    }

            public void run() {
                FrameLayout screen = (FrameLayout)mainActivity.findViewById(R.id.mainscreen_view);
                // These are the laid-out sizes, so they are only useful after mainscreen_view has
                // been through layout.
                int screenWidth = screen.getWidth();
                int screenHeight = screen.getHeight();
                Point fitted;
                // At 90 or 270 degrees the preview width and height are swapped before fitting, so
                // the box keeps the on-screen shape.
                if ((rotation == 0) || (rotation == 180))
                {
                  fitted = BitmapUtils.fitSize(screenWidth, screenHeight, previewWidth, previewHeight, true, false);
                }else
                {
                  fitted = BitmapUtils.fitSize(screenWidth, screenHeight, previewHeight, previewWidth, true, false);
                }
                container.setLayoutParams(new FrameLayout.LayoutParams(fitted.x, fitted.y, Gravity.CENTER));
                if (updateScale)
                {
                  // The marker is centred with a size of one sixth of the shorter side; a 1080x810
                  // box gives (540, 405) and size 135.
                  mainActivity.smoothedX = (fitted.x / 2.0F);
                  mainActivity.smoothedY = (fitted.y / 2.0F);
                  mainActivity.smoothedSize = Math.min(fitted.x / 6.0F, fitted.y / 6.0F);
                }
              }
  }
