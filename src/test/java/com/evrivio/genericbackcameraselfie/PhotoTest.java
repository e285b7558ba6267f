/*
 * Checks face guidance, automatic capture and the review actions in native graphics mode. Three
 * shadows play the device's part: a detector that finds the bright square in each frame, a camera
 * that posts the preset JPEG to the picture callback, and a print manager that records the job.
 * Tests start the screen, feed frames through Phone.showFace or Phone.shoot, then tap keep,
 * cancel, share or print. They read back files, toasts, result intents and view visibility.
 */
package com.evrivio.genericbackcameraselfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;

import com.evrivio.backcameraselfie.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Face guidance, the capture and what is done with the photo: jobs 2 to 7. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Phone.BrightFaceDetector.class, Phone.JpegCamera.class, PhotoTest.RecordingPrintManager.class})
public class PhotoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's print service, which Robolectric lacks: it takes the job and prints nothing. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Static so tests can read what the activity passed; setUp clears both before each test.
         */
        static String jobName;
        static PrintDocumentAdapter document;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobName = name;
            document = adapter;
            // Returns null instead of a job, since tests only check what was handed over.
            return null;
        }
    }

    // The print record is cleared as well, so a print from an earlier test cannot satisfy a later
    // check.
    @Before
    public void setUp() {
        Phone.setUp();
        RecordingPrintManager.jobName = null;
        RecordingPrintManager.document = null;
    }

    /** The clips have loaded and the preview surface is up: the phone's part before guidance. */
    private static SoundPool guiding(MainActivity activity) {
        // Reads the activity's private pool by reflection and marks one clip as loaded. The
        // returned pool is the one the tests ask wasResourcePlayed about.
        SoundPool pool = ReflectionHelpers.getField(activity.soundEffects, "soundPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.s_left, true);
        // The surface callback is called by hand; nothing in this runner creates the surface.
        activity.previewSurface.surfaceCreated(activity.previewSurface.getHolder());
        return pool;
    }

    private static void frame(MainActivity activity, int x, int y) {
        // Advancing the clock 1.3 s before each frame spaces the frames apart on the app's clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1300));
        Phone.showFace(activity, x, y);
    }

    private MainActivity reviewing() {
        MainActivity activity = Phone.start();
        Phone.shoot(activity, Phone.photo());
        return activity;
    }

    // Phone.idle runs any work the click posted before the caller checks the result.
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Phone.idle();
    }

    // On the back camera the spoken side is swapped. A low face plays s_right, a first centred
    // face plays the hold-still clip only, and two more centred frames take and save the photo.
    @Test
    public void guidesTheFaceIntoTheTargetThenShootsByItself() {
        MainActivity activity = Phone.start();
        SoundPool pool = guiding(activity);

        frame(activity, 160, 220);
        // The preview is turned 90 degrees, so the frame's y of 220 becomes a screen x, which here
        // lies left of the target.
        assertTrue(activity.trackedMarker.getCenterX() < activity.targetMarker.originX);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.s_right));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.s_holdstillsmile));

        frame(activity, 160, 120);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.s_holdstillsmile));
        // The first centred frame only plays the clip, so no file exists yet.
        assertNull(activity.tempFile);

        // The JPEG is set before the shot, because the shadow camera reads the static when its
        // posted callback runs.
        Phone.JpegCamera.jpeg = Phone.photo();
        frame(activity, 160, 120);
        frame(activity, 160, 120);
        assertNotNull(activity.tempFile);
        assertEquals(View.VISIBLE, activity.shareLayout.getVisibility());
    }

    // With cameraFacing preset to 1, the same low face again lands left of the target, but s_left
    // is played.
    @Test
    public void theFrontCameraSpeaksTheSideUnswapped() {
        MainActivity.cameraFacing = 1;
        MainActivity activity = Phone.start();
        SoundPool pool = guiding(activity);

        frame(activity, 160, 220);
        assertTrue(activity.trackedMarker.getCenterX() < activity.targetMarker.originX);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.s_left));
    }

    // The photo is saved under FaceGuideCamera with a faceguide_ prefix and decodes as an image.
    // Its EXIF says rotate 90, the orientation Phone.setUp gives the back camera. Review shows
    // share, and hides the wait layout and the main controls.
    @Test
    public void thePhotoIsSavedWithItsOrientationAndShownForReview() throws Exception {
        MainActivity activity = reviewing();

        File photo = activity.tempFile;
        assertEquals(new File(Environment.getExternalStorageDirectory(), "FaceGuideCamera"), photo.getParentFile());
        assertTrue(photo.getName().startsWith("faceguide_"));
        assertNotNull(BitmapFactory.decodeFile(photo.getPath()));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90,
                new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertNotNull(activity.capturedBitmap);
        assertEquals(View.VISIBLE, activity.shareLayout.getVisibility());
        assertEquals(View.GONE, activity.waitLayout.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lll1_main).getVisibility());
    }

    // An empty JPEG cannot be decoded: the memory toast appears and the main controls return
    // without a review.
    @Test
    public void aPhotoThatCannotBeLoadedOrStoredGivesItsToastAndThePreviewBack() throws Exception {
        MainActivity activity = Phone.start();
        Phone.shoot(activity, new byte[0]);

        assertEquals(app.getString(R.string.error_not_enough_memory), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.shareLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lll1_main).getVisibility());

        // Storage that takes no file: the preview and working controls come back.
        File storage = Environment.getExternalStorageDirectory();
        // A plain temp file used as the parent means the storage folder can never be created, so
        // saving fails.
        File notAFolder = File.createTempFile("storage", ".txt");
        ShadowEnvironment.setExternalStorageDirectory(new File(notAFolder, "sdcard").toPath());
        Phone.shoot(activity, Phone.photo());

        assertEquals(app.getString(R.string.external_storage_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.waitLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lll1_main).getVisibility());
        // The flash menu still opens, showing that the controls work again after the failure.
        tap(activity, R.id.btl1_camera_flash);
        assertEquals(View.VISIBLE, activity.flashLayout.getVisibility());

        // With the real storage put back, the same shot reaches review again.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Phone.shoot(activity, Phone.photo());
        assertEquals(View.VISIBLE, activity.shareLayout.getVisibility());
    }

    // Keep shows the success text with the absolute path appended and passes that path to the
    // media scanner, which the fake provider records. It also keeps the file, drops the bitmap and
    // resumes the preview without finishing.
    @Test
    public void keepToastsThePathScansItAndReturnsToThePreview() {
        MainActivity activity = reviewing();
        String path = activity.tempFile.getAbsolutePath();
        tap(activity, R.id.btl1s_accept);

        assertEquals(app.getString(R.string.successful_store_to_sd) + path, ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.MediaProvider.scanned.contains(path));
        assertTrue(new File(path).exists());
        assertNull(activity.capturedBitmap);
        assertEquals(View.GONE, activity.shareLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lll1_main).getVisibility());
        assertTrue(shadowOf(activity.cameraDevice).isPreviewing());
        assertFalse(activity.isFinishing());
    }

    // Started for ACTION_IMAGE_CAPTURE with an output URI, share is hidden, and keep writes the
    // JPEG to that file and finishes with RESULT_OK.
    @Test
    public void keepForAnImageCaptureCallerWritesItsUriOrReturnsTheBitmap() throws Exception {
        File output = File.createTempFile("capture", ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra("output", Uri.fromFile(output));
        MainActivity activity = Phone.start(intent).get();
        Phone.shoot(activity, Phone.photo());
        assertEquals(View.GONE, activity.findViewById(R.id.btl1s_share).getVisibility());
        tap(activity, R.id.btl1s_accept);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(BitmapFactory.decodeFile(output.getPath()));

        // Without an output extra, the result carries the bitmap under data, and it must not be
        // recycled.
        activity = Phone.start(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).get();
        Phone.shoot(activity, Phone.photo());
        tap(activity, R.id.btl1s_accept);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap inline = shadowOf(activity).getResultIntent().getParcelableExtra("data");
        assertFalse(inline.isRecycled());
    }

    // Cancel deletes the reviewed file and brings the controls back.
    @Test
    public void cancelOrBackWhileReviewingDeletesThePhoto() {
        MainActivity activity = reviewing();
        File photo = activity.tempFile;
        tap(activity, R.id.btl1s_cancel);

        assertFalse(photo.exists());
        assertEquals(View.GONE, activity.shareLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lll1_main).getVisibility());

        Phone.shoot(activity, Phone.photo());
        photo = activity.tempFile;
        assertEquals(View.VISIBLE, activity.shareLayout.getVisibility());
        // Back during review also deletes the file but leaves the activity running.
        activity.onBackPressed();

        assertFalse(photo.exists());
        assertEquals(View.GONE, activity.shareLayout.getVisibility());
        assertFalse(activity.isFinishing());
    }

    // Share starts a chooser around an ACTION_SEND with the file URI and the default signature and
    // subject strings, and the file is also passed to the media scanner.
    @Test
    public void shareOffersTheSendChooserWithPhotoSignatureAndSubject() {
        MainActivity activity = reviewing();
        File photo = activity.tempFile;
        tap(activity, R.id.btl1s_share);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(app.getString(R.string.preferences_signature_default_value), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.preferences_subject_default_value), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(Phone.MediaProvider.scanned.contains(photo.getAbsolutePath()));
    }

    // Print hands the print manager a job named after the app plus " - print" and a document
    // adapter, then leaves review.
    @Test
    public void printHandsThePhotoToThePrintService() {
        MainActivity activity = reviewing();
        tap(activity, R.id.btl1s_print);

        assertEquals(app.getString(R.string.app_name) + " - print", RecordingPrintManager.jobName);
        assertNotNull(RecordingPrintManager.document);
        assertEquals(View.GONE, activity.shareLayout.getVisibility());
    }
}
