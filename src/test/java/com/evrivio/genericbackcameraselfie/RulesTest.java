/*
 * Robolectric tests that pin the rules of the app's helpers to worked numbers: fitting and
 * sampling bitmaps, reading gray pixels from an NV21 frame, choosing flash modes and preview
 * sizes, keeping the focus box on screen, placing a face against the target box, turning the
 * preview to match the display, opening store pages, and locking orientation. The small helpers
 * size, camera, at and opened build inputs or read results so that each test states only its
 * numbers. The one shared field is the application: StoreLauncher starts activities from it, and
 * opened() reads them back in order from its shadow.
 */
package com.evrivio.genericbackcameraselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * In the first case the height comes from 320 * 320 / 240 = 426.67, and the expected 427 shows
     * it is rounded, not cut. In the wide case the scale is 480 / 320 = 1.5, so the width becomes
     * 240 * 1.5 = 360. In the last case 300x300 fits as 213x213, and the odd width is raised to
     * 214.
     */
    @Test
    public void fitSizeKeepsTheReferenceRatioInsideTheOrigin() {
        // 240x320 preview in a 320x480 screen: the width fills.
        assertEquals(new Point(320, 427), BitmapUtils.fitSize(320, 480, 240, 320, true, false));
        // 480x320 preview in the same screen: still the width, as the height would overflow.
        assertEquals(new Point(320, 213), BitmapUtils.fitSize(320, 480, 480, 320, true, false));
        // Wide screen: the height fills.
        assertEquals(new Point(360, 480), BitmapUtils.fitSize(1000, 480, 240, 320, true, false));
        // No upscaling: a larger origin keeps the reference size.
        assertEquals(new Point(240, 320), BitmapUtils.fitSize(1000, 480, 240, 320, false, false));
        // Actual sizes: the width is made even.
        assertEquals(new Point(214, 213), BitmapUtils.fitSize(213, 480, 300, 300, true, true));
    }

    /**
     * Fills only the outWidth and outHeight fields, the ones a bounds-only decode would set,
     * because the sample-size calculation reads nothing else.
     */
    private static BitmapFactory.Options size(int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    /**
     * The factor is the short side over the asked short side, for example 1500 / 500 = 3. At
     * 4000x3000 a factor of 3 leaves 1333x1000 at 4 bytes, about 5.3 MB, so it rises to 4:
     * 1000x750 at 4 bytes is 3 MB. With 16, 700x500 at 4 bytes is 1.4 MB, over 1 MB, so 2 gives
     * 350x250.
     */
    @Test
    public void sampleSizeFollowsTheShortSideThenTheMemoryCap() {
        // Swapping both the image and the request gives the same 3, so which side counts as short
        // follows each pair's own orientation.
        assertEquals(3, BitmapUtils.calculateInSampleSize(17, size(2000, 1500), 1000, 500));
        assertEquals(3, BitmapUtils.calculateInSampleSize(17, size(1500, 2000), 500, 1000));
        // 3 would leave 1000x1333 pixels, over the 3.5 MB cap.
        assertEquals(4, BitmapUtils.calculateInSampleSize(17, size(4000, 3000), 1000, 1000));
        // Slightly larger than asked: at least 1.
        assertEquals(1, BitmapUtils.calculateInSampleSize(17, size(700, 500), 640, 480));
        // The older cap of 1 MB raises the factor until 4 bytes a pixel fit.
        assertEquals(2, BitmapUtils.calculateInSampleSize(16, size(700, 500), 640, 480));
    }

    /**
     * Each output pixel reads one luma byte: from a 4x2 frame into 2x2 the columns step by 2 and
     * the rows by 1.
     */
    @Test
    public void grayscaleSamplesTheLuminancePlane() {
        // 4 * 2 = 8 luma bytes, then 4 interleaved chroma bytes, as NV21 uses half as many chroma
        // bytes as luma bytes.
        byte[] nv21 = new byte[4 * 2 * 3 / 2];
        nv21[0] = (byte) 200; // (0,0)
        nv21[2] = (byte) 10;  // (2,0)
        nv21[4] = 50;         // (0,1)
        Bitmap bitmap = BitmapUtils.grayscaleToBitmap(nv21, 4, 2, 2, 2, Bitmap.Config.ARGB_8888);

        assertEquals(2, bitmap.getWidth());
        // The mask keeps the blue channel, which for a gray pixel carries the level, and the delta
        // of 8 allows a converted value that differs slightly from the byte.
        assertEquals(200, bitmap.getPixel(0, 0) & 0xFF, 8);
        assertEquals(10, bitmap.getPixel(1, 0) & 0xFF, 8);
        assertEquals(50, bitmap.getPixel(0, 1) & 0xFF, 8);
        // Output (1,1) comes from source (2,1), byte 6, which stays zero.
        assertEquals(0, bitmap.getPixel(1, 1) & 0xFF, 8);
    }

    private static CameraSettings camera(String... flashModes) {
        Camera.Parameters parameters = Camera.open(0).getParameters();
        shadowOf(parameters).setSupportedFlashModes(flashModes);
        return new CameraSettings(parameters);
    }

    @Test
    public void flashFallsBackInTheGivenOrderOrKeepsTheCurrentMode() {
        CameraSettings settings = camera("off", "auto");
        assertEquals("auto", settings.selectFlashMode("on", "auto"));
        // selectFlashMode also writes the chosen mode into the parameters, not only returns it.
        assertEquals("auto", settings.getParameters().getFlashMode());
        // Neither "on" nor "torch" is supported, so the mode already set, "auto", is returned.
        assertEquals("auto", settings.selectFlashMode("on", "torch"));
        assertEquals("off", settings.selectFlashMode("off"));
    }

    @Test
    public void previewSizeIsAtLeastTheTargetElseTheClosest() {
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        CameraSettings settings = camera("off");
        // Clears the shadow's default list, so only the three sizes added below are offered.
        shadowOf(settings.getParameters()).initSupportedPreviewSizes();
        shadowOf(settings.getParameters()).addSupportedPreviewSize(320, 240);
        shadowOf(settings.getParameters()).addSupportedPreviewSize(800, 600);
        shadowOf(settings.getParameters()).addSupportedPreviewSize(1280, 720);

        // 320x240 is too small, and 800x600 is the smallest size at least 640x480.
        settings.setPreviewSizeAtLeast(640, 480, 0);
        assertEquals(800, settings.getParameters().getPreviewSize().width);
        // No size reaches 1920x1080, so the closest one, 1280x720, is chosen.
        settings.setPreviewSizeAtLeast(1920, 1080, 0);
        assertEquals(1280, settings.getParameters().getPreviewSize().width);
    }

    @Test
    public void focusRectKeepsAnEvenSquareAtMostHalfOutside() {
        FocusRect rect = new FocusRect(100, 1f, 50);
        // An odd size is rounded down to an even one: 101 becomes 100.
        rect.setSize(101);
        assertEquals(100, rect.boxWidth, 0);
        assertEquals(100, rect.boxHeight, 0);

        Rect screen = new Rect(0, 0, 300, 400);
        rect.centerAt(-200, 200);
        rect.clampToRect(screen);
        // The clamped box keeps its 5 px margin inside the half-box limit.
        assertEquals(-45, rect.originX);
        // A centre of 600 puts the box's top at 550. The limit is 400 - 50 = 350, minus the 5 px
        // margin, which gives 345. The x edge, 40 px outside, stays within the half-box limit, so
        // x is unchanged.
        rect.centerAt(290, 600);
        rect.clampToRect(screen);
        assertEquals(290, rect.getCenterX());
        assertEquals(345, rect.originY);
        // A box wholly on screen keeps the centre it was given.
        rect.centerAt(150, 200);
        rect.clampToRect(screen);
        assertEquals(150, rect.getCenterX());
        assertEquals(200, rect.getCenterY());
    }

    /**
     * Builds a 100 px box centred at (x, y), so it spans x - 50 to x + 50.
     */
    private static FocusRect at(int x, int y) {
        FocusRect rect = new FocusRect(100, 1f, 50);
        rect.setSize(100);
        rect.centerAt(x, y);
        return rect;
    }

    /**
     * The expected angles match the direction from the face to the target with screen y growing
     * downward, in 0 to 360. For a face at (400,400), the step to (500,500) is (+100,+100), which
     * gives 45.
     */
    @Test
    public void faceAngleCoversTheFourQuadrants() {
        // get() without setup() leaves the activity uncreated, so these methods run on a bare
        // instance.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        FocusRect target = at(500, 500);
        assertEquals(0, activity.faceAngle(at(400, 500), target), 0.5);
        assertEquals(45, activity.faceAngle(at(400, 400), target), 0.5);
        assertEquals(90, activity.faceAngle(at(500, 400), target), 0.5);
        assertEquals(135, activity.faceAngle(at(600, 400), target), 0.5);
        assertEquals(225, activity.faceAngle(at(600, 600), target), 0.5);
        assertEquals(315, activity.faceAngle(at(400, 600), target), 0.5);
    }

    @Test
    public void aFaceOnceInsideMayDriftIntoTheMargin() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        FocusRect target = at(500, 500);
        // The box spans 450..550; the margin is a tenth of its width, 10 px.
        assertFalse(activity.isFaceInRange(at(555, 500), target));
        // A face centred on the edge at 550 counts as inside, and the activity remembers it, so
        // the same instance is used for each call below.
        assertTrue(activity.isFaceInRange(at(550, 500), target));
        // Now inside, 555 falls within the 10 px margin, which reaches to 560.
        assertTrue(activity.isFaceInRange(at(555, 500), target));
        // 565 is past the margin, so the face counts as out and loses its allowance.
        assertFalse(activity.isFaceInRange(at(565, 500), target));
        // The same 555 that passed before is refused now.
        assertFalse(activity.isFaceInRange(at(555, 500), target));
    }

    @Test
    public void displayOrientationFollowsTheCameraFacing() {
        Phone.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        Phone.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // The back camera uses its mounted 90 as is, while the front one is mirrored: (360 - 90) %
        // 360 = 270.
        assertEquals(90, activity.getDisplayOrientation(activity, 0));
        assertEquals(270, activity.getDisplayOrientation(activity, 1));

        // With the display at 270, the back camera gives (90 - 270 + 360) % 360 = 180, and the
        // front gives 360 minus (90 + 270) % 360, modulo 360, which is 0.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(180, activity.getDisplayOrientation(activity, 0));
        assertEquals(0, activity.getDisplayOrientation(activity, 1));
    }

    /**
     * Each call takes the next started intent from the application's queue, so one call matches
     * one launch. It returns null when nothing was started.
     */
    private Uri opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    @Test
    public void storesAreChosenByNameWithTheirFallbacks() {
        StoreLauncher.openAppPage(app, "amazon");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.evrivio.backcameraselfiepro", opened().toString());
        StoreLauncher.openAppPage(app, "unknown");
        assertEquals("market://details?id=com.evrivio.backcameraselfiepro", opened().toString());
        // An unknown name starts nothing, while openAppPage falls back to the market scheme.
        StoreLauncher.openStoreByName(app, "unknown");
        assertNull(opened());

        StoreLauncher.openStoreByName(app, "slideme");
        assertEquals("http://slideme.org/applications/exampledev", opened().toString());
        PackageInfo slideMe = new PackageInfo();
        slideMe.packageName = "com.slideme.sam.manager";
        // Once the store's package is installed, the same call switches from a web page to the
        // store's own scheme.
        shadowOf(app.getPackageManager()).installPackage(slideMe);
        StoreLauncher.openStoreByName(app, "slideme");
        assertEquals("sam://search?q=pub:ExampleDev", opened().toString());
    }

    @Test
    public void withNoStoreAppTheHomePageOpens() {
        String home = app.getString(com.evrivio.backcameraselfie.R.string.url_home_page);
        // Only the browsable view of the home page can be resolved, so "play" is expected to fall
        // back to that page.
        Phone.onlyThisOpens(new Intent(Intent.ACTION_VIEW, Uri.parse(home)).addCategory(Intent.CATEGORY_BROWSABLE));

        StoreLauncher.openAppPage(app, "play");
        assertEquals(home, opened().toString());
    }

    @Test
    public void orientationIsLockedForTheCaptureAndFreedAfter() {
        // setup() runs the lifecycle, so the requested orientation can be set and read back.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OrientationLock.lockOrientation(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        OrientationLock.unlockOrientation(activity);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
