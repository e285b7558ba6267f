/*
 * Runs a camera screen on the legacy android.hardware.Camera API: it opens the back or front
 * camera, fits a preview frame to the screen, takes a JPEG and shows a review panel where the user
 * can discard, accept, share or print the photo. onCreate finds the views and loads settings that
 * live in static fields. onResume opens the camera, sets its parameters, builds the resolution
 * buttons, adds PreviewSurface and FaceOverlay to the camera frame and applies the app's stream
 * volumes. onPause undoes all of this and puts back the device volumes that onResume found. When
 * the activity was started with ACTION_IMAGE_CAPTURE, accepting returns the bitmap to the caller.
 * Otherwise accepting saves a second file, has the media scanner index it, then opens a share
 * chooser; savePreferences writes the static settings to a private preferences file.
 */
package com.evrivio.backcameraselfie;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends Activity {

	/**
	 * Filled from string resources in onCreate. createOutputFile builds its paths from these, so
	 * no file can be made before onCreate has run.
	 */
	private static String dirForPictures, fileNamePrefix, fileNamePrefixOriginal;
	/**
	 * Heap class in MB, read from ActivityManager in onCreate; 16 only until then. A value of 24
	 * or more picks the high widths; more than 24 also allows the interstitial ad.
	 */
	private static int memoryClass=16;
	static int thumbSize=150;
	/**
	 * Picture widths passed to ImageUtils.decodeSampledBitmap through targetPictureWidth.
	 */
	private static int lowMemoryPictureWidth=640, highMemoryPictureWidth=1024;
	/**
	 * Preview widths; onResume asks for a height of width times 0.75, so 800 asks for 800x600 and
	 * 320 asks for 320x240.
	 */
	private static int lowMemoryPreviewWidth=320, highMemoryPreviewWidth=800;
	private static int targetPreviewWidth=lowMemoryPreviewWidth, targetPictureWidth=lowMemoryPictureWidth;

	/**
	 * Chosen picture size, saved in preferences; 0 means none was chosen, and onResume then takes
	 * the first size the helper lists.
	 */
	static int pictureWidth=0, pictureHeight=0;
	// cameraFacing: 2 = back camera, 1 = front camera
	static int cameraId=0, cameraFacing=2;
	/**
	 * One of "off", "auto" or "on", set by the flash panel buttons and saved by savePreferences.
	 */
	static String flashMode="off";

	/**
	 * Only loaded and saved in this class.
	 */
	private static int qhelpShow=1;
	private SurfaceHolder holder;

	/**
	 * Counts exits made with back, driving the rate dialog and interstitial in onBackPressed; kept
	 * across runs in preferences.
	 */
	static int startCount=1;
	static boolean showEval=true;
	/**
	 * -10 marks "not known yet". onResume swaps a -10 saved volume for the stream's maximum, and
	 * the start volumes hold the device levels to put back in onPause.
	 */
	private static int savedMusicVolume=-10,savedSystemVolume=-10,startMusicVolume=-10,startSystemVolume=-10;

	/**
	 * Working copy of the camera parameters; each handler that edits it reads it fresh from the
	 * camera first.
	 */
	Camera.Parameters parameters;
	/**
	 * Degrees from getCameraDisplayOrientation, set in onResume and passed to
	 * setDisplayOrientation and loadBitmap.
	 */
	int displayOrientation;
	CameraParametersHelper sizeHelper;
	
	private ImageButton infoButton, cancelButton, acceptButton, shareButton, printButton, cameraSwitchButton, flashOffButton, flashAutoButton, flashOnButton;
	ImageButton resetEditButton, camOrEditButton, flashButton;
	private Button helpButton;
	Button resolutionButton;
	private LinearLayout mainPanel, secondaryFirst, secondarySecond;
	LinearLayout waitLayout, shareLayout, flashLayout, resolutionLayout;
	RelativeLayout facePointLayout;
	private TextView pointFaceText;
	ImageView cameraIcon;
	Dialog rateDialog;
	private Dialog dismissDialog;
	private View controlPanel;

	/**
	 * The launch intent, kept from onCreate; an ACTION_IMAGE_CAPTURE action switches accept from
	 * save-and-share to returning a result.
	 */
	Intent intent;//for deal with camera intents
	
	private com.google.android.gms.ads.AdView adView;
	private com.google.android.gms.ads.InterstitialAd interstitial;
	/**
	 * previewBitmap is replaced in onResume and again by the layout task; capturedBitmap is
	 * decoded from the camera JPEG and recycled by discardPhoto.
	 */
	Bitmap previewBitmap, capturedBitmap;
	/**
	 * capturedFile is the type 0 copy written as soon as the picture arrives, used by share and
	 * print; sharedFile is the file handed to the chooser, deleted when the chooser returns.
	 */
	File capturedFile, sharedFile;
	/**
	 * Only type 0 files renew this, so a later type 1 file reuses the same suffix: with timestamp
	 * "1234" the pair is fileNamePrefixOriginal1234.jpg and fileNamePrefix1234.jpg.
	 */
	private static String timestamp="0";
	
	/**
	 * Created and started in each onResume, released in onPause.
	 */
	VolumeManager settingsManager;

	Camera camera;
	PreviewSurface previewSurface;
	FaceOverlay faceOverlay;
	FaceMarker firstMarker, secondMarker, thirdMarker;
	
	  /**
	   * Decodes a down-sampled ARGB_8888 copy at targetPictureWidth, then rotates it by
	   * displayOrientation. The third rotateBitmap argument is false for the back camera and true
	   * for the front one. If cameraFacing is neither 1 nor 2 the method returns null.
	   */
	  public Bitmap loadBitmap(Context context, Uri uri) throws IOException{
		    Bitmap result = null;	
	        if(cameraFacing==2){
	        	result = ImageUtils.rotateBitmap(ImageUtils.decodeSampledBitmap(memoryClass,uri, context, targetPictureWidth, Bitmap.Config.ARGB_8888),displayOrientation,false,true);
	        }else if(cameraFacing==1){
	        	result = ImageUtils.rotateBitmap(ImageUtils.decodeSampledBitmap(memoryClass,uri, context, targetPictureWidth, Bitmap.Config.ARGB_8888),displayOrientation,true,true);
	        }	

		    return result;

	  }  
	  
	  
	  /**
	   * Gets a content Uri by inserting a MediaStore image row that points at the file path, then
	   * sends that Uri with a signature and subject through a chooser. The two texts come from the
	   * default shared preferences, falling back to string resources. That preferences file is not
	   * the named one that loadPreferences and savePreferences use. The chooser is started for a
	   * result so that onActivityResult can clean up afterwards.
	   */
	  public void shareFile(File file) {
		    int requestCode = 1;//1 is a custom code

		    String defaultSignature = getResources().getString(R.string.preferences_signature_default_value);
		    String defaultSubject =  getResources().getString(R.string.preferences_subject_default_value);
		    String signature = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("APP_PREFERENCES_SIGNATURE", defaultSignature);
		    String subject = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("APP_PREFERENCES_SUBJECT", defaultSubject);
		    
		    ContentValues values = new ContentValues(2);
		    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());

		    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		    
		    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		    intent.setType("image/jpg");
		    intent.putExtra(Intent.EXTRA_STREAM, uri);
		    intent.putExtra(Intent.EXTRA_TEXT, signature);
		    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

		    startActivityForResult(Intent.createChooser(intent, getResources().getText(R.string.share_talk_via)), requestCode);

		    }	  
	  
	  /**
	   * Runs for any request code and result: it removes the shared file, brings back the capture
	   * controls and lets preview frames be used again.
	   */
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data){
		  if (sharedFile!=null) sharedFile.delete();
		  showControls();
		  previewReady=true;
	  }
	  
	  
	/**
	 * The path is relative to the external storage root; true when the folder already exists or
	 * mkdirs created it.
	 */
	private static boolean ensureDirectory(String direcoryPath){
		File directory=new File(Environment.getExternalStorageDirectory(), direcoryPath);
		return directory.exists() || directory.mkdirs();
	  }
	  
	
	/**
	 * Type 0 renews the shared timestamp and uses the original prefix; type 1 keeps the current
	 * timestamp and uses the plain prefix. The result is null when the folder cannot be made or
	 * fileType is neither 0 nor 1. Only a path is built here; saveBitmap creates the file.
	 */
	static File createOutputFile(int fileType){
	    File result = null;
	    File sdCard;

	    if(ensureDirectory(dirForPictures)){
	    	switch(fileType){
	    	case 0:
	    		timestamp= (System.currentTimeMillis()+"");
	    		 sdCard = Environment.getExternalStorageDirectory();
	    		 result = new File(sdCard.getAbsolutePath() + "/" + dirForPictures + "/", fileNamePrefixOriginal+timestamp + ".jpg");
	    		break;
	    	case 1:
	    		sdCard = Environment.getExternalStorageDirectory();
	    		result = new File(sdCard.getAbsolutePath() + "/" + dirForPictures + "/", fileNamePrefix+timestamp + ".jpg");
	    	break;
	    	    	}
	    } 
	    return result;
	  }

	  
	  
	/**
	 * All three buttons share ratingListener, which also dismisses the dialog.
	 */
	private void showRateDialog(){
		View viewDialog = getLayoutInflater().inflate(R.layout.rate_app, null);		
		rateDialog = new Dialog(this);
		rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		rateDialog.getWindow().setBackgroundDrawableResource(R.drawable.style_background_dialog);
		rateDialog.setContentView(viewDialog);
		
		Button buttonDismiss=(Button)viewDialog.findViewById(R.id.raButtonNoRate);
		Button buttonNever=(Button)viewDialog.findViewById(R.id.raButtonNeverRate);
		Button buttonAccept=(Button)viewDialog.findViewById(R.id.raButtonYesRate);
		buttonDismiss.setOnClickListener(ratingListener);
		buttonNever.setOnClickListener(ratingListener);
		buttonAccept.setOnClickListener(ratingListener);
		rateDialog.show();
    }

	/**
	 * "No" closes the activity without recording anything, so the dialog can come back later.
	 * "Yes" and "Never" clear showEval. "Yes" saves preferences at once and opens the store page.
	 * "Never" relies on the savePreferences calls in onStop and onDestroy to keep the choice.
	 */
	private View.OnClickListener ratingListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()){
				case R.id.raButtonNoRate:
					MainActivity.this.finish();
					break;
				case R.id.raButtonYesRate:
					MainActivity.showEval=false;
					savePreferences();
					showToast(MainActivity.this,MainActivity.this.getResources().getString(R.string.thanks_for_reply), Toast.LENGTH_SHORT);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + MainActivity.this.getPackageName()));
					// NO_HISTORY keeps the store page off the back stack; MULTIPLE_TASK opens it
					// as a task of its own.
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					try{startActivity(intent);}
					catch(ActivityNotFoundException ex) {
						showToast(MainActivity.this,getResources().getString(R.string.error_cant_launch_browser), Toast.LENGTH_LONG);
					}					
					break;
				case R.id.raButtonNeverRate:
					MainActivity.showEval=false;	
					 MainActivity.this.finish();
					break;
			}		
			rateDialog.dismiss();
    	}               
	};
						  
	  
	  /**
	   * Needs the button fields from onCreate. It is paired with clearListeners around captures
	   * and lifecycle pauses so taps cannot reach the camera while it is busy or released.
	   */
	  final void setListeners(){
		  resetEditButton.setOnClickListener(buttonListener);
		  infoButton.setOnClickListener(buttonListener);
		  helpButton.setOnClickListener(buttonListener);
		  camOrEditButton.setOnClickListener(buttonListener);
		  cameraSwitchButton.setOnClickListener(buttonListener);
		  resolutionButton.setOnClickListener(buttonListener);
		  flashButton.setOnClickListener(buttonListener);
		  flashOffButton.setOnClickListener(buttonListener);
		  flashAutoButton.setOnClickListener(buttonListener);
		  flashOnButton.setOnClickListener(buttonListener);
		  cancelButton.setOnClickListener(buttonListener);
		  acceptButton.setOnClickListener(buttonListener);
		  shareButton.setOnClickListener(buttonListener);
		  printButton.setOnClickListener(buttonListener);	  
	  }

	  /**
	   * Each field is checked for null, so this can run however far view setup got.
	   */
	  final void clearListeners(){
		  if (resetEditButton!=null) resetEditButton.setOnClickListener(null);
		  if (infoButton!=null) infoButton.setOnClickListener(null);
		  if (helpButton!=null) helpButton.setOnClickListener(null);
		  if (camOrEditButton!=null) camOrEditButton.setOnClickListener(null);
		  if (cameraSwitchButton!=null) cameraSwitchButton.setOnClickListener(null);
		  if (resolutionButton!=null) resolutionButton.setOnClickListener(null);
		  if (flashButton!=null) flashButton.setOnClickListener(null);
		  if (flashOffButton!=null) flashOffButton.setOnClickListener(null);
		  if (flashAutoButton!=null) flashAutoButton.setOnClickListener(null);
		  if (flashOnButton!=null) flashOnButton.setOnClickListener(null);
		  if (cancelButton!=null) cancelButton.setOnClickListener(null);
		  if (acceptButton!=null) acceptButton.setOnClickListener(null);
		  if (shareButton!=null) shareButton.setOnClickListener(null);
		  if (printButton!=null) printButton.setOnClickListener(null);
	  }
	  
	/**
	 * One listener serves every control and branches on the view id.
	 */
	private View.OnClickListener buttonListener=new View.OnClickListener() {		
		  public void onClick(View v){
	        switch(v.getId()){
		        // Zeroing the counters and smoothed values makes face tracking start over. With
		        // fixedRadius back at 0, positionFace falls back to a radius of a fifth of the
		        // shorter frame side.
		        case R.id.btl1_resetedit:
		        	faceFrames=frameCount=0;
		        	smoothX=smoothY=smoothRadius=0;
		        	fixedRadius=0;
		        	break;
		        case R.id.btl1_info:
		        	Intent	settingsActivity = new Intent(getBaseContext(),xActivitySettings.class);
			        startActivity(settingsActivity);
		        	break;        	
	        case R.id.btl1_help:
	        	Intent	helpActivity = new Intent(getBaseContext(),xHelpPopup.class);
		        startActivity(helpActivity);
	        	break;		    	
	        case R.id.btl1_cam_or_edit:
	        		takePicture();				
	         	break;
	        // Toggles which way the camera faces, pauses the screen (camera, views, volumes) and
	        // reopens it through onResume, which reads cameraFacing. Release failures are logged
	        // and the reopen still goes ahead.
	        case R.id.btl1_camera_switch:	        	
	            flashLayout.setVisibility(View.GONE);
	            resolutionLayout.setVisibility(View.GONE);
	            flashButton.setSelected(false);
	            resolutionButton.setSelected(false);

	            if(cameraFacing==1){
	            	cameraFacing=2;
	            	pointFaceText.setText(getResources().getString(R.string.point_camera_back));
	            } else{
	            	cameraFacing=1;
	            	pointFaceText.setText(getResources().getString(R.string.point_camera_front));
	            }
	            previewReady=false;
	            
	            try{
	              onPause();
	            }

	            catch(Exception e){				
					AnalyticsHelper.reportException(Thread.currentThread().getName(), e, "exceptPoint3",getApplication());	
	              Log.d("BackCameraSelfieTag","Error releasing camera:"+e.getMessage());
	            }
	            onResume();
	        	break;
		        // Opening the resolution panel closes the flash panel and deselects its button, so
		        // at most one of the two panels is open.
		        case R.id.btl1_camera_resolution:	        	
		            resolutionButton.setSelected(!resolutionButton.isSelected());
		            if(resolutionButton.isSelected()){
		        		resolutionButton.setSelected(true);
		            	resolutionLayout.setVisibility(View.VISIBLE);
			            flashLayout.setVisibility(View.GONE);
			            flashButton.setSelected(false);
		            }else{
		            	resolutionLayout.setVisibility(View.GONE);
		            }
		        	break;	        
		        // Mirror of the resolution case: opening the flash panel closes the resolution
		        // panel.
		        case R.id.btl1_camera_flash:	        	
		            flashButton.setSelected(!flashButton.isSelected());
		            if (flashButton.isSelected()){
		            	flashButton.setSelected(true);
		            	flashLayout.setVisibility(View.VISIBLE);
			            resolutionLayout.setVisibility(View.GONE);
			            resolutionButton.setSelected(false);
		            }else{
		            	flashLayout.setVisibility(View.GONE);
		            }
		        	break;
		        // Each flash choice goes straight to the camera parameters and the icon; the panel
		        // stays open until the flash button is tapped again or back is pressed.
		        case R.id.btl3_flash_off:
		        	flashMode="off";
			        parameters= camera.getParameters();
		     	  	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		     	  	camera.setParameters(parameters);
					updateFlashIcon(flashMode);	
		        	break;
		        case R.id.btl3_flash_auto:
		        	flashMode="auto";
			        parameters= camera.getParameters();
		     	  	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		     	  	camera.setParameters(parameters);
		     	  	updateFlashIcon(flashMode);
		        	break;
		        case R.id.btl3_flash_on:
		        	flashMode="on";
			        parameters= camera.getParameters();
			        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			        camera.setParameters(parameters);
			        updateFlashIcon(flashMode);
	        		break;
	           case R.id.btl1s_cancel:	        		
	        		discardPhoto();
	        		break;

	           case R.id.btl1s_accept:	        	   
	        	   // An IMAGE_CAPTURE caller gets the photo back, at its output Uri or inline.
	        	   if ((intent!=null)&&(intent.getAction()!=null)&&(intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))){
	        		   Uri output=intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	        		   if (output!=null){
	        			   // JPEG at quality 100 into the caller's Uri. On IOException no result
	        			   // is set, so the caller gets the default canceled result when finish
	        			   // runs.
	        			   try (OutputStream out=getContentResolver().openOutputStream(output)){
	        				   capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
	        				   setResult(RESULT_OK);
	        			   }
	        			   catch (IOException e){
	        				   showToast(MainActivity.this,getResources().getString(R.string.failed_to_store_to_sd),Toast.LENGTH_LONG);
	        			   }
	        		   } else setResult(RESULT_OK, new Intent("inline-data").putExtra("data", capturedBitmap));
	        		   finish();
	        		   break;
	        	   }
	        		// Ordinary launch: preview stops and frames are ignored until the share
	        		// chooser returns. The type 1 copy is then saved and scanned, and the scan
	        		// callback opens the chooser. A null from saveBitmap makes getAbsolutePath
	        		// throw, and the catch below reports it.
	        		camera.stopPreview();
	        		previewReady=false;
	        		try{
	        			showToast(MainActivity.this, getResources().getString(R.string.saving_please_wait), Toast.LENGTH_SHORT);
	        			scanPhoto(saveBitmap(capturedBitmap,1).getAbsolutePath());
					}
					catch (Exception e){
						AnalyticsHelper.reportException(Thread.currentThread().getName(), e, "exceptPoint6",getApplication());
						showToast(MainActivity.this,getResources().getString(R.string.unknown_error)+"\n"+e.getMessage()+" "+e.getLocalizedMessage(), Toast.LENGTH_LONG);
					} 

	           	break;

	           
	           // Share and print use capturedFile, the type 0 copy written when the picture
	           // arrived.
	           case R.id.btl1s_share:
	        	   if (capturedFile!=null) shareFile(capturedFile);	        	   
	        	   break;	         
	           case R.id.btl1s_print:
	        	   if (capturedFile!=null) printFile(capturedFile);	        	   
	        	   break;
	        } 
		  }

		
	};
	
	

	  
		/**
		 * Prints the file from its Uri, scaled to fit the page. The print button is hidden below
		 * API 19 in onCreate.
		 */
		private void printFile(File file) {
			android.support.v4.print.PrintHelper photoPrinter = new android.support.v4.print.PrintHelper(this);
			photoPrinter.setScaleMode(android.support.v4.print.PrintHelper.SCALE_MODE_FIT);
			Uri uri=Uri.fromFile(file);
			try {
				photoPrinter.printBitmap(getResources().getString(R.string.app_name) + " - print", uri);
			} catch (FileNotFoundException | Resources.NotFoundException e) {
				showToast(this,getResources().getString(R.string.failed_to_print),Toast.LENGTH_LONG);
			}

		}


		/**
		 * Decodes the JPEG bytes and writes the type 0 copy at once, renewing the timestamp. A
		 * failed decode gives a null bitmap, saveBitmap then returns null, and handlePicture takes
		 * its error path.
		 */
		private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
				   @Override
				   public void onPictureTaken(byte[] input, Camera camera) {
					   capturedBitmap=BitmapFactory.decodeByteArray(input,0,input.length);
					   capturedFile=saveBitmap(capturedBitmap, 0);
					   handlePicture(camera);
				   }
					 };
					
		
		private final Camera.ShutterCallback shutterCallback=new Camera.ShutterCallback() {				
			  public void onShutter(){
			}
		};
					
		
		/**
		 * Returns the screen to capture mode: control panels and camera icon shown, wait and
		 * review panels hidden.
		 */
		final void showControls(){
	    	  mainPanel.setVisibility(View.VISIBLE);
	    	  secondaryFirst.setVisibility(View.VISIBLE);
	    	  secondarySecond.setVisibility(View.VISIBLE);
	          waitLayout.setVisibility(View.GONE);
	          shareLayout.setVisibility(View.GONE);
	          cameraIcon.setVisibility(View.VISIBLE);
	          CaptureUiHelper.onControlsShown(MainActivity.this);
	      }

		  
		  /**
		   * Listeners are off while the photo is dropped and the preview restarts. PreviewSurface
		   * is set as frame callback again because releaseCamera and stopPreview paths leave it
		   * cleared.
		   */
		  final void discardPhoto(){
	    	  clearListeners();
	          if (capturedFile!=null) capturedFile.delete();
	          if (capturedBitmap!=null) capturedBitmap.recycle();
	          capturedBitmap=null;
	          showControls();
 
	          // Face tracking counts restart so stale detections do not carry over to the new
	          // preview.
	          faceFrames=0;
	          frameCount=0;
	          try{
	            camera.setPreviewCallback(previewSurface);
	            camera.startPreview();

	          }
	          catch (Exception e){
					AnalyticsHelper.reportException(Thread.currentThread().getName(), e, "exceptPoint2",getApplication());
	             Log.d("BackCameraSelfieTag","Error setting camera preview: "+e.getMessage());
	          }
	          setListeners();
	          previewReady=true;
	          // handlePicture sized the frame to the photo, so it is fitted back to the preview
	          // size here.
	          updateLayout(previewWidth,previewHeight, displayOrientation, false);
	      }
		  
		  /**
		   * Listeners are cleared first so that a second tap cannot start another capture or
		   * switch cameras while the picture is pending. handlePicture restores them.
		   */
		  final void takePicture(){
	    	  clearListeners();
	          CaptureUiHelper.onCaptureStart(this);
	          
	          facePointLayout.setVisibility(View.GONE);
	          flashButton.setSelected(false);
	          resolutionButton.setSelected(false);
	          flashLayout.setVisibility(View.GONE);
	          resolutionLayout.setVisibility(View.GONE);
	 
	    	  mainPanel.setVisibility(View.GONE);
	    	  secondaryFirst.setVisibility(View.GONE);
	    	  secondarySecond.setVisibility(View.GONE);
	          waitLayout.setVisibility(View.VISIBLE);
	          shareLayout.setVisibility(View.GONE);	          
	          cameraIcon.setVisibility(View.GONE);
	          shareButton.setVisibility(View.VISIBLE);

				  if ((intent!=null)&&(intent.getAction()!=null)&&(intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))){
					  shareButton.setVisibility(View.GONE);	          
					  printButton.setVisibility(View.GONE);
				  }
	          
	          // Asynchronous: the UI stays in its waiting state until pictureCallback runs and
	          // calls handlePicture.
	          camera.takePicture(shutterCallback, null, pictureCallback);
	    
	      }
		  
		  /**
		   * Called from pictureCallback. With a bitmap, it fits the frame to the photo's size and
		   * swaps the wait panel for the review panel. The fit runs because shareLayout is still
		   * hidden when the task is built. Without a bitmap, it restarts the preview and shows an
		   * out-of-memory message. Listeners come back in both cases.
		   */
		  private void handlePicture(Camera camera) {
				if (capturedBitmap!=null){
					updateLayout(capturedBitmap.getWidth(), capturedBitmap.getHeight(), 0, false);
					Canvas c=new Canvas(capturedBitmap);
					Rect faceRect=new Rect();
					faceRect.set(0,0,capturedBitmap.getWidth(),capturedBitmap.getHeight());
					float scx=1f*capturedBitmap.getWidth() /faceOverlay.getWidth();
					float scy=1f*capturedBitmap.getHeight() /faceOverlay.getHeight();
					float diff=0;
					if (scx>scy){
						diff=(capturedBitmap.getWidth()-scy*faceOverlay.getWidth())/2f;
					}else{
						diff=(capturedBitmap.getHeight()-scx*faceOverlay.getHeight())/2f;
					}
					// When at least one face frame was counted, the overlay is pinned to the last
					// tracked position and radius before it redraws.
					if(faceFrames>0){
						faceX=lastX; faceY=lastY; 
						faceRadius=lastRadius;
					}
					
					faceOverlay.invalidate();
					waitLayout.setVisibility(View.GONE);
					shareLayout.setVisibility(View.VISIBLE);
			    } else{ 
				      camera.startPreview();
				      showToast(this,getResources().getString(R.string.error_not_enough_memory),Toast.LENGTH_LONG);
				      showControls();
			    	} 
				setListeners();
			}  	  
		  
		  	
	      /**
	       * The size task is posted to the frame rather than run at once, so it runs on the UI
	       * thread after pending layout work. On its first run the frame may already have a
	       * measured size.
	       */
	      final void updateLayout(int previewWidth2, int previewHeight2, int displayOrientation, boolean updatePreviewBitmap){
				FrameLayout cameraFrame=(FrameLayout)findViewById(R.id.camera_view);
				cameraFrame.post(new displayOptimalPreviewSizeTask(displayOrientation, previewWidth2, previewHeight2, cameraFrame, updatePreviewBitmap));	   
	      }

	      /**
	       * Centres the toast and halves its default x and y offsets.
	       */
	      public static void showToast(Context context, String info, int toastLenght){
				Toast myToast=Toast.makeText(context, info , toastLenght);
				myToast.setGravity(Gravity.CENTER, myToast.getXOffset() / 2, myToast.getYOffset() / 2);
				myToast.show();	            		
	      }
		
		/**
		 * Offset where an overlay bitmap is drawn.
		 */
		PointF facePoint=new PointF(0,0); //position of the superimposed bitmap
	
	    Float savedSize=0f; //saves original size of superimposed bitmap
	    
	    int frameCount=0; //tracks frame count
	    int previewWidth=0, previewHeight=0;
	    
		  /**
		   * FaceDetector fills up to this many faces per call.
		   */
		  FaceDetector.Face[] faces = new FaceDetector.Face[10];
	
	    /**
	     * Face tracking state. The smooth values hold the last averaged circle for smoothFace, the
	     * last values hold the circle that handlePicture pins, and touchX and touchY stay -1 while
	     * no touch is recorded.
	     */
	    int faceFrames=0;
	    float fixedRadius=0f, smoothRadius=0f, smoothX=0f, smoothY=0f;
	    float prevX=0f, prevY=0f, prevRadius=0f;
	    float sumX=0f, sumY=0f, sumRadius=0f;
	    float faceX, faceY,  pointX, pointY, faceRadius, centerX, centerY, lastX, lastY, lastRadius;
	    private boolean inFace=false;
	    boolean canShoot=true;
	    boolean canAnalyze=true;
	    int touchX=-1, touchY=-1;
	    boolean pendingTouch=false;
	    long lastShotTime=0;
	    boolean shotPending=false;
	    /**
	     * False while a capture, share, camera switch or resolution change is in progress, so
	     * preview frames are not used.
	     */
	    boolean previewReady=true;
	    long lastAnalyzeTime=0,lastFrameTime=0;
	    private int tolerance=10;
	    private int defaultFrames=7;//frames before doing the transition for trace after stable positioning
	    private int maxFrames=12;//max tolerable frames without a correct trace
	    private int frames=defaultFrames; //track of number of frames to transition markers
	    private double lastDistance = 0, lastAngle = 0; 
	    private double maxDistance = 100000;
	    private boolean stable=false;
	    int tapCount=0;//For trigger options
	    int pointColor=Color.LTGRAY;
	    boolean pointVisible=true;	    
	    /**
	     * Holds up to ten FaceMarker instances.
	     */
	    FaceMarker[] pointList=new FaceMarker[10];
	    

		/**
		 * requestWindowFeature must come before setContentView, and memoryClass must be known
		 * before the target widths and ad choices below. fixedRadius comes back from a saved state
		 * under the "addEyedst" key that onSaveInstanceState writes.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState){
 			super.onCreate(savedInstanceState);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);	        
			if(savedInstanceState != null){ 
 	            fixedRadius = savedInstanceState.getFloat("addEyedst");
 	        } 
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
	          memoryClass=((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	          
	          
	          setContentView(R.layout.main); 
	          
	          loadPreferences();
	          intent=getIntent();
	          if(intent!=null){
	        	  Bundle bundle = intent.getExtras();
	        	  if (bundle!=null){
	        		  String from=bundle.getString("com.evrivio.from");
	        		  if (from!=null){
	        			  // Logs an analytics event when the launcher passed a "com.evrivio.from"
	        			  // extra.
	        			  AnalyticsHelper.sendEvent("intent_action", "lunch_only", "started_from_"+from,null,getApplication());
	        		  }  
	        	  }
	        	  String action = intent.getAction();  
	        	  if ((action!=null)&&(action.equals(MediaStore.ACTION_IMAGE_CAPTURE))){
	        		  // getCallingActivity is non-null only when the caller started this activity
	        		  // for a result, so the package stays empty otherwise.
	        		  ComponentName callingApp = getCallingActivity();  
	        		  String callingPackage="";
	        		  if (callingApp!=null) callingPackage=callingApp.getPackageName();
	        		  AnalyticsHelper.sendEvent("intent_action", "image_capture", "started_from_"+callingPackage,null,getApplication());
	        	  } 
	          }

			  
	        	  // The control panel is inflated into control_view before the lookups below, so
	        	  // ids defined in that layout resolve through the activity's findViewById.
	        	  FrameLayout controlFrame=(FrameLayout)findViewById(R.id.control_view);
				  controlPanel=getLayoutInflater().inflate(R.layout.control_panel, null);
				  controlFrame.addView(controlPanel);
	          
	          dirForPictures=getResources().getString(R.string.dirForPictures);
	          fileNamePrefix=getResources().getString(R.string.fileNamePrefix);
	          fileNamePrefixOriginal=getResources().getString(R.string.fileNamePrefixOriginal);
	          
		          mainPanel=(LinearLayout)findViewById(R.id.lll1_main);
	          secondaryFirst=(LinearLayout)findViewById(R.id.lll1_main_secondary_first);
	          secondarySecond=(LinearLayout)findViewById(R.id.lll1_main_secondary_second);
	        	
	          resetEditButton=(ImageButton)findViewById(R.id.btl1_resetedit);
	          infoButton=(ImageButton)findViewById(R.id.btl1_info);
	          helpButton=(Button)findViewById(R.id.btl1_help);
	          camOrEditButton=(ImageButton)findViewById(R.id.btl1_cam_or_edit);
	        	
	          waitLayout=(LinearLayout)findViewById(R.id.lll1_wait);
	          shareLayout=(LinearLayout)findViewById(R.id.lll1_share);
	        	
	          cancelButton=(ImageButton)findViewById(R.id.btl1s_cancel);
	          acceptButton=(ImageButton)findViewById(R.id.btl1s_accept);
	          shareButton=(ImageButton)findViewById(R.id.btl1s_share);
	          printButton=(ImageButton)findViewById(R.id.btl1s_print);
	          // The print framework used by printFile needs API 19, so the button is hidden on
	          // older systems.
	          if(Build.VERSION.SDK_INT < 19)printButton.setVisibility(View.GONE);
	        	
	          cameraSwitchButton=(ImageButton)findViewById(R.id.btl1_camera_switch);
	          resolutionButton=(Button)findViewById(R.id.btl1_camera_resolution);
	          flashButton=(ImageButton)findViewById(R.id.btl1_camera_flash);
	          flashLayout=(LinearLayout)findViewById(R.id.lll3_flash);
	          flashOffButton=(ImageButton)findViewById(R.id.btl3_flash_off);
	          flashAutoButton=(ImageButton)findViewById(R.id.btl3_flash_auto);
	          flashOnButton=(ImageButton)findViewById(R.id.btl3_flash_on);
	          resolutionLayout=(LinearLayout)findViewById(R.id.lll3_resolution);
	          facePointLayout=(RelativeLayout)findViewById(R.id.rll1_point_face);
	          pointFaceText=(TextView) findViewById(R.id.tv1_point_face);
	          cameraIcon=(ImageView)findViewById(R.id.iv1_camera_icon);
	        
	          // The cutoffs differ: 24 MB is enough for the larger widths, but the interstitial
	          // below needs more than 24. A device reporting 24 gets the high widths and no
	          // interstitial.
	          if(memoryClass>=24){ //More memory option
	        	  	targetPreviewWidth=highMemoryPreviewWidth; 
	     	  		targetPictureWidth=highMemoryPictureWidth;
	          }else{
	  	  			targetPreviewWidth=lowMemoryPreviewWidth;
	  	  			targetPictureWidth=lowMemoryPictureWidth;  	  		
	          }
	          
	          //embedded ad
	          FrameLayout adFrame=(FrameLayout)findViewById(R.id.adFrame);
	          adView=AdsHelper.createBanner(this,adFrame);
	          
	    	  //interstitial ad
	      	  if (memoryClass>24){
	      		  // Interstitials load only on starts 1 and 3; onBackPressed shows one when
	      		  // loaded.
	      		  if (startCount==1 || startCount==3){
	        		  interstitial = AdsHelper.createInterstitial(this);
	      		  }
	          }
	          
	          com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).enableAutoActivityReports(getApplication());
		}
		  
	
		/**
		 * Saves settings before the banner and interstitial are let go.
		 */
		@Override
		protected void onDestroy(){
			savePreferences();	
			AdsHelper.destroyBanner(adView,(FrameLayout)findViewById(R.id.adFrame));
			interstitial=null;
			super.onDestroy();
		}	

		/**
		 * The camera is released before listeners are cleared and views are removed, so no handler
		 * or surface callback touches a live camera afterwards. The app's current stream volumes
		 * are stored for the next resume, then the device volumes seen at resume are put back.
		 */
		@Override
		protected void onPause(){
			if (adView!=null)adView.pause();
		    releaseCamera();
		    clearListeners();
		    FrameLayout cameraFrame=(FrameLayout)findViewById(R.id.camera_view);
	          cameraFrame.removeAllViews();
	          if (settingsManager!=null){
		          savedMusicVolume = settingsManager.getVolume(AudioManager.STREAM_MUSIC);
					savedSystemVolume = settingsManager.getVolume(AudioManager.STREAM_SYSTEM);
			        settingsManager.setVolume(AudioManager.STREAM_MUSIC, startMusicVolume);
	    			settingsManager.setVolume(AudioManager.STREAM_SYSTEM, startSystemVolume);
		          settingsManager.release();
	          }

	          super.onPause();		    	
		  }
		   
		  /**
		   * The frame callback is cleared before the preview stops and the camera is released. The
		   * field is nulled so a second call does nothing.
		   */
		  private void releaseCamera(){
		    if(camera!=null){
		      camera.setPreviewCallback(null);
		      camera.stopPreview();
		      camera.release();
		      camera=null;
		    }
		  }
		
		
		/**
		 * Each key falls back to the field's current value, so a first run keeps the defaults
		 * written in the field declarations.
		 */
		private void loadPreferences(){
	        SharedPreferences sPrefs=getSharedPreferences(getResources().getString(R.string.prefsname),MODE_PRIVATE);
	        cameraFacing=sPrefs.getInt("set_camera_front_back", cameraFacing);
	        flashMode=sPrefs.getString("set_camera_flash", flashMode);
	        
	        pictureWidth=sPrefs.getInt("resolution_cam_x", pictureWidth);
	        pictureHeight=sPrefs.getInt("resolution_cam_y", pictureHeight);
	        
	        qhelpShow=sPrefs.getInt("set_qhelp_show", qhelpShow);
	        startCount=sPrefs.getInt("set_app_startednum", startCount);
	        showEval=sPrefs.getBoolean("set_app_showeval", showEval);
	        savedMusicVolume=sPrefs.getInt("set_stream_volume_music", savedMusicVolume);
	        savedSystemVolume=sPrefs.getInt("set_stream_volume_system", savedSystemVolume);
	    }
		
		/**
		 * Any string other than "auto", "on" or "off" leaves the icon as it is.
		 */
		final void updateFlashIcon(String flashMode){
				if ("auto".equals(flashMode)) {
					flashButton.setImageDrawable(getResources().getDrawable( R.drawable.ic_flash_auto ));

				}
				else if("on".equals(flashMode)) {
					flashButton.setImageDrawable(getResources().getDrawable( R.drawable.ic_flash_on ));
				}
				else if("off".equals(flashMode)) {
					flashButton.setImageDrawable(getResources().getDrawable( R.drawable.ic_flash_off ));
				}
		}

		/**
		 * commit writes synchronously, so the values are on disk when this returns.
		 */
		final void savePreferences(){
	        SharedPreferences sPrefs=getSharedPreferences(getResources().getString(R.string.prefsname),MODE_PRIVATE);
	        SharedPreferences.Editor sPrefsEditor=sPrefs.edit();
	        sPrefsEditor.putInt("set_camera_front_back", cameraFacing);
	        sPrefsEditor.putString("set_camera_flash", flashMode);
	        sPrefsEditor.putInt("resolution_cam_x", pictureWidth);
	        sPrefsEditor.putInt("resolution_cam_y", pictureHeight);
	        
	        sPrefsEditor.putInt("set_qhelp_show", qhelpShow);
	        sPrefsEditor.putInt("set_app_startednum", startCount);
	        sPrefsEditor.putBoolean("set_app_showeval", showEval);
	        sPrefsEditor.putInt("set_stream_volume_music",savedMusicVolume );
	        sPrefsEditor.putInt("set_stream_volume_system",savedSystemVolume );
	        sPrefsEditor.commit();

		}
		
		
		/**
		 * True when the device reports either a back or a front camera.
		 */
		private boolean hasCamera(){
	        boolean result=false;
	        
	        PackageManager pm=getPackageManager();
	        if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) result=true;
	        if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) result=true;
	          return result;
		}
		
	    /**
	     * Opens the first front-facing camera that opens and records its id in cameraId. A
	     * RuntimeException from Camera.open is reported and the loop tries the next id. Returns
	     * null, with a toast, when none opens.
	     */
	    private Camera openFrontCamera(){
	    	Camera result=null;
		      CameraInfo cameraInfo=new CameraInfo();
		      int numberOfCameras=Camera.getNumberOfCameras();
		      if(numberOfCameras>0){
		          for(int i=0;i<numberOfCameras;i++){
		              Camera.getCameraInfo(i,cameraInfo);
		              if(cameraInfo.facing==CameraInfo.CAMERA_FACING_FRONT){
		            	  try{
		  	            	  result=Camera.open(i);
		  	            	  cameraId=i;
				              break;
		            	  }catch(RuntimeException e){
					        	AnalyticsHelper.reportException(Thread.currentThread().getName(), e, "exceptPoint8",getApplication());
		            	  }
		              }
		          }
			      if (result==null) showToast(this,getResources().getString(R.string.error_no_front_facing_camera_detected),Toast.LENGTH_LONG);
		      } else showToast(this,getResources().getString(R.string.error_no_camera_detected),Toast.LENGTH_LONG);
		        return result; 
	    }	


	    /**
	     * Same search as openFrontCamera but for back-facing cameras, with its own report tag.
	     */
	    private Camera openBackCamera(){
	     Camera result=null;
	      CameraInfo cameraInfo=new CameraInfo();
	      int numberOfCameras=Camera.getNumberOfCameras();
	      if(numberOfCameras>0){
	          for(int i=0;i<numberOfCameras;i++){
	              Camera.getCameraInfo(i,cameraInfo);
	              if(cameraInfo.facing==CameraInfo.CAMERA_FACING_BACK){
	            	  try{
	  	            	  result=Camera.open(i);
		            	  cameraId=i;

			            break;
	            	  }catch(RuntimeException e){
					        	AnalyticsHelper.reportException(Thread.currentThread().getName(), e, "exceptPoint9",getApplication());
	            	  }
	              }
	          }
	          if (result==null) showToast(this,getResources().getString(R.string.error_no_back_facing_camera_detected),Toast.LENGTH_LONG);
	      } else showToast(this,getResources().getString(R.string.error_no_camera_detected),Toast.LENGTH_LONG);
	        return result; 
	    }

	    
		  /**
		   * Turns the sensor mounting angle and screen rotation into a preview rotation. Front
		   * camera, sensor 270, screen at 90: (270+90)%360 is 0, and (360-0)%360 is 0. Back
		   * camera, sensor 90, screen at 0: (90-0+360)%360 is 90. The front branch negates the sum
		   * to match the mirrored preview.
		   */
		  public int getCameraDisplayOrientation(Activity activity, int cameraId){
			    int result = 0;
			      CameraInfo cameraInfo=new Camera.CameraInfo();
			      Camera.getCameraInfo(cameraId,cameraInfo);
			      int rotation=activity.getWindowManager().getDefaultDisplay().getRotation();
			      int degrees=0;
			      switch(rotation){
			        case Surface.ROTATION_0: degrees=0; break;
			        case Surface.ROTATION_90: degrees=90; break;
			        case Surface.ROTATION_180: degrees=180; break;
			        case Surface.ROTATION_270: degrees=270; break;
			      }
			      if(cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){
			        result=(cameraInfo.orientation+degrees)%360;
			        result=(360-result)%360;
			      } else{  
			        result=(cameraInfo.orientation-degrees+360)%360;
			      }
			    
			    return result;
			  }	    
		
	    /**
	     * photoShown is read when the task is built, not when it runs, so a layout asked for
	     * before the review appears still applies.
	     */
	    private class displayOptimalPreviewSizeTask  implements Runnable {
	            private int previewWidth2, previewHeight2, displayOrientation;
	            private boolean updatePreviewBitmap, photoShown;
	            FrameLayout cameraFrame;
	            
	            public displayOptimalPreviewSizeTask(int displayOrientation,int previewWidth2,int previewHeight2,FrameLayout cameraFrame,boolean updatePreviewBitmap){
	              super();
	              this.previewWidth2=previewWidth2;
	              this.previewHeight2=previewHeight2;
	              this.displayOrientation=displayOrientation;
	              this.cameraFrame=cameraFrame;
	              this.updatePreviewBitmap=updatePreviewBitmap;
	              this.photoShown=shareLayout.getVisibility()==View.VISIBLE;
	            }
	  
	  
	          @Override
	          public void run(){       
	              // Skipped when asked for while a captured photo is on screen, so the review
	              // layout keeps its size; handlePicture asks for the photo's size before the
	              // review shows. Also skipped before the first layout pass, when width or height
	              // is still 0.
	              if (!photoShown && cameraFrame.getWidth()>0 && cameraFrame.getHeight()>0){
	            	  // scale the preview so that it fits inside the frame
	            	  double scaleFactor=Math.min(1.0*cameraFrame.getWidth()/previewWidth2, 1.0*cameraFrame.getHeight()/previewHeight2);
	            	  ViewGroup.LayoutParams lp = cameraFrame.getLayoutParams();
	            	  lp.height=(int) (previewHeight2*scaleFactor);
	            	  lp.width=(int) (previewWidth2*scaleFactor);
	            	  cameraFrame.setLayoutParams(lp); 
			       	  // onResume creates an RGB_565 preview-size bitmap right after posting this
			       	  // task, so when the task runs it replaces that bitmap with an ARGB_8888 one
			       	  // at frame size.
			       	  if(updatePreviewBitmap && lp.width>0 && lp.height>0) previewBitmap=Bitmap.createBitmap(lp.width,lp.height,Bitmap.Config.ARGB_8888);
	              }
	          }
	    }
			
		/**
		 * Stores the path for the callback and drops any earlier connection; the scan starts once
		 * the new connection reports itself connected.
		 */
		final void scanOriginal(String path) {
			 originalPath=path;
			 if(originalScanner!=null) {
				 originalScanner.disconnect();
			 }
			 originalScanner=new MediaScannerConnection(this, originalScannerClient);
			 originalScanner.connect();
			
		}	
		
		/**
		 * Same pattern as scanOriginal for the saved photo; its completion opens the share
		 * chooser.
		 */
		final void scanPhoto(String path) {
			 photoPath=path;
			 if(photoScanner!=null) {
				 photoScanner.disconnect();
			 }
			 photoScanner=new MediaScannerConnection(this, photoScannerClient);
			 photoScanner.connect();
			}	
	  
			MediaScannerConnection photoScanner, originalScanner;
			String photoPath, originalPath;

		/**
		 * Scans photoPath once connected. On completion it disconnects and hands the file to
		 * shareFile, which also marks it for deletion when the chooser returns.
		 */
		private MediaScannerConnection.MediaScannerConnectionClient photoScannerClient = new MediaScannerConnection.MediaScannerConnectionClient(){
			public void onMediaScannerConnected(){
				photoScanner.scanFile(photoPath, null);				
			}
			
			public void onScanCompleted(String path, Uri uri){
				photoScanner.disconnect();
				sharedFile=new File(photoPath);
				shareFile(sharedFile);				
			}
		};
		
		/**
		 * After the original is indexed, saves the type 1 copy and starts its scan, which leads on
		 * to sharing.
		 */
		private MediaScannerConnection.MediaScannerConnectionClient originalScannerClient = new MediaScannerConnection.MediaScannerConnectionClient(){
			public void onMediaScannerConnected(){
				originalScanner.scanFile(originalPath, null);				
			}
			
			public void onScanCompleted(String path, Uri uri){
				originalScanner.disconnect();
				scanPhoto(saveBitmap(capturedBitmap,1).getAbsolutePath());
			}
		};
		
		/**
		 * Direction from A to B in degrees, 0 up to but not including 360, worked out from the
		 * atan of |dy|/|dx| and the signs. Example: A(0,0), B(-1,1) gives 45, and negative m with
		 * non-negative p gives 180-45 = 135. A vertical pair gives 90 when p is 0 or positive, and
		 * 270 when p is negative.
		 */
		final float angle(FaceMarker pointA, FaceMarker pointB){
        	float ax = pointA.getX();
        	float ay =  pointA.getY();
        	float bx =  pointB.getX();
        	float by =  pointB.getY();
        		
        	float m;
        	float p;
        	float theta=0;

        		m = bx - ax;
        		p = by - ay;

        		if (m!=0) theta= (float) Math.toDegrees(Math.atan(Math.abs(p)/Math.abs(m)));
        		else theta= 90;

        		// m == Math.abs(m) holds exactly when m is zero or positive; the same goes for p.
        		if(m == Math.abs(m) && p == Math.abs(p)){
        			theta = theta;
        		}
        		else if (m != Math.abs(m) && p == Math.abs(p)){
        			theta = 180 - theta;
        		}
        		else if (m != Math.abs(m) && p != Math.abs(p)){
        			theta = 180 + theta;
        		}
        		else if (m == Math.abs(m) && p != Math.abs(p)){
        			theta = 360 - theta;
        		}
        	return theta;
        }

		  /**
		   * Maps the detected point and radius from preview units with the scale scx plus offsets
		   * ro and to. With follow, each value is averaged with the previous smoothed one, so a
		   * jump of smoothX from 100 to a new 140 draws at 120. The result is then stored for the
		   * next frame.
		   */
		  final void smoothFace(FaceMarker pointA, Rect faceRect, float scx,float ro,float to, boolean follow){
			    pointA.reset();
			    faceX=pointX; 
			    faceY=pointY;
			    faceRadius*=scx;
			    centerX=1f*faceX*scx+ro;
			    centerY=1f*faceY*scx+to;
			    // average with the last frame to keep the mark steady while it moves
			    if (follow){
					     faceRadius=(faceRadius+smoothRadius*1)/2f;
					    centerX=(centerX+smoothX*1)/2f;
					    centerY=(centerY+smoothY*1)/2f;
				    smoothRadius=faceRadius;
				    smoothX=centerX;
				    smoothY=centerY;
				    
			    } 
			    pointA.setRadius((int)faceRadius);
				pointA.setCenter((int)(centerX),(int)(centerY));
				pointA.setBounds(faceRect);				
		  }

		  /**
		   * Places a default circle when no face is tracked. The radius is fixedRadius scaled, or
		   * else a fifth of the shorter side: a 1000x750 rect gives 150. The centre is the rect's
		   * middle, or the scaled touch point once touchX and touchY are 0 or more.
		   */
		  final void positionFace(FaceMarker pointA, Rect faceRect, float scx,float ro,float to){
			    pointA.reset();
	          if(fixedRadius!=0) {faceRadius= fixedRadius*scx;
	          } else {if (faceRect.width()<faceRect.height()){faceRadius=faceRect.width()/5f;

	          							  } else faceRadius=faceRect.height()/5f;
	          }
	          
	          centerX=faceRect.width()/2;
	          centerY=faceRect.height()/2;
	         
	          if (touchX>=0 && touchY>=0){
	        	    pointA.setRadius((int)faceRadius);
				    pointA.setCenter((int)(touchX*scx),(int)(touchY*scx));
	          	} else{
	          		pointA.setRadius((int)faceRadius);
		          	pointA.setCenter((int)centerX,(int)(centerY));
	          	}
				pointA.setBounds(faceRect);	
		  }
		  
	  
	  /**
	   * Checks with hysteresis. A point must first fall inside the marker box to set inFace. After
	   * that it counts as inside within a margin of a tenth of the box width, so a 200-wide box
	   * allows 20 beyond each edge. Falling outside the margin clears inFace.
	   */
	  private boolean isPointInside(FaceMarker eLeft,FaceMarker pointB){
          tolerance=(int)(pointB.width/10f);
          boolean inside=true;
          if(eLeft.getX()>=pointB.left && eLeft.getY()>=pointB.top && eLeft.getX()<=(pointB.left + pointB.width) && eLeft.getY()<=(pointB.top + pointB.height)){
        	  inFace=true;
	          }
          else if(inFace && eLeft.getX()>=(pointB.left-tolerance) && eLeft.getY()>=(pointB.top-tolerance) && eLeft.getX()<=(pointB.left + pointB.width + tolerance) && eLeft.getY()<=(pointB.top + pointB.height + tolerance)) {
	    	  inside=true;
	      }
          else{ 
        	  inside=false;
        	  inFace=false;
	      } 
	      return inside;    
	  }	
	    
	  /**
	   * Straight-line distance between the two markers' points.
	   */
	  private double distance(FaceMarker from, FaceMarker to){
	      return Math.sqrt(Math.pow(from.getX()-to.getX(),2)+ Math.pow(from.getY()-to.getY(),2));     
	    }	
	  
	   @Override
	   @SuppressLint("NewApi")
	  protected void onResume(){
		  super.onResume();   
          // Leaves when external storage is not mounted or has under 10 MB free, since photos are
          // written there.
          if(!isStorageMounted()||(getFreeSpaceMb()<10)){
            showToast(this,getResources().getString(R.string.external_storage_error),Toast.LENGTH_LONG);
            finish();
          }    
        
          if(hasCamera()){
              
        	  // Tries the stored facing first and then the other one. cameraFacing is updated to
        	  // the camera actually opened, so the saved preference follows the fallback.
        	  if(cameraFacing==2){
  	    		camera=openBackCamera();
  	    	  if (camera==null){
  		    			camera=openFrontCamera();
  		        		cameraFacing=1;
  	    	  }	
  	      } else if(cameraFacing==1){
  	    		camera=openFrontCamera();
  	    	  if (camera==null){
  		    			camera=openBackCamera();
  		        		cameraFacing=2;
  	    	  }	
  	      }
        	  
	        if(camera!=null){
                // On API 17 and later, the shutter sound is forced on where the camera allows it
                // to be turned off.
                if(Build.VERSION.SDK_INT>=17){	            	  
	            		CameraInfo cameraInfo=new CameraInfo();
	            		Camera.getCameraInfo(cameraId,cameraInfo);
		            	if (cameraInfo.canDisableShutterSound) camera.enableShutterSound(true);
	            }
                
	        	displayOrientation=getCameraDisplayOrientation(this,cameraId);
	             
		        parameters=camera.getParameters(); 
		        parameters.setPreviewFormat(ImageFormat.NV21);
		        parameters.setPictureFormat(ImageFormat.JPEG);
		        parameters.setJpegQuality(90);

		        sizeHelper=new CameraParametersHelper(parameters);
		        // Asks for a 4:3 preview at the target width, such as 800x600 on high-memory
		        // devices.
		        sizeHelper.choosePreviewSize(targetPreviewWidth,Math.round(targetPreviewWidth*0.75f),0);
		        
		        List<Camera.Size> pictureSizes=sizeHelper.getPictureSizes();
		        
		        // Camera.Size equality compares width and height. A stored size is kept only when
		        // it is non-zero and this camera supports it; otherwise the first size from the
		        // helper is used.
		        if(pictureSizes.contains(camera.new Size(pictureWidth, pictureHeight))&&(pictureWidth!=0&&pictureHeight!=0)){
		        	parameters.setPictureSize(pictureWidth, pictureHeight);
		        	resolutionButton.setText(pictureWidth+"x\n"+pictureHeight);
		        }else{
		        	parameters.setPictureSize(pictureSizes.get(0).width, pictureSizes.get(0).height);
		        	resolutionButton.setText(pictureSizes.get(0).width+"x\n"+pictureSizes.get(0).height);       	
		        }

		        
		        // Rebuilt on each resume because the supported sizes differ between the front and
		        // back cameras.
		        resolutionLayout.removeAllViews();
		        for(Iterator<Camera.Size> it = pictureSizes.iterator(); it.hasNext();){
		        	final Camera.Size size = it.next();
		        	Button myButton=new Button(this,null,R.layout.selector_mybutton_style);
		        	myButton.setClickable(false);
		        	myButton.setPadding(ImageUtils.dpToPx(3,this),ImageUtils.dpToPx(10,this),ImageUtils.dpToPx(3,this),ImageUtils.dpToPx(10,this));
		        	myButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		        	
		        	myButton.setTypeface(null, Typeface.BOLD);
		        	myButton.setGravity(Gravity.CENTER);

		        	myButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		        	myButton.setText(size.width+"x"+size.height);
		        	resolutionLayout.addView(myButton);
		        	myButton.setOnClickListener(new View.OnClickListener(){
			          // The preview stops before the picture size changes and restarts with the
			          // frame callback. The label is read back from the camera, so it shows the
			          // size the camera accepted.
			          public void onClick(View v){
			        	  pictureWidth=size.width;
			        	  pictureHeight=size.height;
			          	  previewReady=false;
			          	  camera.stopPreview();
			        	  parameters= camera.getParameters();
			        	  parameters.setPictureSize(size.width, size.height);
			        	  camera.setParameters(parameters);
			        	  camera.setPreviewCallback(previewSurface);
			        	  camera.startPreview();//To take again de face and properly update de layout
			        	  previewReady=true;
			        	  updateLayout(previewWidth, previewHeight, displayOrientation, false);
			        	  resolutionButton.setText(camera.getParameters().getPictureSize().width+"x\n"+camera.getParameters().getPictureSize().height);
			        	  resolutionButton.setSelected(false);
			        	  resolutionLayout.setVisibility(View.GONE);
		        	  }		         
			        });		        	
		        }
		          	                        
	              if(sizeHelper.isFlashSupported()){
	            	  // The stored mode is tried first, then "on" and "off"; the icon shows
	            	  // whichever mode the helper returns.
	            	  updateFlashIcon(sizeHelper.selectFlashMode(new String [] {flashMode, "on", "off"}));
	            	  flashButton.setVisibility(View.VISIBLE);
	            	  }else flashButton.setVisibility(View.GONE);
		        
		        List<String> supportedFocusModes=parameters.getSupportedFocusModes();
		        if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
		          parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		        }

		        // All parameter edits above are applied in this one call.
		        camera.setParameters(parameters);
		        camera.setDisplayOrientation(displayOrientation);
		        
		        // Read back because the camera may use a different preview size from the one asked
		        // for; these values drive the frame layout.
		        previewWidth=camera.getParameters().getPreviewSize().width;
		        previewHeight=camera.getParameters().getPreviewSize().height;
		        
		        // While the review panel is up, the frame keeps the photo's size.
		        if (shareLayout.getVisibility()!=View.VISIBLE){
		        	updateLayout(previewWidth, previewHeight, displayOrientation, true); //to start the layout with the optimal size
		        }
		        previewBitmap=Bitmap.createBitmap(previewWidth,previewHeight,Bitmap.Config.RGB_565);
		      
		        // A visible wait panel means a capture was cut off by the pause, so capture mode
		        // is restored.
		        if(waitLayout.getVisibility()==View.VISIBLE) {
		            showControls();
		            previewReady=true;
		        }
 
		        previewSurface=new PreviewSurface(this, this);
		        holder=previewSurface.getHolder();
		        holder.addCallback(previewSurface);
		        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	            
	             try{
	            	 // FaceOverlay's constructor can throw IOException; it is reported, and
	            	 // faceOverlay keeps its earlier value.
	            	 faceOverlay=new FaceOverlay(this, this);
	              }catch (IOException e){
	            	  AnalyticsHelper.reportException(Thread.currentThread().getName(), e, "exceptPoint7",getApplication());
	              }
		        
	            FrameLayout cameraFrame=(FrameLayout)findViewById(R.id.camera_view);
	            // The overlay is added after the surface, so it draws on top of the preview.
	            cameraFrame.addView(previewSurface);
	            cameraFrame.addView(faceOverlay);

					// The device's current levels are recorded for onPause to put back. The app's
					// own levels are then applied; on a first run (-10) they are set to each
					// stream's maximum.
					settingsManager=new VolumeManager(this);
					settingsManager.init();
					startMusicVolume=settingsManager.getVolume(AudioManager.STREAM_MUSIC);
					startSystemVolume=settingsManager.getVolume(AudioManager.STREAM_SYSTEM);

					if(savedMusicVolume==-10) savedMusicVolume=settingsManager.getMaxVolume(AudioManager.STREAM_MUSIC);	
					settingsManager.setVolume(AudioManager.STREAM_MUSIC, savedMusicVolume);				
					if(savedSystemVolume==-10) savedSystemVolume=settingsManager.getMaxVolume(AudioManager.STREAM_SYSTEM);			
					
					settingsManager.setVolume(AudioManager.STREAM_SYSTEM, savedSystemVolume);

	            
	              if(cameraFacing==2){
	            	  pointFaceText.setText(getResources().getString(R.string.point_camera_back));
	              } else pointFaceText.setText(getResources().getString(R.string.point_camera_front));
	
	            setListeners();
	            
	          } else finish();
          
	          // Resumes the banner that onPause paused.
	          adView.resume();
          }
          else { showToast(this, getResources().getString(R.string.error_no_camera_detected),Toast.LENGTH_LONG);
            finish();
          }
	  }

		   /**
		    * Keeps the user-set radius across recreation; onCreate reads it back under the same
		    * key.
		    */
		   @Override
			protected void onSaveInstanceState(Bundle savedInstanceState) {
				super.onSaveInstanceState(savedInstanceState);
 	            savedInstanceState.putFloat("addEyedst", fixedRadius);
			}   
		   
		   /**
		    * With every panel closed, back leaves the app and steps startCount. At 4 or more the
		    * count resets to 0, and if showEval is set the rate dialog opens and the activity
		    * stays. At 1 to 3 a loaded interstitial is shown before leaving. With a panel open,
		    * back dismisses the review photo or closes the flash and resolution panels.
		    */
		   @Override
		    public void onBackPressed(){
		    	if (flashLayout.getVisibility()==View.GONE && resolutionLayout.getVisibility()==View.GONE && shareLayout.getVisibility()==View.GONE && waitLayout.getVisibility()==View.GONE){
		            if(startCount>=4){
		              startCount=0;
		            if(showEval){
		            	showRateDialog();
		            	return;
		            }
		            super.onBackPressed();
		            } else if(startCount==1||startCount==2||startCount==3){
		          	 if((memoryClass>24)&&(interstitial!=null) && interstitial.isLoaded()){
		     	  		interstitial.show();
		     	  		super.onBackPressed();
		          	 }else super.onBackPressed();
		         }else super.onBackPressed();
		          	// Incremented after the exit call. From 4 with no rate dialog the count goes 0
		          	// then 1; when the dialog returns early, it stays at 0.
		          	startCount++;
		        }else{
		        	if (shareLayout.getVisibility()!=View.GONE) discardPhoto();
		        	else{
		        		flashLayout.setVisibility(View.GONE);
		        		resolutionLayout.setVisibility(View.GONE);
		        		flashButton.setSelected(false);
		        		resolutionButton.setSelected(false);
		        	}		        	
		        }
		    }

		  @Override
		  protected void onStart(){
		    super.onStart();
		    com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStart(this);
		  }

		  /**
		   * Dialogs are dismissed so none stays attached to a stopped activity. Camera views are
		   * removed and settings saved.
		   */
		  @Override
		  protected void onStop(){
		    com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).reportActivityStop(this);
		    if (dismissDialog!=null) dismissDialog.dismiss();
			if (rateDialog!=null) rateDialog.dismiss();
		    
		    FrameLayout cameraFrame=(FrameLayout)findViewById(R.id.camera_view);
	          cameraFrame.removeAllViews();
	          savePreferences();
	          super.onStop();
		  }
	    
	    public long getFreeSpaceMb(){
	      File externalStorageDir=Environment.getExternalStorageDirectory();
	      // Integer division in bytes: 10,485,759 free bytes gives 9, which is below the 10 MB
	      // limit in onResume.
	      return externalStorageDir.getFreeSpace()/1024/1024;
	    }
	    
	    public boolean isStorageMounted(){
	      String state=Environment.getExternalStorageState();
	      return Environment.MEDIA_MOUNTED.equals(state);
	    }
	    
	    /**
	     * Writes the bitmap as a quality-100 JPEG to the path for the given type. Type 0 saves
	     * silently; other types show the saved path. Returns null for a null bitmap, when no path
	     * can be made, or on IOException.
	     */
	    private File saveBitmap(Bitmap bitmap,int targetFile){
			File result=null;
			if(bitmap!=null){
				File targetFileName=createOutputFile(targetFile);
				if(targetFileName==null){
					showToast(this, getResources().getString(R.string.failed_to_store_to_sd),Toast.LENGTH_LONG);
				} else{
					try{		    
						try (OutputStream fOut=new FileOutputStream(targetFileName)){
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.flush();
						}
						if (targetFile!=0) showToast(this, getResources().getString(R.string.successful_store_to_sd)+targetFileName.toString(),Toast.LENGTH_LONG);
						result=targetFileName;		 
					}
					catch(IOException e){	
						showToast(this, getResources().getString(R.string.failed_to_store_to_sd),Toast.LENGTH_LONG);
					}
				}
			}
			
			return  result;
		}	   
	    
	    /**
	     * Uses the back-camera formula for any camera id: sensor 90 with the screen at 90 gives
	     * (90-90+360)%360 = 0.
	     */
	    public int getPreviewRotation(Activity activity, int cameraId){
	      int rotation=0;
	        CameraInfo cameraInfo=new Camera.CameraInfo();
	        Camera.getCameraInfo(cameraId,cameraInfo);
	        int deviceRotation=activity.getWindowManager().getDefaultDisplay().getRotation();
	        int degrees=0;
	        switch(deviceRotation){
	          case Surface.ROTATION_0: degrees=0; break;
	          case Surface.ROTATION_90: degrees=90; break;
	          case Surface.ROTATION_180: degrees=180; break;
	          case Surface.ROTATION_270: degrees=270; break;
	        }
	          rotation=(cameraInfo.orientation-degrees+360)%360;
	      return rotation;
	    }	 
	
}
