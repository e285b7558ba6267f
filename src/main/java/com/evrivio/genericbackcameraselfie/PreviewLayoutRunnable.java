package com.evrivio.genericbackcameraselfie;

import android.graphics.Point;
import android.widget.FrameLayout;

import com.evrivio.backcameraselfie.R;

/**
 * Fits the preview container into the main screen view while keeping the camera aspect ratio.
 */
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
                FrameLayout localFrameLayout = (FrameLayout)mainActivity.findViewById(R.id.mainscreen_view);
                int i = localFrameLayout.getWidth();
                int j = localFrameLayout.getHeight();
                new Point();
                Point localPoint2;
                int k;
                // At 90 or 270 degrees the preview is on its side, so width and height are swapped
                // before fitting.
                if ((rotation == 0) || (rotation == 180))
                {
                  localPoint2 = BitmapUtils.fitSize(i, j, previewWidth, previewHeight, true, false);
                }else
                {
                  localPoint2 = BitmapUtils.fitSize(i, j, previewHeight, previewWidth, true, false);
                }
                k = localPoint2.x;
                int m = localPoint2.y;
                // Gravity 17 is CENTER, so the fitted box is centered.
                FrameLayout.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(k, m, 17);
                container.setLayoutParams(localLayoutParams);
                if (updateScale)
                {
                  // Resets the smoothed marker to the center, sized a sixth of the shorter side; a
                  // 600x900 box gives (300, 450) and size 100.
                  mainActivity.smoothedX = (localPoint2.x / 2.0F);
                  mainActivity.smoothedY = (localPoint2.y / 2.0F);
                  mainActivity.smoothedSize = Math.min(localPoint2.x / 6.0F, localPoint2.y / 6.0F);
                }
              }
  }
