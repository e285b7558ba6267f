package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.evrivio.backcameraselfie.R;

/**
 * Full-screen overlay that draws either the captured photo or the live face-tracking guide, and
 * turns drags and pinches into a target position and size on the activity while preview is off.
 */
public class CloudOverlayView extends View implements View.OnTouchListener
{
	final MainActivity activity;
	Paint bitmapPaint = new Paint();
	Paint strokePaint = new Paint();
	Paint highlightPaint = new Paint();
	Paint shadePaint = new Paint();
	RectF scratchRectF = new RectF();
	Rect viewRect = new Rect();
	Rect clipRect = new Rect();
	Rect hitRect = new Rect();

	public CloudOverlayView(MainActivity activity, Context context)
	{
		super(context);
		this.activity = activity;

		// Setup bitmap paint
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);

		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(0);
		strokePaint.setAntiAlias(true);

		highlightPaint.setColor(Color.YELLOW);
		highlightPaint.setStyle(Paint.Style.FILL);

		shadePaint.setColor(0x99222222);
		// setAlpha replaces the 0x99 alpha from the line above, so the shade ends up with alpha
		// 120.
		shadePaint.setAlpha(120);
		shadePaint.setStyle(Paint.Style.FILL);

		// create FocusRect objects
		activity.trackedMarker = new FocusRect(100, 1f, 50);
		activity.candidateMarker = new FocusRect(100, 1f, 50);
		activity.targetMarker = new FocusRect(100, 1f, 50);
		for (int i = 0; i < 10; i++)
			activity.faceMarkers[i] = new FocusRect(100, 1f, 50);

		// get Touch events
		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// show the "point face" hint only while no face is shown and the share layout is hidden
		if (activity.faceDetectEnabled)
		{
			activity.pointFaceLayout.setVisibility(View.GONE);
			if (activity.faceFadeLevel == 0 && activity.shareLayout.getVisibility() != View.VISIBLE && activity.previewEnabled)
			{
				activity.pointFaceLayout.setVisibility(View.VISIBLE);
			}
		}

		// The bounds come from faceOverlay's size, not from this view's own size.
		viewRect.set(0, 0, activity.faceOverlay.getWidth(), activity.faceOverlay.getHeight());

		// preview captured image otherwise just draw live preview
		if (activity.capturedBitmap != null)
		{
			// draw captured photo
			canvas.drawBitmap(activity.capturedBitmap, null, viewRect, bitmapPaint);
		}
		else
		{
			int color;

			// if a face was found, map its position and size from the preview bitmap to the view
			if (activity.facesFound > 0)
			{
				// Scales from preview-bitmap pixels to view pixels, e.g. x 120 in a 480-wide
				// preview on a 1080-wide view gives 270. Integer-typed fields would truncate
				// before dividing.
				activity.targetX = (activity.faceCenter.x * viewRect.width() / activity.previewBitmap.getWidth());
				activity.targetY = (activity.faceCenter.y * viewRect.height() / activity.previewBitmap.getHeight());

				activity.sourceX = activity.targetX;
				activity.sourceY = activity.targetY;
				activity.faceSize = (activity.faceScale * viewRect.width() / activity.previewBitmap.getWidth());

				// faceFadeLevel is a 0..100 fade level: a face raises it by 30 per frame (100 after
				// four frames), and no face lowers it by 20 per frame (five frames from full).
				if (activity.faceFadeLevel < 100)
					activity.faceFadeLevel = Math.min(100, activity.faceFadeLevel + 30);        // speed of fadein
			}
			else if (activity.faceFadeLevel > 0)
				activity.faceFadeLevel = Math.max(0, activity.faceFadeLevel - 20);                    // fadeout


			// targetMarker is the target rectangle; it is placed on every frame, so a changed
			// target shows at once.
			activity.placeFaceMarker(activity.targetMarker, viewRect, 1f, 0, 0);

			// if preview on, blink the camera icon and handle face detection code
			if (activity.previewEnabled)
			{

				activity.resetEditButton.setVisibility(View.GONE);

				// blink the camera icon
				if (System.currentTimeMillis() - activity.lastDetectTime > 500)
				{
					activity.lastDetectTime = System.currentTimeMillis();
					if (activity.cameraIconRed)
					{
						activity.cameraIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera));
						activity.cameraIconRed = false;
					}
					else
					{
						activity.cameraIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_red));
						activity.cameraIconRed = true;
					}
				}
				color = Color.RED;
			}
			else
			{
				// take control of settings icon
				activity.cameraIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_move));

				activity.resetEditButton.setVisibility(View.VISIBLE);

				// pulse draw color
				if (System.currentTimeMillis() - activity.lastDetectTime > 300)
				{
					activity.lastDetectTime = System.currentTimeMillis();
					// Any value other than the dark grey switches to it, so the first pulse always
					// starts dark.
					if (activity.shutterColor != Color.GRAY)
						activity.shutterColor = Color.GRAY;
					else
						activity.shutterColor = Color.LTGRAY;
				}

				color = activity.shutterColor;
			}


			if (activity.faceFadeLevel > 0 && activity.previewEnabled)
			{
				// smooth the current face center point location
				activity.smoothFaceMarker(activity.trackedMarker, viewRect, 1f, 0, 0, false);

				//============================================================
				// Check face visibility, and trigger various events
				//============================================================
				// compare current face position to the target face position
				if (activity.isFaceInRange(activity.trackedMarker, activity.targetMarker) || activity.isBusy)
				{

					// show we are in range
					color = Color.GREEN;

					//============================================================
					// Capture, only while a capture is pending
					//============================================================
					if (activity.needsRestart)
					{

						// if no capture has started
						// start the capture
						if (activity.lastCaptureTime == 0)
						{
							activity.lastCaptureTime = System.currentTimeMillis();

							// stop any effect currently playing
							if (activity.playingStreamId != 0)
								activity.soundEffects.stopSound(activity.playingStreamId);

							// start the effect for capture
							activity.playingStreamId = activity.soundEffects.playSound(activity.soundEffects.soundHoldStillSmile);

						}
						else
						{
							//============================================================
							// wait till time is up, then capture
							//============================================================
							if (System.currentTimeMillis() - activity.lastCaptureTime > activity.normalDetectTimeout)
							{
								activity.soundEffects.stopSound(activity.playingStreamId);
								activity.takePicture();

								activity.lastCaptureTime = 0;
								activity.needsRestart = false;
							}
							//============================================================
							// after the interval, keep treating the face as in range
							//============================================================
							else if (System.currentTimeMillis() - activity.lastCaptureTime > activity.normalDetectInterval)
							{
								activity.isBusy = true;
							}
						}
					}
				}
				else
				{
					//============================================================
					// Out of Range / Looking Around
					//============================================================
					// periodically play the direction hint
					if (System.currentTimeMillis() - activity.lastFrameTime > activity.normalRefresh)
					{
						if (activity.playingStreamId != 0)
							activity.soundEffects.stopSound(activity.playingStreamId);

						activity.playingStreamId = 0;
						activity.lastFrameTime = System.currentTimeMillis();
						// The hint follows the angle from the tracked face to the target in 90°
						// sectors. Left and right swap when cameraFacing is 2, so the spoken hint
						// matches the user's mirrored view.
						float angle = activity.faceAngle(activity.trackedMarker, activity.targetMarker);

						if (angle >= 315 || angle < 45)
						{
							if (MainActivity.cameraFacing == 2)
								activity.soundEffects.playSound(activity.soundEffects.soundRight);
							else
								activity.soundEffects.playSound(activity.soundEffects.soundLeft);
						}
						else if (angle >= 45 && angle < 135)
							activity.soundEffects.playSound(activity.soundEffects.soundUp);
						else if (angle >= 135 && angle < 225)
						{
							if (MainActivity.cameraFacing == 2)
								activity.soundEffects.playSound(activity.soundEffects.soundLeft);
							else
								activity.soundEffects.playSound(activity.soundEffects.soundRight);
						}
						else if (angle >= 225 && angle < 315)
							activity.soundEffects.playSound(activity.soundEffects.soundDown);
					}

					// reset the capture time
					activity.lastCaptureTime = 0;
				}

				//
				// draw center dot for debugging
				//
				if (activity.facesFound > 1)
					for (int i = 0; i < (activity.facesFound); i++)
						activity.faceMarkers[i].drawCenterDot(activity, canvas, Color.BLUE, 2);

				// ============================================================
				// draw the targetting crosshair
				// ============================================================
				activity.trackedMarker.drawCrosshair(activity, canvas, color, 5);
			}
			else
			{
				// no face tracking: stop the effect and reset the capture state
				if (activity.playingStreamId != 0)
				{
					activity.soundEffects.stopSound(activity.playingStreamId);
					activity.playingStreamId = 0;
				}

				// With no tracking, both the countdown and the busy latch are cleared so that a
				// later detection starts fresh.
				activity.lastCaptureTime = 0;
				activity.isBusy = false;
			}

			// draw rectangle
			activity.targetMarker.drawRectangle(activity, canvas, color, 5);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{

		// limit move action if in view settings or still capturing
		if ((activity.shareLayout.getVisibility() != View.GONE)
				|| (activity.waitLayout.getVisibility() != View.GONE)
				|| (activity.previewEnabled))
			return true;

		// handle touch events
		boolean twoPointers = false;
		int event_action = event.getAction();
		float ax = event.getX(), ay = event.getY();
		float dist = 0;

		//
		// handle pinch
		//
		int pointerCount = event.getPointerCount();
		if (pointerCount > 1)
		{
			twoPointers = true;
			// focusLocked stays set until ACTION_UP or ACTION_CANCEL, so lifting one finger of a
			// pinch does not make the target jump to the remaining finger.
			activity.focusLocked = true;

			// Compute the distance for the first pair of points
			float dx = ax - event.getX(1);
			float dy = ay - event.getY(1);
			// Half the distance between the two fingers is used as a size, and their midpoint
			// becomes the position.
			dist = (float) (Math.sqrt(dx * dx + dy * dy) / 2d);

			// compute center point
			ax = (ax + event.getX(1)) / 2f;
			ay = (ay + event.getY(1)) / 2f;
		}

		switch (event_action)
		{
			case MotionEvent.ACTION_DOWN:

				AnalyticsHelper.logEvent("ui_action", "cloud_postion", "cloud_move", null, activity.getApplication());

				activity.tapX = (int) ax;
				activity.tapY = (int) ay;

				if (twoPointers)
				{
					activity.faceSizeOverride = dist;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// single-finger moves are ignored while a pinch is in progress
				if ((pointerCount == 1 && !activity.focusLocked) || pointerCount > 1)
				{
					activity.tapX = (int) ax;
					activity.tapY = (int) ay;
				}

				if (pointerCount > 1)
					activity.faceSizeOverride = dist;

				break;

			case MotionEvent.ACTION_UP:
				// performClick keeps click handling and accessibility working for this touch
				// listener.
				v.performClick();
				activity.focusLocked = false;
				break;

			case MotionEvent.ACTION_CANCEL:
				activity.focusLocked = false;
				break;
		}

		return true;
	}
}
