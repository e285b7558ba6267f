/*
 * Runs a selfie camera screen on the legacy android.hardware.Camera API. onResume opens the
 * preferred back or front camera, sets preview and picture sizes, flash and focus, and stacks a
 * CameraPreviewView and a CloudOverlayView in the camera frame; onPause and onStop release the
 * camera and remove those views again. The face-marker helpers place, smooth and hit-test
 * FocusRect markers in overlay pixels through shared fields such as faceSize, faceX, faceY and
 * faceInside, so the order of their calls matters. takePicture locks orientation, disables every
 * listener and hands the JPEG to pictureCallback; onPhotoTaken switches to the share bar when
 * capturedBitmap is set, and discardPhoto or showMainControls bring back the live preview.
 * Settings and counters sit in static fields that loadPreferences and savePreferences keep in
 * SharedPreferences.
 */
package com.evrivio.genericbackcameraselfie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.print.PrintHelper;

import com.evrivio.backcameraselfie.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class MainActivity extends Activity {
    private static String picturesDir; // We will save files to this folder
    private static String filePrefix; // This is appended to files saved
    private static String originalFilePrefix; // This is appended to original files saved
    /**
     * Replaced in onCreate by the ActivityManager memory class; 24 or more selects the large
     * preview and high picture widths, and loadImage also passes it to the bitmap loader.
     */
    private static int memoryClassMb = 16; // Standard
    static int detectFrameHeight = 150;
    private static int pictureWidthLow = 640;
    private static int pictureWidthHigh = 1024;
    private static int previewWidthSmall = 320;
    private static int previewWidthLarge = 800;
    /**
     * Both targets are chosen in onCreate from memoryClassMb; the preview target becomes a size
     * request with a 4:3 height in onResume, e.g. 800 gives 800x600.
     */
    private static int targetPreviewWidth = previewWidthSmall;
    private static int targetPictureWidth = pictureWidthLow;
    /**
     * Stored under the resolution_cam_x and resolution_cam_y keys; zero on either axis, or a size
     * the camera does not list, makes onResume fall back to the first listed picture size.
     */
    static int savedPictureWidth = 0; // To save last picture resolution
    static int savedPictureHeight = 0; //
    /**
     * Set only when openFrontCamera or openBackCamera opens a device, then used to query
     * CameraInfo for display orientation and shutter sound.
     */
    static int cameraId = 0; // The Camera ID
    static int cameraFacing = 2; // Which one to use: 2 is back, 1 is front
    static String flashMode = Camera.Parameters.FLASH_MODE_OFF; // Flash mode saved in order to restore
    private static int quickHelpShown = 1;
    static int appStartCount = 1; // The App start counter
    static boolean showEvalPrompt = true; // Do we need to prompt rating? Defaults to showing
    /**
     * -10 marks a volume that was never stored; onResume replaces it with the stream maximum
     * before applying it.
     */
    private static int musicVolumeSaved = -10;
    private static int systemVolumeSaved = -10;
    private static int musicVolumeOriginal = -10; // This is to restore volumes to default
    private static int systemVolumeOriginal = -10; // This is to restore volumes to default
    // The timestamp of the last output file name
    private static String photoTimestamp = "0";
    static int faceDetectSpeed = 1; // This defines the speed of face detection. 1 is normal, 2 is fast
    private final int shutterDelay = 600;
    private final int shortDelay = 2500;
    private final int lowDelay = 500;
    private final int longDelay = 1200;
    private final int idleDelay = 600;
    private final int calmDelay = 1200;
    // Face detection timings, changed by the detect speed
    int normalDetectInterval = 1200;
    int normalDetectTimeout = 2500;
    int normalRefresh = 1200;
    // The stream of the guidance clip now playing, 0 for none
    int playingStreamId = 0;
    // The cached preview bitmap.
    Bitmap previewBitmap;
    // Temporary file where we save original file
    File tempFile;
    // The cached captured bitmap.
    Bitmap capturedBitmap;
    // The face number detected
    FaceDetector.Face[] detectedFaces = new FaceDetector.Face[10];
    PointF faceCenter = new PointF(0,0);
    Float faceScale = Float.valueOf(0);
    // The number of faces found in the last preview frame
    int facesFound = 0;
    // The face markers
    FocusRect[] faceMarkers = new FocusRect[10];
    FocusRect trackedMarker;
    FocusRect candidateMarker;
    FocusRect targetMarker;
    // The intent that started this activity
    Intent launchIntent;
    // The resolution we share with menus
    int previewWidthActual = 0;
    int previewHeightActual = 0;
    // How visible the tracked face is, 0 to 100
    int faceFadeLevel = 0;
    // The face size read in options
    float faceSizeOverride = 0;
    float smoothedSize = 0;
    float smoothedX = 0;
    float smoothedY = 0;
    float lastX = 0;
    float lastY = 0;
    float lastSize = 0;
    float faceMargin = 0;
    float scaleX = 0;
    float scaleY = 0;
    float targetX;
    float targetY;
    float faceSize;
    float faceX;
    float faceY;
    float sourceX;
    float sourceY;
    float savedX;
    float savedY;
    float savedSize;
    // The system camera object
    Camera cameraDevice;
    // The system camera parameters
    Camera.Parameters cameraParams;
    // The system camera settings object defined
    CameraSettings cameraSettings;
    // The view displaying the camera preview.
    CameraPreviewView previewSurface;
    // The view displaying the interface overlay.
    CloudOverlayView faceOverlay;
    // The preview surface holder
    private SurfaceHolder previewHolder;
    boolean previewEnabled = true;
    // Is the face detection enabled
    boolean faceDetectEnabled = true;
    // The last saved point where we touched the screen
    int tapX = -1;
    int tapY = -1;
    boolean focusLocked = false;
    // The timestamp when we last clicked the shutter
    long lastCaptureTime = 0;
    // The state of the app (camera device busy or not)
    boolean isBusy = false;
    // Whether we need to restart the camera after saved
    boolean needsRestart = true;
    // The last frame time
    long lastFrameTime = 0;
    // The last detect time
    long lastDetectTime = 0;
    int shutterColor = Color.LTGRAY;
    boolean cameraIconRed = true;
    /**
     * Hit state kept between isFaceInRange calls; its value from the previous call decides whether
     * the wider margin applies, so it is shared by every marker tested.
     */
    private boolean faceInside = false;
    /**
     * Overwritten on each isFaceInRange call with a tenth of the face box width, truncated to an
     * int.
     */
    private int faceHitMargin = 10;
    private int minFaces = 7;
    private int maxFaces = 12;
    private int faceCount = minFaces;
    private double lastDistance = 0;
    private double lastAngle = 0;
    private double maxDistance = 100000;
    private boolean isTracking = false;
    // Guidance clips and stream volumes
    SoundEffects soundEffects;
    // The display rotation
    int displayRotation;
    // The Resolution Button
    Button resolutionButton;
    // The current flash icon
    ImageButton flashButton;
    // The Flash Selector - Layout
    LinearLayout flashLayout;
    // The Resolution Selector - Layout
    LinearLayout resolutionLayout;
    // This is to show point at Face layout
    RelativeLayout pointFaceLayout;
    // The text of the point at Face layout
    private TextView pointFaceText;
    // The Camera Icon
    ImageView cameraIcon;
    // Temp dialog for rating
    Dialog rateDialog;
    // Temp dialog for pro
    Dialog proDialog;
    // Main View and ad manager
    private View controlPanelView;
    private BannerAd adManager;
    // The screen first menu layout
    private LinearLayout mainLayoutFirst;
    // The screen secondary menu layouts
    private LinearLayout mainLayoutSecondFirst;
    private LinearLayout mainLayoutSecondSecond;
    // The Reset Edit Button
    ImageButton resetEditButton;
    // The Info Button
    private ImageButton infoButton;
    // The Download Pro Button
    private ImageButton downloadProButton;
    // The second Download Pro Button
    private ImageButton downloadPro2Button;
    // The Help Button
    private ImageButton helpButton;
    // The Camera Or Edit Button
    ImageButton cameraOrEditButton;
    // The Fast Detect Button
    private ImageButton fastDetectButton;
    // The Please Wait Layout
    LinearLayout waitLayout;
    // The Share Layout
    LinearLayout shareLayout;
    // The Cancel Current Photo Button
    private ImageButton cancelButton;
    // The Accept Current Photo Button
    private ImageButton acceptButton;
    // The Share Photo Button
    private ImageButton shareButton;
    // The Print Photo Button
    private ImageButton printButton;
    // The Camera Switch Button
    private ImageButton cameraSwitchButton;
    // The Flash Off Button
    private ImageButton flashOffButton;
    // The Flash Auto Button
    private ImageButton flashAutoButton;
    // The Flash On Button
    private ImageButton flashOnButton;
    // All the click listener
    private View.OnClickListener mainClickListener = new MainControlsClickListener(this);
    /**
     * Field initializers run when the activity is constructed, before onCreate, so these listeners
     * and callbacks receive this activity while no view or camera exists yet.
     */
    private View.OnClickListener proClickListener = new ProDialogListener(this);
    private View.OnClickListener rateClickListener = new RateDialogListener(this);
    // Camera callbacks
    private final Camera.ShutterCallback shutterCallback = new ShutterSoundCallback(this);
    private Camera.PictureCallback pictureCallback = new PictureTakenCallback(this);
    // Try to attach to media scanner
    private MediaScannerConnection.MediaScannerConnectionClient scanClient = new PictureScanClient(this);
    /**
     * Separate connections and path fields for saved and shared pictures, so starting one kind of
     * scan never disconnects the other.
     */
    private MediaScannerConnection.MediaScannerConnectionClient sharedScanClient = new SharedPictureScanClient(this);
    //The media scanner for creating thumbnails
    MediaScannerConnection scanner;
    MediaScannerConnection sharedScanner;
    // The files to be scanned
    String scannedPath;
    String sharedPath;

    /**
     * The layout work is posted to the camera frame's queue instead of running inside the caller.
     * Width and height are the source image size, orientation is in degrees as from
     * getDisplayOrientation, and in this file updateScale is true only for the onResume call.
     */
    final void layoutCameraView(int width, int height, int orientation, boolean updateScale) {
        FrameLayout frame = (FrameLayout) findViewById(R.id.camera_view);
        frame.post(new PreviewLayoutRunnable(this, orientation, width, height, frame, updateScale));
    }

    /**
     * Centers the toast and halves its default offsets; time is a Toast length constant such as
     * Toast.LENGTH_LONG.
     */
    public static void showToast(Context caller, String message, int time) {
        Toast toast = Toast.makeText(caller, message, time);
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    /**
     * Moves from the wait bar to the review screen. With capturedBitmap set, the frame is laid out
     * for the bitmap size with no rotation, the overlay is redrawn and the share bar shown;
     * without it the camera's preview is restarted, a memory toast appears and the main controls
     * return.
     */
    final void onPhotoTaken(Camera camera) {
        // Layout camera image in right place
        if (capturedBitmap != null) {
            layoutCameraView(capturedBitmap.getWidth(), capturedBitmap.getHeight(), 0, false);

            // Setup face markers
            Canvas myCanvas = new Canvas(capturedBitmap);
            Rect fullRect = new Rect();
            fullRect.set(0, 0, capturedBitmap.getWidth(), capturedBitmap.getHeight());
            // Bitmap-to-overlay ratio on each axis; the larger ratio leaves a margin on the other
            // axis. E.g. a 1024x768 bitmap over an 800x480 overlay gives 1.28 and 1.6, so the else
            // branch sets scaleY = (768 - 1.28 * 480) / 2 = 76.8 and scaleX = 0.
            float deviceDiv = ((float) capturedBitmap.getWidth() / faceOverlay.getWidth());
            float wasDiv = ((float) capturedBitmap.getHeight() / faceOverlay.getHeight());
            float scaleX, scaleY;
            if (deviceDiv > wasDiv) {
                scaleX = (capturedBitmap.getWidth() - (wasDiv * faceOverlay.getWidth())) / 2;
                scaleY = 0;
            } else {
                scaleY = (capturedBitmap.getHeight() - (deviceDiv * faceOverlay.getHeight())) / 2;
                scaleX = 0;
            }

            // Set face data to savedPicture
            if (faceFadeLevel > 0) {
                targetX = savedX;
                targetY = savedY;
                faceSize = savedSize;
            }

            // Invalidate faceOverlay view in order to tell it to draw with the data set
            faceOverlay.invalidate();

            // Show we save the picture
            waitLayout.setVisibility(View.GONE);
            shareLayout.setVisibility(View.VISIBLE);
        } else {
            // With no decoded bitmap there is nothing to review. Resume the live preview and
            // return to the main controls instead of showing the share bar, ready for the next
            // shot.
            camera.startPreview();
            showToast(MainActivity.this, getResources().getString(R.string.error_not_enough_memory), Toast.LENGTH_LONG);
            showMainControls();
            needsRestart = true;
        }
    }

    /**
     * Sizes the marker to a fifth of the shorter side of fullRect, or to faceSizeOverride times
     * scaleEye when an override is set, and centers it on the last tap scaled by scaleEye, or on
     * the middle of fullRect while tapX or tapY is below zero. E.g. an 800x480 rect with no
     * override gives faceSize 96. It overwrites the shared faceSize, faceX and faceY fields.
     */
    final void placeFaceMarker(FocusRect marker, Rect fullRect, float scaleEye, float scaleX, float scaleY) {
        // Setup this marker
        marker.initPaints();

        // Set eye number
        if (faceSizeOverride == 0) {
            if (fullRect.width() < fullRect.height()) {
                faceSize = fullRect.width() / 5.0F;
            } else {
                faceSize = fullRect.height() / 5.0F;
            }
        } else {
            faceSize = faceSizeOverride * scaleEye;
        }

        // Place markers to middle of screen
        faceX = fullRect.width() / 2;
        faceY = fullRect.height() / 2;

        // If you tapped screen
        if (tapX >= 0 && tapY >= 0) {
            marker.setSize((int) faceSize);
            marker.centerAt((int) (tapX * scaleEye), (int) (tapY * scaleEye));
        }
        // Just center marker to screen
        else {
            marker.setSize((int) faceSize);
            marker.centerAt((int) faceX, (int) faceY);
        }

        // Clamp to screen
        marker.clampToRect(fullRect);
    }

    /**
     * Moves a marker to the face held in sourceX, sourceY and faceSize, converted to overlay
     * pixels by scaleEye plus the scaleX and scaleY offsets. faceSize must hold the unscaled size
     * on entry, because it is multiplied in place and a second call without resetting it scales it
     * again.
     */
    final void smoothFaceMarker(FocusRect marker, Rect fullRect, float scaleEye, float scaleX, float scaleY, boolean canSmooth) {
        // Setup this marker
        marker.initPaints();

        // Get actual face size
        targetX = sourceX;
        targetY = sourceY;

        // Rescale drawing
        faceSize = faceSize * scaleEye;
        faceX = targetX * scaleEye + scaleX;
        faceY = targetY * scaleEye + scaleY;

        // Average with the previous values
        if (canSmooth) {
            // Equal-weight average with the last smoothed value, so each reading moves the marker
            // half way: smoothedX 100 and a new faceX 140 give 120, which becomes the next
            // smoothedX. With canSmooth false the smoothed fields keep their old values; they
            // start at 0, so the first smoothed reading is halved.
            faceSize = (smoothedSize * 1.0F + faceSize) / 2.0F;
            faceX = (smoothedX * 1.0F + faceX) / 2.0F;
            faceY = (smoothedY * 1.0F + faceY) / 2.0F;
            smoothedSize = faceSize;
            smoothedX = faceX;
            smoothedY = faceY;
        }

        // Set eye number
        marker.setSize((int) faceSize);
        marker.centerAt((int) faceX, (int) faceY);

        // Clamp to screen
        marker.clampToRect(fullRect);
    }

    /**
     * Tests whether newMarker's center lies in cFaceRect's box, with hysteresis: after a call that
     * returned true, the next call also accepts centers up to a tenth of the box width outside it.
     * E.g. a 200x200 box at origin 100,100 gives margin 20, so a center at 310,150 is rejected on
     * first contact but kept if the previous call found the center inside. The result is also left
     * in faceInside.
     */
    final boolean isFaceInRange(FocusRect newMarker, FocusRect cFaceRect) {
        faceHitMargin = (int) (cFaceRect.boxWidth / 10.0F);

        if ((newMarker.getCenterX() >= cFaceRect.originX && newMarker.getCenterY() >= cFaceRect.originY)
                && (newMarker.getCenterX() <= cFaceRect.originX + cFaceRect.boxWidth && newMarker.getCenterY() <= cFaceRect.originY + cFaceRect.boxHeight)) {
            faceInside = true;
        } else if (faceInside && (newMarker.getCenterX() >= cFaceRect.originX - faceHitMargin && newMarker.getCenterY() >= cFaceRect.originY - faceHitMargin)
                && (newMarker.getCenterX() <= cFaceRect.originX + cFaceRect.boxWidth + faceHitMargin && newMarker.getCenterY() <= cFaceRect.originY + cFaceRect.boxHeight + faceHitMargin)) {
            faceInside = true;
        } else {
            faceInside = false;
        }

        return faceInside;
    }

    /**
     * Straight-line distance between the two marker centers in overlay pixels; centers 3 apart on
     * x and 4 apart on y give 5.
     */
    final double faceDistance(FocusRect newMarker, FocusRect cFaceRect) {
        return Math.sqrt(Math.pow((newMarker.getCenterX() - cFaceRect.getCenterX()), 2) + Math.pow((newMarker.getCenterY() - cFaceRect.getCenterY()), 2));
    }

    /**
     * Direction from newMarker's center to cFaceRect's center in degrees, in the range 0 to 360
     * from the positive x axis; since screen y grows downward, 90 points below the new marker. The
     * base angle is atan(|dy| / |dx|), then mapped into the quadrant given by the signs, where
     * zero counts as positive. E.g. diffX -10 and diffY 10 give 45, then 180 - 45 = 135; diffX 0
     * and diffY -5 give 90, then 360 - 90 = 270; identical centers give 90.
     */
    final float faceAngle(FocusRect newMarker, FocusRect cFaceRect) {
        float newX = newMarker.getCenterX();
        float newY = newMarker.getCenterY();
        float eyeX = cFaceRect.getCenterX();
        float eyeY = cFaceRect.getCenterY();
        float diffX = eyeX - newX;
        float diffY = eyeY - newY;
        float degrees;

        if (diffX != 0) {
            degrees = (float) Math.toDegrees(Math.atan(Math.abs(diffY) / Math.abs(diffX)));
        } else {
            degrees = 90;
        }

        if (diffX == Math.abs(diffX) && diffY == Math.abs(diffY)) // First quadrant (+,+)
        {
            // Angle stays as computed
        } else if (diffX != Math.abs(diffX) && diffY == Math.abs(diffY)) // Second quadrant (-,+)
        {
            degrees = 180 - degrees;
        } else if (diffX != Math.abs(diffX) && diffY != Math.abs(diffY)) // Third quadrant (-,-)
        {
            degrees = 180 + degrees;
        } else if (diffX == Math.abs(diffX) && diffY != Math.abs(diffY)) // Fourth quadrant (+,-)
        {
            degrees = 360 - degrees;
        }

        return degrees;
    }

    /**
     * The photo is fitted on the page. The FileNotFoundException that printBitmap declares, or a
     * missing resource, shows a toast instead of throwing.
     */
    final void printFile(File savedFile) {
        PrintHelper printer = new PrintHelper(this);
        printer.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        // The file is handed over as a file URI rather than decoded here; PrintHelper opens it
        // itself.
        Uri downloadedUri = Uri.fromFile(savedFile);
        try {
            printer.printBitmap(getResources().getString(R.string.app_name) + " - print", downloadedUri);
        } catch (FileNotFoundException | Resources.NotFoundException e) {
            // Generic error, file or my library cannot print
            showToast(this, getResources().getString(R.string.failed_to_print), Toast.LENGTH_LONG);
        }
    }

    /**
     * Resolves the name against the external storage root; true when the path already exists or
     * mkdirs creates it together with any missing parents, false when it could not be created.
     */
    private static boolean ensureDirectory(String directoryName) {
        File folder = new File(Environment.getExternalStorageDirectory(), directoryName);
        if (folder.exists() || folder.mkdirs()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any mode other than auto, on or off, null included, leaves the current icon as it is; equals
     * is called on the constant, so a null argument does not throw.
     */
    final void updateFlashIcon(String flashMode) {
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_auto));
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on));
        } else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            flashButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
        }
    }

    /**
     * The path is stored before connecting because connect() returns before the scanner service is
     * bound, and the client passed to it holds this activity rather than the path. An earlier
     * connection is disconnected first so only one stays open.
     */
    final void scanPicture(String pictureFilePath) {
        scannedPath = pictureFilePath;
        if (scanner != null) {
            scanner.disconnect();
        }
        scanner = new MediaScannerConnection(this, scanClient);
        scanner.connect();
    }

    /**
     * Stores the speed, which savePreferences persists, and sets the icon and three detection
     * timings; fast mode 2 cuts the interval from 1200 to 500 and the timeout and refresh to 600.
     * A value other than 1 or 2 is stored but leaves icon and timings unchanged. It needs
     * fastDetectButton, found in onCreate.
     */
    final void setDetectSpeed(int speed) {
        faceDetectSpeed = speed;

        switch (speed) {
            case 1:
                fastDetectButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_detect_normal));
                normalDetectInterval = 1200;
                normalDetectTimeout = 2500;
                normalRefresh = 1200;
                break;

            case 2:
                fastDetectButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_detect_fast));
                normalDetectInterval = 500;
                normalDetectTimeout = 600;
                normalRefresh = 600;
                break;
        }
    }

    /**
     * Same pattern as scanPicture, with its own connection and path field, so a shared-picture
     * scan and a saved-picture scan can be pending at once.
     */
    final void scanSharedPicture(String pictureFilePath) {
        sharedPath = pictureFilePath;
        if (sharedScanner != null) {
            sharedScanner.disconnect();
        }
        sharedScanner = new MediaScannerConnection(this, sharedScanClient);
        sharedScanner.connect();
    }

    /**
     * Builds a fresh untitled dialog on each call and keeps it in proDialog so onStop can dismiss
     * it; both buttons share proClickListener, which was created with this activity.
     */
    final void showProDialog() {
        // Create view
        LayoutInflater li = getLayoutInflater();
        View procard = li.inflate(R.layout.dialog_downloadpro, null);
        // Create new dialog
        proDialog = new Dialog(this);
        // A window feature has to be requested before setContentView on the dialog, or Android
        // throws.
        proDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        proDialog.getWindow().setBackgroundDrawableResource(R.drawable.style_background_dialog);
        proDialog.setContentView(procard);

        Button btno = (Button) procard.findViewById(R.id.proButtonNo);
        Button btyes = (Button) procard.findViewById(R.id.proButtonYes);

        btno.setOnClickListener(proClickListener);
        btyes.setOnClickListener(proClickListener);

        proDialog.show();
    }

    /**
     * Built like showProDialog but with three buttons; called only from onBackPressed here and
     * kept in rateDialog so onStop can dismiss it.
     */
    private void showRateDialog() {
        // Create view
        LayoutInflater li = getLayoutInflater();
        View rateCard = li.inflate(R.layout.rate_app, null);
        // Create new dialog
        rateDialog = new Dialog(this);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.getWindow().setBackgroundDrawableResource(R.drawable.style_background_dialog);
        rateDialog.setContentView(rateCard);

        Button btno = (Button) rateCard.findViewById(R.id.raButtonNoRate);
        Button btnever = (Button) rateCard.findViewById(R.id.raButtonNeverRate);
        Button btyes = (Button) rateCard.findViewById(R.id.raButtonYesRate);

        btno.setOnClickListener(rateClickListener);
        btnever.setOnClickListener(rateClickListener);
        btyes.setOnClickListener(rateClickListener);

        rateDialog.show();
    }

    /**
     * Attaches the one shared listener to every control button. Unlike clearClickListeners there
     * are no null checks, so each of these views must have been found in onCreate. Called at the
     * end of onResume and of discardPhoto.
     */
    final void setClickListeners() {
        resetEditButton.setOnClickListener(mainClickListener);
        fastDetectButton.setOnClickListener(mainClickListener);
        infoButton.setOnClickListener(mainClickListener);
        downloadProButton.setOnClickListener(mainClickListener);
        downloadPro2Button.setOnClickListener(mainClickListener);
        helpButton.setOnClickListener(mainClickListener);
        cameraOrEditButton.setOnClickListener(mainClickListener);
        cameraSwitchButton.setOnClickListener(mainClickListener);
        resolutionButton.setOnClickListener(mainClickListener);
        flashButton.setOnClickListener(mainClickListener);
        flashOffButton.setOnClickListener(mainClickListener);
        flashAutoButton.setOnClickListener(mainClickListener);
        flashOnButton.setOnClickListener(mainClickListener);
        cancelButton.setOnClickListener(mainClickListener);
        acceptButton.setOnClickListener(mainClickListener);
        shareButton.setOnClickListener(mainClickListener);
        printButton.setOnClickListener(mainClickListener);
    }

    /**
     * Detaches the listener from each button that exists, so taps do nothing while a capture,
     * discard or pause is under way; the null checks let it run even when a view was not found.
     */
    final void clearClickListeners() {
        if (resetEditButton != null) {
            resetEditButton.setOnClickListener(null);
        }
        if (fastDetectButton != null) {
            fastDetectButton.setOnClickListener(null);
        }
        if (infoButton != null) {
            infoButton.setOnClickListener(null);
        }
        if (downloadProButton != null) {
            downloadProButton.setOnClickListener(null);
        }
        if (downloadPro2Button != null) {
            downloadPro2Button.setOnClickListener(null);
        }
        if (helpButton != null) {
            helpButton.setOnClickListener(null);
        }
        if (cameraOrEditButton != null) {
            cameraOrEditButton.setOnClickListener(null);
        }
        if (cameraSwitchButton != null) {
            cameraSwitchButton.setOnClickListener(null);
        }
        if (resolutionButton != null) {
            resolutionButton.setOnClickListener(null);
        }
        if (flashButton != null) {
            flashButton.setOnClickListener(null);
        }
        if (flashOffButton != null) {
            flashOffButton.setOnClickListener(null);
        }
        if (flashAutoButton != null) {
            flashAutoButton.setOnClickListener(null);
        }
        if (flashOnButton != null) {
            flashOnButton.setOnClickListener(null);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
        if (acceptButton != null) {
            acceptButton.setOnClickListener(null);
        }
        if (shareButton != null) {
            shareButton.setOnClickListener(null);
        }
        if (printButton != null) {
            printButton.setOnClickListener(null);
        }
    }

    /**
     * Starts a capture. Listeners go first so a second tap cannot start another takePicture while
     * the camera is busy, orientation stays locked until showMainControls unlocks it, and the
     * screen switches to the wait bar. The JPEG arrives later in pictureCallback; no raw callback
     * is requested, and cameraDevice must be open.
     */
    final void takePicture() {
        // Disable all listeners
        clearClickListeners();

        // Lock screen orientation
        OrientationLock.lockOrientation(this);

        // Clear point
        pointFaceLayout.setVisibility(View.GONE);

        // All buttons off
        flashButton.setSelected(false);
        resolutionButton.setSelected(false);
        flashLayout.setVisibility(View.GONE);
        resolutionLayout.setVisibility(View.GONE);

        // Show right menu
        mainLayoutFirst.setVisibility(View.GONE);
        mainLayoutSecondFirst.setVisibility(View.GONE);
        mainLayoutSecondSecond.setVisibility(View.GONE);
        waitLayout.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.GONE);
        cameraIcon.setVisibility(View.GONE);

        // By default show all buttons
        shareButton.setVisibility(View.VISIBLE);

        // Hide share and print buttons in case of IMAGE CAPTURE intent
        if (launchIntent != null && launchIntent.getAction() != null
                && launchIntent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            shareButton.setVisibility(View.GONE);
            printButton.setVisibility(View.GONE);
        }

        // Take legacy picture
        cameraDevice.takePicture(shutterCallback, null, pictureCallback);
    }

    /**
     * Returns to the idle screen and releases the orientation lock taken in takePicture; used
     * after review, after sharing, after a capture with no bitmap and when onResume finds a
     * capture was interrupted.
     */
    final void showMainControls() {
        mainLayoutFirst.setVisibility(View.VISIBLE);
        mainLayoutSecondFirst.setVisibility(View.VISIBLE);
        mainLayoutSecondSecond.setVisibility(View.VISIBLE);
        waitLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        cameraIcon.setVisibility(View.VISIBLE);
        OrientationLock.unlockOrientation(this);
    }

    /**
     * Throws away the reviewed photo and resumes live preview. tempFile must already be set, since
     * delete is called on it directly; the bitmap is recycled to free its pixels before the
     * reference is dropped. The preview callback is reattached and startPreview called because the
     * legacy camera leaves preview stopped after takePicture; a failure there is logged and the
     * screen still returns to normal.
     */
    final void discardPhoto() {
        // Disable all listeners
        clearClickListeners();

        // Delete temporary file
        tempFile.delete();

        // Destroy bitmap
        if (capturedBitmap != null) {
            capturedBitmap.recycle();
        }
        capturedBitmap = null;

        // Hide share current photo button
        showMainControls();

        // Restart screen
        faceFadeLevel = 0;
        facesFound = 0;
        try {
            cameraDevice.setPreviewCallback(previewSurface);
            cameraDevice.startPreview();
        } catch (Exception e) {
            AnalyticsHelper.logError(Thread.currentThread().getName(), e, "exceptPoint2", this.getApplication());
            Log.d("BackCameraSelfieTag", "Error setting camera preview: " + e.getMessage());
        }

        // Enable all listeners
        setClickListeners();

        needsRestart = true;

        // Reset preview
        layoutCameraView(previewWidthActual, previewHeightActual, displayRotation, false);
    }

    /**
     * Reads the keys savePreferences writes, from the private (mode 0) file named by
     * R.string.prefsname. Each default is the field's current value, so a missing key keeps what
     * the static holds, e.g. cameraFacing stays 2 on first launch; being static, the values also
     * carry over to a new activity instance in the same process.
     */
    private void loadPreferences() {
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(
                getResources().getString(R.string.prefsname), 0);
        cameraFacing = settings.getInt("set_camera_front_back", cameraFacing);
        flashMode = settings.getString("set_camera_flash", flashMode);
        savedPictureWidth = settings.getInt("resolution_cam_x", savedPictureWidth);
        savedPictureHeight = settings.getInt("resolution_cam_y", savedPictureHeight);
        quickHelpShown = settings.getInt("set_qhelp_show", quickHelpShown);
        appStartCount = settings.getInt("set_app_startednum", appStartCount);
        showEvalPrompt = settings.getBoolean("set_app_showeval", showEvalPrompt);
        musicVolumeSaved = settings.getInt("set_stream_volume_music", musicVolumeSaved);
        systemVolumeSaved = settings.getInt("set_stream_volume_system", systemVolumeSaved);
        faceDetectSpeed = settings.getInt("set_face_detect_speed", faceDetectSpeed);
    }

    /**
     * commit writes synchronously and its success flag is not checked; this runs from onStop and
     * onDestroy, so changes made after the last load, such as the back-press counter, are stored.
     */
    final void savePreferences() {
        SharedPreferences settings = getSharedPreferences(
                getResources().getString(R.string.prefsname), 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("set_camera_front_back", cameraFacing);
        editor.putString("set_camera_flash", flashMode);
        editor.putInt("resolution_cam_x", savedPictureWidth);
        editor.putInt("resolution_cam_y", savedPictureHeight);
        editor.putInt("set_qhelp_show", quickHelpShown);
        editor.putInt("set_app_startednum", appStartCount);
        editor.putBoolean("set_app_showeval", showEvalPrompt);
        editor.putInt("set_stream_volume_music", musicVolumeSaved);
        editor.putInt("set_stream_volume_system", systemVolumeSaved);
        editor.putInt("set_face_detect_speed", faceDetectSpeed);
        editor.commit();
    }

    /**
     * The preview callback is removed before stopPreview so no further frames reach
     * previewSurface, and release frees the device for other apps; nulling the field makes a
     * second call do nothing and lets onResume open the camera again.
     */
    private void releaseCamera() {
        if (cameraDevice != null) {
            cameraDevice.setPreviewCallback(null);
            cameraDevice.stopPreview();
            cameraDevice.release();
            cameraDevice = null;
        }
    }

    /**
     * True when the device reports either a back or a front camera feature.
     */
    private boolean hasCameraHardware() {
        boolean output = false;
        PackageManager pm = getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            output = true;
        }
        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            output = true;
        }
        return output;
    }

    /**
     * Opens the first front-facing camera that opens without a RuntimeException; a failure is
     * logged and the loop tries the next index, and cameraId changes only on success. A toast
     * tells whether no camera exists or none of the front ones opened, and null is returned in
     * both cases, after which onResume tries the back camera.
     */
    private Camera openFrontCamera() {
        // Create camera info storage
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Initialize storage variable
        Camera picked = null;
        // Get number of cameras
        int cameraCount = Camera.getNumberOfCameras();
        // Check there's any camera
        if (cameraCount > 0) {
            // Iterate all of available cameras
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                // Get camera info
                Camera.getCameraInfo(camIdx, cameraInfo);
                // If it's a front facing camera
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        // Open camera and exit loop
                        picked = Camera.open(camIdx);
                        // Save the ID
                        cameraId = camIdx;
                        break;
                    } catch (RuntimeException e) {
                        AnalyticsHelper.logError(Thread.currentThread().getName(), e, "exceptPoint8", this.getApplication());
                    }
                }
            }
            // Check an error occurred
            if (picked == null) {
                showToast(MainActivity.this, getResources().getString(R.string.error_no_front_facing_camera_detected), Toast.LENGTH_LONG);
            }
        } else {
            showToast(MainActivity.this, getResources().getString(R.string.error_no_camera_detected), Toast.LENGTH_LONG);
        }
        // Return to the device, or null if any error occurred
        return picked;
    }

    /**
     * Mirror of openFrontCamera for back-facing cameras, with its own error message and analytics
     * tag; onResume falls back to the front camera when this returns null.
     */
    private Camera openBackCamera() {
        // Create camera info storage
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Initialize storage variable
        Camera picked = null;
        // Get number of cameras
        int cameraCount = Camera.getNumberOfCameras();
        // Check there's any camera
        if (cameraCount > 0) {
            // Iterate all of available cameras
            for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
                // Get camera info
                Camera.getCameraInfo(camIdx, cameraInfo);
                // If it's a back facing camera
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        // Open camera and exit loop
                        picked = Camera.open(camIdx);
                        // Save the ID
                        cameraId = camIdx;
                        break;
                    } catch (RuntimeException e) {
                        AnalyticsHelper.logError(Thread.currentThread().getName(), e, "exceptPoint9", this.getApplication());
                    }
                }
            }
            // Check an error occurred
            if (picked == null) {
                showToast(MainActivity.this, getResources().getString(R.string.error_no_back_facing_camera_detected), Toast.LENGTH_LONG);
            }
        } else {
            showToast(MainActivity.this, getResources().getString(R.string.error_no_camera_detected), Toast.LENGTH_LONG);
        }
        // Return to the device, or null if any error occurred
        return picked;
    }

    /**
     * Static, so it relies on picturesDir and filePrefix having been set in onCreate. Returns null
     * when the directory cannot be created; otherwise a file named filePrefix, the current time in
     * milliseconds and .jpg, and that time is kept in photoTimestamp. The file is only named, not
     * created, and two calls in the same millisecond give the same name.
     */
    static File createOutputFile() {
        if (!ensureDirectory(picturesDir)) {
            return null;
        }
        photoTimestamp = "" + System.currentTimeMillis();
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + picturesDir + "/", filePrefix + photoTimestamp + ".jpg");
    }

    /**
     * Clockwise degrees for setDisplayOrientation: the screen rotation becomes 0, 90, 180 or 270
     * and is combined with the sensor's mounting orientation. Back camera at 90 with ROTATION_90:
     * (90 - 90 + 360) % 360 = 0. Front camera at 270 with ROTATION_0: (270 + 0) % 360 = 270, then
     * (360 - 270) % 360 = 90, the second step undoing the front preview's mirroring.
     */
    public int getDisplayOrientation(Activity currentActivity, int cameraId) {
        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = currentActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Decodes the image at imageUri scaled by the memory class and targetPictureWidth, then
     * rotates it by displayRotation; the back (2) and front (1) paths differ only in
     * rotateBitmap's third flag. Any other cameraFacing returns null, and a decoding IOException
     * goes to the caller.
     */
    public Bitmap loadImage(Context context, Uri imageUri) throws IOException {
        if (cameraFacing == 2) {
            Bitmap toRotate = BitmapUtils.loadScaledBitmapDefaultRatio(memoryClassMb, imageUri, context, targetPictureWidth, Bitmap.Config.ARGB_8888);
            return BitmapUtils.rotateBitmap(toRotate, displayRotation, false, true);
        } else if (cameraFacing == 1) {
            Bitmap toRotate = BitmapUtils.loadScaledBitmapDefaultRatio(memoryClassMb, imageUri, context, targetPictureWidth, Bitmap.Config.ARGB_8888);
            return BitmapUtils.rotateBitmap(toRotate, displayRotation, true, true);
        }
        return null;
    }

    /**
     * Sends the photo through a chooser with signature and subject from the default shared
     * preferences, falling back to string resources. Request code 1 brings the user back through
     * onActivityResult, which restores the main controls whatever the result.
     */
    public void shareFile(File photo) {
        // Get defaults
        String defaultSignature = getResources().getString(R.string.preferences_signature_default_value);
        String defaultSubject = getResources().getString(R.string.preferences_subject_default_value);
        String signature = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("APP_PREFERENCES_SIGNATURE", defaultSignature);
        String subject = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("APP_PREFERENCES_SUBJECT", defaultSubject);
        // Get URI of stored file
        Uri uri = Uri.fromFile(photo);

        // Build intent
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        sharingIntent.setType("image/jpg");
        sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, signature);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        startActivityForResult(Intent.createChooser(sharingIntent, getResources().getText(R.string.share_talk_via)), 1);
    }

    /**
     * Only the fully mounted state counts; read-only media fails this check.
     */
    public boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Same screen-rotation mapping as getDisplayOrientation, but the back-camera formula is
     * applied to any camera id, with no mirror step; sensor 90 with ROTATION_270 gives (90 - 270 +
     * 360) % 360 = 180.
     */
    public int getCaptureRotation(Activity currentActivity, int cameraId) {
        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = currentActivity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Back-facing only
        result = (info.orientation - degrees + 360) % 360;

        return result;
    }

    /**
     * Whole megabytes free on external storage, truncated twice by integer division: 15,728,639
     * bytes gives 14.
     */
    public long getFreeSpaceMb() {
        return Environment.getExternalStorageDirectory().getFreeSpace() / 1024 / 1024;
    }

    /**
     * The share chooser is the only startActivityForResult call here; whatever the request code,
     * result or data, the review screen is replaced by the main controls.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        showMainControls();
        needsRestart = true;
    }

    @Override
    public void onBackPressed() {
        // Back closes what is open first: during review it discards the photo; while a capture
        // waits or a selector is open it only closes the flash and resolution selectors, so back
        // cannot leave mid-capture. Only on the idle screen does it exit.
        if (flashLayout.getVisibility() != View.GONE || resolutionLayout.getVisibility() != View.GONE
                || shareLayout.getVisibility() != View.GONE || waitLayout.getVisibility() != View.GONE) {
            if (shareLayout.getVisibility() != View.GONE) {
                discardPhoto();
            } else {
                flashLayout.setVisibility(View.GONE);
                resolutionLayout.setVisibility(View.GONE);
                flashButton.setSelected(false);
                resolutionButton.setSelected(false);
            }
        } else {
            // Every fourth back press on the idle screen offers the rating dialog. After that the
            // counter resets to 0, then becomes 1 below. If the prompt is disabled, this press
            // exits like the others.
            if (appStartCount >= 4) {
                appStartCount = 0;
                if (showEvalPrompt) {
                    showRateDialog();
                    return;
                }
                super.onBackPressed();
            } else {
                super.onBackPressed();
            }
            // Counted after super.onBackPressed because finish only schedules the stop, so
            // onStop's savePreferences still stores the new count under set_app_startednum. The
            // rating path returns before this line, leaving the counter at 0.
            appStartCount++;
        }
    }

    /**
     * Builds the window and views once: fullscreen with the screen kept on, the control panel
     * inflated into control_view, view references found, resolution targets chosen from the memory
     * class, banner and analytics started. The camera is opened in onResume, which relies on the
     * views found here.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Change to music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Enable edit of face size save preference
        if (savedState != null) {
            // Restores the face-size override that onSaveInstanceState stored under the same key,
            // so it survives recreation of the activity.
            faceSizeOverride = savedState.getFloat("addEyedst");
        }

        // Set main menu layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Per-app heap limit in megabytes, used for the resolution choice below and later by
        // loadImage.
        memoryClassMb = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        setContentView(R.layout.main);
        // Preferences are loaded here, before onResume reads cameraFacing, flashMode, the saved
        // resolution and the stored volumes.
        loadPreferences();

        // Check the start intent
        launchIntent = getIntent();
        if (launchIntent != null) {
            Bundle b = launchIntent.getExtras();
            if (b != null) {
                String from = b.getString("com.evrivio.from");
                if (from != null) {
                    AnalyticsHelper.logEvent("intent_action", "lunch_only", "started_from_" + from, null, this.getApplication());
                }
            }
            String action = launchIntent.getAction();
            // Another app launched this screen to capture a photo; the caller's package is logged,
            // left empty when getCallingActivity is null because the launch was not made with
            // startActivityForResult.
            if (action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                ComponentName callingActivityComponent = getCallingActivity();
                String callingActivityName = "";
                if (callingActivityComponent != null) {
                    callingActivityName = callingActivityComponent.getPackageName();
                }
                AnalyticsHelper.logEvent("intent_action", "image_capture", "started_from_" + callingActivityName, null, this.getApplication());
            }
        }

        FrameLayout controlLayout = (FrameLayout) findViewById(R.id.control_view);

        controlPanelView = getLayoutInflater().inflate(R.layout.control_panel, null);
        controlLayout.addView(controlPanelView);

        // Initialize directory name
        picturesDir = getResources().getString(R.string.dirForPictures);
        filePrefix = getResources().getString(R.string.fileNamePrefix);
        originalFilePrefix = getResources().getString(R.string.fileNamePrefixOriginal);

        // Initialize main buttons
        mainLayoutFirst = (LinearLayout) findViewById(R.id.lll1_main);
        mainLayoutSecondFirst = (LinearLayout) findViewById(R.id.lll1_main_secondary_first);
        mainLayoutSecondSecond = (LinearLayout) findViewById(R.id.lll1_main_secondary_second);
        resetEditButton = (ImageButton) findViewById(R.id.btl1_reset_edit);
        fastDetectButton = (ImageButton) findViewById(R.id.btl1_fast_detect);
        infoButton = (ImageButton) findViewById(R.id.btl1_info);
        downloadProButton = (ImageButton) findViewById(R.id.btl1_download_pro);
        downloadPro2Button = (ImageButton) findViewById(R.id.btl1_download_pro2);
        helpButton = (ImageButton) findViewById(R.id.btl1_help);
        cameraOrEditButton = (ImageButton) findViewById(R.id.btl1_cam_or_edit);
        waitLayout = (LinearLayout) findViewById(R.id.lll1_wait);
        shareLayout = (LinearLayout) findViewById(R.id.lll1_share);
        cancelButton = (ImageButton) findViewById(R.id.btl1s_cancel);
        acceptButton = (ImageButton) findViewById(R.id.btl1s_accept);
        shareButton = (ImageButton) findViewById(R.id.btl1s_share);
        printButton = (ImageButton) findViewById(R.id.btl1s_print);

        // Hide if not android 19+
        if (Build.VERSION.SDK_INT < 19) {
            printButton.setVisibility(View.GONE);
        }

        // Initialize secondary buttons
        cameraSwitchButton = (ImageButton) findViewById(R.id.btl1_camera_switch);
        resolutionButton = (Button) findViewById(R.id.btl1_camera_resolution);
        flashButton = (ImageButton) findViewById(R.id.btl1_camera_flash);
        flashLayout = (LinearLayout) findViewById(R.id.lll3_flash);
        flashOffButton = (ImageButton) findViewById(R.id.btl3_flash_off);
        flashAutoButton = (ImageButton) findViewById(R.id.btl3_flash_auto);
        flashOnButton = (ImageButton) findViewById(R.id.btl3_flash_on);
        resolutionLayout = (LinearLayout) findViewById(R.id.lll3_resolution);

        // This is for camera helper
        pointFaceLayout = (RelativeLayout) findViewById(R.id.rll1_point_face);
        pointFaceText = (TextView) findViewById(R.id.tv1_point_face);
        cameraIcon = (ImageView) findViewById(R.id.iv1_camera_icon);

        // Decide resolutions
        if (memoryClassMb >= 24) {
            targetPreviewWidth = previewWidthLarge;
            targetPictureWidth = pictureWidthHigh;
        } else {
            targetPreviewWidth = previewWidthSmall;
            targetPictureWidth = pictureWidthLow;
        }

        // Start Ad Manager
        FrameLayout adFrame = (FrameLayout) findViewById(R.id.adFrame);
        adManager = new BannerAd(this, adFrame);

        // Start tracking
        AnalyticsHelper.initTracking(this, this.getApplication());
    }

    @Override
    protected void onDestroy() {
        // Preferences are written here as well as in onStop.
        savePreferences();

        FrameLayout adFrame = (FrameLayout) findViewById(R.id.adFrame);
        adManager.attachToLayout(adFrame);

        super.onDestroy();
    }

    /**
     * Frees the camera and removes the preview and overlay views so onResume can open and build
     * them afresh, and clears listeners so no tap reaches the released camera. The user's current
     * stream volumes go into the saved fields that savePreferences persists, and the volumes found
     * at onResume are put back before the sound pool is released.
     */
    @Override
    protected void onPause() {
        // Stop banner
        adManager.destroy();

        // Release camera object
        releaseCamera();
        clearClickListeners();

        // Release camera view
        FrameLayout frame = (FrameLayout) findViewById(R.id.camera_view);
        frame.removeAllViews();

        // Save current volume
        if (soundEffects != null) {
            musicVolumeSaved = soundEffects.getStreamVolume(AudioManager.STREAM_MUSIC);
            systemVolumeSaved = soundEffects.getStreamVolume(AudioManager.STREAM_SYSTEM);

            // Restore original stream volume
            soundEffects.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolumeOriginal);
            soundEffects.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolumeOriginal);

            // Release sounds
            soundEffects.releasePool();
        }

        super.onPause();
    }

    /**
     * Performs the full camera setup on each resume, since onPause releases the camera and removes
     * its views. In order: feature flag and detect speed, storage check, open the preferred camera
     * with fallback, parameters, frame layout, preview and overlay views, sounds and volumes, then
     * listeners; with no camera the activity finishes.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();

        // Check if we can use the fast detect button
        if (getResources().getString(R.string.enable_advancedfeatures).equals("true")) {
            fastDetectButton.setVisibility(View.VISIBLE);
            downloadProButton.setVisibility(View.GONE);
            downloadPro2Button.setVisibility(View.GONE);
            setDetectSpeed(faceDetectSpeed);
        } else {
            fastDetectButton.setVisibility(View.GONE);
            downloadProButton.setVisibility(View.VISIBLE);
            downloadPro2Button.setVisibility(View.VISIBLE);
            setDetectSpeed(1);
        }

        // Check storage deleted or not enough free space
        if (!isStorageMounted() || getFreeSpaceMb() < 10) {
            showToast(MainActivity.this, getResources().getString(R.string.external_storage_error), Toast.LENGTH_LONG);
            finish();
        }

        // Check whether any camera hardware is available
        if (hasCameraHardware()) {
            // Load camera
            if (cameraFacing == 2) {
                cameraDevice = openBackCamera();
                if (cameraDevice == null) {
                    cameraDevice = openFrontCamera();
                    cameraFacing = 1;
                }
            } else if (cameraFacing == 1) {
                cameraDevice = openFrontCamera();
                if (cameraDevice == null) {
                    cameraDevice = openBackCamera();
                    cameraFacing = 2;
                }
            }

            if (cameraDevice != null) {
                // Check if we can disable shutter sound
                if (Build.VERSION.SDK_INT >= 17) {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);
                    if (info.canDisableShutterSound) {
                        cameraDevice.enableShutterSound(false);
                    }
                }

                // Get orientations
                displayRotation = getDisplayOrientation(this, cameraId);

                // Get device settings
                cameraParams = cameraDevice.getParameters();
                // NV21 is the preview format every legacy camera supports; JPEG quality runs from
                // 1 to 100.
                cameraParams.setPreviewFormat(ImageFormat.NV21);
                cameraParams.setPictureFormat(ImageFormat.JPEG);
                cameraParams.setJpegQuality(90);

                // Setup settings modders/check
                cameraSettings = new CameraSettings(cameraParams);

                // Init preview and photo resolutions
                cameraSettings.setPreviewSizeAtLeast(targetPreviewWidth, Math.round(targetPreviewWidth * 0.75f), 0);
                List<Camera.Size> pictureResolutions = cameraSettings.getPictureSizes();
                // Camera.Size compares by width and height, so a saved size is reused only while
                // the camera lists it; otherwise, or when nothing was saved (0), the first listed
                // size is used, which needs a non-empty list. The button shows the width and
                // height on two lines.
                if (!pictureResolutions.contains(cameraDevice.new Size(savedPictureWidth, savedPictureHeight)) || savedPictureWidth == 0 || savedPictureHeight == 0) {
                    cameraParams.setPictureSize(pictureResolutions.get(0).width, pictureResolutions.get(0).height);
                    resolutionButton.setText(pictureResolutions.get(0).width + "x\n" + pictureResolutions.get(0).height);
                } else {
                    cameraParams.setPictureSize(savedPictureWidth, savedPictureHeight);
                    resolutionButton.setText(savedPictureWidth + "x\n" + savedPictureHeight);
                }

                // Set resolution list for available photo sizes
                resolutionLayout.removeAllViews();
                for (Camera.Size size : pictureResolutions) {
                    Button myButton = new Button(this, null, R.layout.selector_mybutton_style);
                    myButton.setClickable(false);
                    myButton.setPadding(BitmapUtils.dpToPixels(3, this), BitmapUtils.dpToPixels(10, this), BitmapUtils.dpToPixels(3, this), BitmapUtils.dpToPixels(10, this));
                    myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    myButton.setTypeface(null, Typeface.BOLD);
                    myButton.setGravity(Gravity.CENTER);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    myButton.setLayoutParams(params);
                    myButton.setText(size.width + "x" + size.height);
                    resolutionLayout.addView(myButton);
                    // Each button gets a listener bound to its own size; setOnClickListener makes
                    // the button clickable again, so the earlier setClickable(false) does not
                    // block taps.
                    myButton.setOnClickListener(new PictureSizeClickListener(this, size));
                }

                // Flash init
                if (cameraSettings.hasFlashModes()) {
                    // Set flash mode
                    String newFlashMode = cameraSettings.selectFlashMode(new String[]{MainActivity.flashMode, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF});
                    updateFlashIcon(newFlashMode);
                    flashButton.setVisibility(View.VISIBLE);
                } else {
                    flashButton.setVisibility(View.GONE);
                }

                // Focus mode init
                List<String> focusModes = cameraParams.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                // Assign changed settings
                cameraDevice.setParameters(cameraParams);

                // Set proper orientation
                cameraDevice.setDisplayOrientation(displayRotation);

                // Update current resolution
                previewWidthActual = cameraDevice.getParameters().getPreviewSize().width;
                previewHeightActual = cameraDevice.getParameters().getPreviewSize().height;

                // Place preview right
                if (shareLayout.getVisibility() != View.VISIBLE) {
                    layoutCameraView(previewWidthActual, previewHeightActual, displayRotation, true);
                }

                // Init preview bitmap
                previewBitmap = Bitmap.createBitmap(previewWidthActual, previewHeightActual, Bitmap.Config.RGB_565);

                // Ensure main controls
                if (waitLayout.getVisibility() == View.VISIBLE) {
                    showMainControls();
                    needsRestart = true;
                }

                // Initialize our camera preview view
                previewSurface = new CameraPreviewView(MainActivity.this, MainActivity.this);

                // Get courtesy reference of our preview surface holder.
                previewHolder = previewSurface.getHolder();
                previewHolder.addCallback(previewSurface);
                // Push buffers is required for camera preview surfaces before API 11 and ignored
                // from then on.
                previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

                // Initialize our overlay view
                faceOverlay = new CloudOverlayView(MainActivity.this, MainActivity.this);

                // Add views
                FrameLayout frame = (FrameLayout) findViewById(R.id.camera_view);
                // FrameLayout draws later children on top, so the overlay is added after the
                // preview.
                frame.addView(previewSurface);
                frame.addView(faceOverlay);

                // Init guidance clips
                soundEffects = new SoundEffects(this);
                soundEffects.loadAllSounds();

                // Save real volume and set the stored one
                musicVolumeOriginal = soundEffects.getStreamVolume(AudioManager.STREAM_MUSIC);
                systemVolumeOriginal = soundEffects.getStreamVolume(AudioManager.STREAM_SYSTEM);
                if (musicVolumeSaved == -10) {
                    musicVolumeSaved = soundEffects.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                }
                soundEffects.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolumeSaved);
                if (systemVolumeSaved == -10) {
                    systemVolumeSaved = soundEffects.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                }
                soundEffects.setStreamVolume(AudioManager.STREAM_SYSTEM, systemVolumeSaved);

                // We're good! Set right text for first point indicator
                if (cameraFacing == 2) {
                    pointFaceText.setText(getResources().getString(R.string.point_camera_back));
                } else {
                    pointFaceText.setText(getResources().getString(R.string.point_camera_front));
                }

                // Enable all listeners
                setClickListeners();
            } else {
                // Neither the preferred nor the fallback camera opened.
                finish();
            }

            // Load banner
            adManager.load();
        } else {
            showToast(MainActivity.this, getResources().getString(R.string.error_no_camera_detected), Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat("addEyedst", faceSizeOverride);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.startTracking(this);
        // Ask for ad consent if enabled
        if (getResources().getString(R.string.enable_euconsent).equals("true")) {
            com.evrivio.consent.ConsentManager.requestConsent(this);
        }
    }

    @Override
    protected void onStop() {
        // Open dialogs are dismissed so their windows do not outlive the activity; the camera
        // frame is emptied as in onPause, and preferences are written before the stop completes.
        AnalyticsHelper.stopTracking(this);

        // Dismiss open dialogs
        if (proDialog != null) {
            proDialog.dismiss();
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
        }

        // Release camera view
        FrameLayout frame = (FrameLayout) findViewById(R.id.camera_view);
        frame.removeAllViews();

        // Save preferences
        savePreferences();
        super.onStop();
    }
}
