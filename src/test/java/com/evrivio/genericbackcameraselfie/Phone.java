package com.evrivio.genericbackcameraselfie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.android.internal.os.BackgroundThread;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in a run: a phone with a back camera (id 0) and a front camera (id 1) and
 * mounted storage, and a fresh start of the app's main screen on it.
 */
final class Phone {
    private Phone() {}

    /**
     * Runs before each test: cameras, storage and statics as on a fresh phone.
     */
    static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The list is static, so files noted by earlier tests would leak in without this.
        MediaProvider.scanned.clear();
        // Registered under the media store's authority so that the scanner's calls reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The app keeps its settings in statics too; a new start of the process has them unset.
        MainActivity.cameraFacing = 2;
        MainActivity.cameraId = 0;
        MainActivity.flashMode = Camera.Parameters.FLASH_MODE_OFF;
        MainActivity.savedPictureWidth = 0;
        MainActivity.savedPictureHeight = 0;
        MainActivity.appStartCount = 1;
        MainActivity.showEvalPrompt = true;
        MainActivity.faceDetectSpeed = 1;
    }

    /** Only the given intent finds an app to open it; other starts throw, as on a phone. */
    static void onlyThisOpens(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // With checks on, starting an intent that nothing resolves throws.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, browser);
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Lets work posted during the start run before the test looks.
        idle();
        return controller;
    }

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * Main first, then the background thread, then main again for whatever that thread posted
     * back.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(BackgroundThread.get().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone draws the overlay once: Robolectric's window does not. */
    static void draw(MainActivity activity) {
        // createBitmap throws on a zero size, so the overlay must already be laid out.
        activity.faceOverlay.draw(new Canvas(Bitmap.createBitmap(activity.faceOverlay.getWidth(),
                activity.faceOverlay.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** One preview frame with a face centred at (x, y) of the 320x240 frame, then a redraw. */
    static void showFace(MainActivity activity, int x, int y) {
        // Side 60: a square spanning 130 to 189 in x for x = 160.
        shadowOf(activity.cameraDevice).invokePreviewCallback(frame(320, 240, x, y, 60));
        draw(activity);
        idle();
    }

    /** A real 320x240 JPEG, as the sensor gives (in the native graphics mode). */
    static byte[] photo() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 90; this is a real JPEG, so decoding and EXIF writing work on it.
        Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /**
     * The user holds the face in the target until the photo is taken: the preview surface comes
     * up, then a centred face is seen once a second. The sensor gives the JPEG bytes.
     */
    static void shoot(MainActivity activity, byte[] jpeg) {
        // Set before the preview starts, since the jpeg callback reads it.
        JpegCamera.jpeg = jpeg;
        activity.previewSurface.surfaceCreated(activity.previewSurface.getHolder());
        // At most five one-second frames; stops as soon as the review layout shows.
        for (int i = 0; i < 5 && activity.shareLayout.getVisibility() != View.VISIBLE; i++) {
            showFace(activity, 160, 120);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        }
        idle();
    }

    /** The phone's media provider, as far as the media scanner uses it: it notes each scanned file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because the system, not the test, creates the provider; setUp clears it.
         */
        static final List<String> scanned = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The tests look up the scanned file's absolute path in arg.
            scanned.add(arg);
            return new Bundle();
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** NV21 preview frame, dark, with one bright square (a face) of the given side at (x, y). */
    static byte[] frame(int width, int height, int x, int y, int side) {
        // NV21 holds a full Y plane plus a half-size VU plane: 320x240 gives 115200 bytes, all
        // zero.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Clipped to the frame; for y = 120 and side 60, rows 90 to 149.
        for (int row = Math.max(0, y - side / 2); row < Math.min(height, y + side / 2); row++) {
            for (int col = Math.max(0, x - side / 2); col < Math.min(width, x + side / 2); col++) {
                // Only luma is written; chroma stays zero.
                nv21[row * width + col] = (byte) 220;
            }
        }
        return nv21;
    }

    /**
     * The device's native face detector, which Robolectric lacks: it finds one face where the
     * bright pixels are, with the eyes a third of their width apart.
     */
    @Implements(FaceDetector.class)
    public static class BrightFaceDetector {
        private float x;
        private float y;
        private float width;

        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            int count = 0, minX = Integer.MAX_VALUE, maxX = -1;
            long sumX = 0, sumY = 0;
            for (int row = 0; row < bitmap.getHeight(); row++) {
                for (int col = 0; col < bitmap.getWidth(); col++) {
                    // The low byte is blue; the bright square decodes near 220, and the zero
                    // background stays below 128.
                    if ((bitmap.getPixel(col, row) & 0xFF) > 128) {
                        count++;
                        sumX += col;
                        sumY += row;
                        minX = Math.min(minX, col);
                        maxX = Math.max(maxX, col);
                    }
                }
            }
            // With no bright pixel there is no face, and the last face fields stay as they were.
            if (count == 0) {
                return 0;
            }
            x = (float) sumX / count;
            y = (float) sumY / count;
            // For a square 60 px wide, the eyes end up 20 apart.
            width = maxX - minX + 1;
            return 1;
        }

        @Implementation
        protected void fft_get_face(FaceDetector.Face face, int index) {
            // Face has no setters, so its private fields are filled by reflection.
            ReflectionHelpers.setField(face, "mConfidence", 0.6f);
            ReflectionHelpers.setField(face, "mMidPointX", x);
            ReflectionHelpers.setField(face, "mMidPointY", y);
            ReflectionHelpers.setField(face, "mEyesDist", width / 3);
        }
    }

    /**
     * The camera's sensor, which hands the JPEG callback this photo instead of nothing, after
     * takePicture has returned, as a device does.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static byte[] jpeg = new byte[0];
        @RealObject private Camera camera;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpegCallback) {
            // Posting delays the callbacks until after takePicture returns; idle runs them.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Callers may pass no shutter callback.
                if (shutter != null) {
                    shutter.onShutter();
                }
                jpegCallback.onPictureTaken(jpeg, camera);
            });
        }
    }
}
