/*
 * Checks the main camera screen under Robolectric. Each test resets the simulated phone through
 * Phone.setUp and starts MainActivity. It then drives buttons and touches on the overlay, and
 * reads the activity's fields, the camera parameters, saved preferences and the audio volume. The
 * reset has to come first because the app also keeps its settings in MainActivity statics, and an
 * earlier test may have changed them.
 */
package com.evrivio.genericbackcameraselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrivio.backcameraselfie.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The camera screen's start and its menus: jobs 1, 8 to 12, 15 and 16. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    /**
     * The shared test application, used here for string resources, package-manager features,
     * preferences and the audio service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each one starts with cameras 0 (back) and 1 (front), mounted
     * storage and MainActivity's statics at their starting values.
     */
    @Before
    public void setUp() {
        Phone.setUp();
    }

    /**
     * Reads the hint that tells the user which camera to point; tests compare it with the
     * back-camera or front-camera string.
     */
    private static String hint(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv1_point_face)).getText().toString();
    }

    /**
     * Gives the resource id the view's drawable was created from, so the flash icon is checked by
     * resource rather than by pixels.
     */
    private static int icon(android.widget.ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * On a plain start, the back camera (id 0) opens at 320x240 with flash off and a display
     * rotation of 90 degrees.
     */
    @Test
    public void opensTheBackCameraFittedToTheScreen() {
        MainActivity activity = Phone.start();

        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Camera.Parameters parameters = activity.cameraDevice.getParameters();
        assertEquals(320, parameters.getPreviewSize().width);
        assertEquals(240, parameters.getPreviewSize().height);
        assertEquals(320, parameters.getPictureSize().width);
        // The size label puts the width and the height on separate lines, with the break right
        // after the x.
        assertEquals("320x\n240", activity.resolutionButton.getText().toString());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
        assertEquals(90, shadowOf(activity.cameraDevice).getDisplayOrientation());
        // The preview stands on its side: 240x320 fitted to the screen's width.
        FrameLayout.LayoutParams fitted = (FrameLayout.LayoutParams) activity.findViewById(R.id.camera_view).getLayoutParams();
        assertEquals(activity.findViewById(R.id.mainscreen_view).getWidth(), fitted.width);
        // The turned preview is laid out 240 wide by 320 tall, so its height is the width scaled
        // by 320/240; a 480 px wide screen would give round(480 * 320 / 240) = 640.
        assertEquals(Math.round(fitted.width * 320f / 240f), fitted.height);
        assertEquals(activity.getString(R.string.point_camera_back), hint(activity));
        assertEquals(View.VISIBLE, activity.pointFaceLayout.getVisibility());
        assertTrue(activity.soundEffects.soundHoldStillSmileFast > 0);
        assertFalse(activity.isFinishing());
    }

    /**
     * The two causes are tried one at a time: first the camera feature is removed, then only
     * storage is unmounted.
     */
    @Test
    public void missingCameraOrStorageEndsTheScreenWithAToast() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertTrue(Phone.start().isFinishing());
        assertEquals(app.getString(R.string.error_no_camera_detected), ShadowToast.getTextOfLatestToast());

        // The camera is turned back on so that unmounted storage is the only reason the second
        // start finishes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(Phone.start().isFinishing());
        assertEquals(app.getString(R.string.external_storage_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutABackCameraTheFrontOneOpens() {
        // After clearing the camera list, the only camera left is a front one at id 0, so no back
        // camera exists.
        ShadowCamera.clearCameraInfo();
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        MainActivity activity = Phone.start();

        // cameraFacing becomes 1, the value the tests pair with the front-camera hint.
        assertEquals(1, MainActivity.cameraFacing);
        assertEquals(activity.getString(R.string.point_camera_front), hint(activity));
        assertFalse(activity.isFinishing());
    }

    /**
     * Touches move the target only after the edit button btl1_cam_or_edit is tapped. A one-finger
     * drag then sets the centre and a two-finger move sets the width, and reset restores the
     * starting values.
     */
    @Test
    public void dragMovesAndPinchSizesTheTargetOnlyWhileTrackingIsStopped() {
        MainActivity activity = Phone.start();
        View overlay = activity.faceOverlay;
        // Each check of the marker follows Phone.draw, because the overlay is drawn here only when
        // asked.
        Phone.draw(activity);
        int centerX = activity.targetMarker.getCenterX();
        int centerY = activity.targetMarker.getCenterY();
        float size = activity.targetMarker.boxWidth;

        // A drag made before editing is switched on must leave the centre unchanged.
        drag(overlay, 80, 100);
        Phone.draw(activity);
        assertEquals(centerX, activity.targetMarker.getCenterX());

        activity.findViewById(R.id.btl1_cam_or_edit).performClick();
        drag(overlay, 80, 100);
        Phone.draw(activity);
        // The centre lands on the finger's last point (80, 100), not on the drag's start at (10,
        // 10) plus the offset.
        assertEquals(80, activity.targetMarker.getCenterX());
        assertEquals(100, activity.targetMarker.getCenterY());
        assertEquals(View.VISIBLE, activity.resetEditButton.getVisibility());

        // Two fingers 120 px apart, centred at (150, 200): the target is as wide as half that.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger needs its own id, 1; a new PointerProperties has id 0.
        fingers[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 90;
        at[0].y = 200;
        at[1].x = 210;
        at[1].y = 200;
        long now = SystemClock.uptimeMillis();
        // A single ACTION_MOVE carries both pointers, with no down event first. The midpoint x is
        // (90 + 210) / 2 = 150.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        Phone.draw(activity);
        assertEquals(150, activity.targetMarker.getCenterX());
        assertEquals(60, activity.targetMarker.boxWidth, 0);

        // Reset must bring back the centre and width captured before any edit.
        activity.findViewById(R.id.btl1_reset_edit).performClick();
        Phone.draw(activity);
        assertEquals(centerX, activity.targetMarker.getCenterX());
        assertEquals(centerY, activity.targetMarker.getCenterY());
        assertEquals(size, activity.targetMarker.boxWidth, 0);
    }

    /**
     * Sends down, move and up events that share one timestamp; the move and the up both sit at the
     * target point.
     */
    private static void drag(View overlay, float x, float y) {
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Opening the flash menu shows its layout and selects the button. Picking a mode closes the
     * menu, deselects the button, and sets both the camera's flash mode and the icon.
     */
    @Test
    public void flashMenuSetsTheModeAndItsIcon() {
        MainActivity activity = Phone.start();

        activity.flashButton.performClick();
        assertEquals(View.VISIBLE, activity.flashLayout.getVisibility());
        assertTrue(activity.flashButton.isSelected());
        activity.findViewById(R.id.btl3_flash_on).performClick();
        assertEquals(View.GONE, activity.flashLayout.getVisibility());
        assertFalse(activity.flashButton.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, activity.cameraDevice.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_on, icon(activity.flashButton));

        activity.flashButton.performClick();
        activity.findViewById(R.id.btl3_flash_auto).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, activity.cameraDevice.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_auto, icon(activity.flashButton));

        // Two taps in a row open and then close the menu without choosing a mode.
        activity.flashButton.performClick();
        activity.flashButton.performClick();
        assertEquals(View.GONE, activity.flashLayout.getVisibility());
    }

    /**
     * The size menu holds one text entry per picture size, three here, with 640x480 second.
     * Tapping an entry closes the menu and updates the picture size and the button label.
     */
    @Test
    public void pictureSizeMenuOffersEachSizeAndAppliesTheTappedOne() {
        MainActivity activity = Phone.start();

        activity.resolutionButton.performClick();
        LinearLayout sizes = activity.resolutionLayout;
        assertEquals(View.VISIBLE, sizes.getVisibility());
        assertEquals(3, sizes.getChildCount());
        assertEquals("640x480", ((TextView) sizes.getChildAt(1)).getText().toString());
        sizes.getChildAt(1).performClick();

        assertEquals(View.GONE, sizes.getVisibility());
        assertEquals(640, activity.cameraDevice.getParameters().getPictureSize().width);
        assertEquals("640x\n480", activity.resolutionButton.getText().toString());
    }

    /**
     * Uses the controller start so the activity can be read again after the switch. Phone.idle
     * lets the posted work finish before the checks.
     */
    @Test
    public void switchRebuildsTheScreenOnTheOtherCamera() {
        ActivityController<MainActivity> controller = Phone.start(new Intent(Intent.ACTION_MAIN));
        controller.get().findViewById(R.id.btl1_camera_switch).performClick();
        Phone.idle();

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(app.getString(R.string.point_camera_front), hint(controller.get()));
        // The choice is saved as 1 under set_camera_front_back in the app's preferences.
        assertEquals(1, app.getSharedPreferences(app.getString(R.string.prefsname), 0).getInt("set_camera_front_back", 0));
    }

    /**
     * With faceDetectSpeed preset to 2, the free build hides the fast-detection button, shows
     * get-pro and sets the speed back to 1.
     */
    @Test
    public void fastDetectionStaysBehindItsGateInTheFreeApp() {
        MainActivity.faceDetectSpeed = 2;
        MainActivity activity = Phone.start();

        assertEquals(View.GONE, activity.findViewById(R.id.btl1_fast_detect).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btl1_download_pro).getVisibility());
        assertEquals(1, MainActivity.faceDetectSpeed);
        // normalDetectTimeout is 2500 when the speed is 1.
        assertEquals(2500, activity.normalDetectTimeout);
    }

    /**
     * Chooses flash on, the third picture size and the front camera, closes the screen, resets and
     * starts again.
     */
    @Test
    public void settingsAreKeptAcrossStarts() {
        ActivityController<MainActivity> controller = Phone.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        activity.flashButton.performClick();
        activity.findViewById(R.id.btl3_flash_on).performClick();
        activity.resolutionButton.performClick();
        activity.resolutionLayout.getChildAt(2).performClick();
        activity.findViewById(R.id.btl1_camera_switch).performClick();
        Phone.idle();
        // The full pause, stop and destroy run before the restart.
        controller.pause().stop().destroy();

        // setUp puts camera 0, flash off and a zero width back into the statics, so camera 1,
        // flash on and width 800 can only come back from saved settings.
        Phone.setUp();
        activity = Phone.start();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, activity.cameraDevice.getParameters().getFlashMode());
        assertEquals(800, activity.cameraDevice.getParameters().getPictureSize().width);
    }

    /**
     * The music stream starts at 3. While the screen is shown it is raised to its maximum, and
     * pause puts it back to 3.
     */
    @Test
    public void appVolumesHoldWhileShownAndTheUsersComeBackOnPause() {
        AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        ActivityController<MainActivity> controller = Phone.start(new Intent(Intent.ACTION_MAIN));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        controller.pause();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
