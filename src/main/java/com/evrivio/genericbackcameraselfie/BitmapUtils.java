/*
 * Static image helpers with no shared state: dp-to-pixel conversion, two-pass decoding of a
 * content URI into a bitmap fitted to a box, rotation with optional mirroring, grayscale
 * conversion of a raw luminance plane, and aspect fitting of sizes. loadScaledBitmap reads the
 * bounds first, gets a subsample factor from calculateInSampleSize to keep the decode under a
 * pixel budget, decodes, and then scales to the final size.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
	 /**
     * This method converts dp unit to equivalent pixels, depending on device density. 
     * 
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int dpToPixels(int dp, Context context){
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }
    
    /**
     * Needs options already filled by a bounds-only decode. Divides the shorter side by its target
     * (h by new_height when landscape, else w by new_width), floors the result, then raises it by
     * one until (h/n)*(w/n)*4 fits the limit. Example, 4000x3000 to 800x600: floor(3000/600) = 5,
     * and 600*800*4 = 1,920,000 fits 3.5e6 above API 16; at API 16 or lower the 1e6 limit lifts it
     * to 7, where 428*571*4 = 977,552.
     */
    public static int calculateInSampleSize(int apiLevel, BitmapFactory.Options options, int new_width, int new_height) {
        // Raw height and width of image
        final int w = options.outWidth;
        final int h = options.outHeight;
        int inSampleSize = 1;
        float maxBits = (apiLevel > 16) ? (float) (3.5 * 1E6) : (float) (1E6);

        if (w > new_width || h > new_height) {
            // Calculate ratios of height and width to requested height and width and find an appropriate ratio
            if(w > h) {
                inSampleSize = (int)Math.floor((float) h / (float) new_height);
            } else {
                inSampleSize = (int)Math.floor((float) w / (float) new_width);
            }
        }
        
        // Flooring gives 0 when the shorter side is below its target, e.g. h 500 against 600; the
        // clamp also keeps the loop below from dividing by zero.
        inSampleSize = (inSampleSize < 1) ? 1 : inSampleSize;
        
        while((h/inSampleSize)*(w/inSampleSize)*4 > maxBits) {
        	inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * Each pass opens a fresh stream, since the first pass consumes its stream. The output keeps
     * the source aspect ratio inside a new_width by new_height box turned to match the image, so a
     * portrait image has its height bounded by new_width. With 800x600, 4000x3000 becomes 800x600,
     * 3000x4000 becomes 600x800, and 1000x3000 becomes 267 wide, bumped to an even 268, by 800
     * high. Returns null if the second decode yields nothing; IOException from the streams reaches
     * the caller.
     */
    public static Bitmap loadScaledBitmap(int apiLevel, Uri imageUri, Context context, int new_width, int new_height, Bitmap.Config bitmapDecodingConfig) throws IOException {
    	BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        
        final int raw_width = options.outWidth;
        final int raw_height = options.outHeight;
        
        int final_scaled_width, final_scaled_height;
        
        // Resize parameters. Find which side should be set to the final size. 
        if(raw_width < raw_height) {
            float ratio = (float)raw_height / (float)raw_width;
            if(ratio > (float)new_width / (float)new_height) {
            	final_scaled_width = Math.round((float)new_width / ratio);
            	final_scaled_height = new_width;
            }
            else {
            	final_scaled_height = Math.round((float)new_height * ratio);
                final_scaled_width = new_height;	
            }
        }
        else {
            float ratio = (float)raw_height / (float)raw_width;
            if(ratio > (float)new_height / (float)new_width) {
            	final_scaled_width = Math.round((float)new_height / ratio);
            	final_scaled_height = new_height;
            }
            else {
            	final_scaled_height = Math.round((float)new_width * ratio);
            	final_scaled_width = new_width;	
            }
        }
        
        if(final_scaled_width % 2 != 0) {
        	final_scaled_width++;
        }
        
        // Decode bitmap with inSampleSize set
        options.inSampleSize = calculateInSampleSize(apiLevel, options, new_width, new_height);
        options.inPreferredConfig = bitmapDecodingConfig;
        options.inJustDecodeBounds = false;

        in = context.getContentResolver().openInputStream(imageUri);
        Bitmap sampledSrcBitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        
        // Resize the bitmap to the final scaled size
        Bitmap finalCroppedBitmap = (sampledSrcBitmap != null)?Bitmap.createScaledBitmap(sampledSrcBitmap, final_scaled_width, final_scaled_height, true):null;
        
        return finalCroppedBitmap;
    }
    
    public static Bitmap loadScaledBitmapDefaultRatio(int apiLevel, Uri imageUri, Context context, int new_width, Bitmap.Config bitmapDecodingConfig) throws IOException {
    	return loadScaledBitmap(apiLevel, imageUri, context, new_width, Math.round((float)(new_width)*0.75f), bitmapDecodingConfig);
    }
    
    /**
     * Rotates by degrees about the centre into a new bitmap; front-camera images rotate by
     * -degrees and are mirrored left to right, with the translation by width moving the mirrored
     * content back from negative x. A null source returns null, and an OutOfMemoryError reaches
     * the caller.
     */
    public static Bitmap rotateBitmap(Bitmap sourceBitmap, float degrees, boolean isFrontCameraImage, boolean rotateOnFrontCam) {
        if (sourceBitmap != null){
            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();
            Matrix lMatrix = new Matrix();
            if(isFrontCameraImage) {
            	lMatrix.setRotate(-degrees, width / 2, height / 2);
            	lMatrix.postScale(-1, 1);  //mirror front cam
            	lMatrix.postTranslate(width, 0);
            }
            else {
            	lMatrix.setRotate(degrees, width / 2, height / 2);
            }
            try {
                Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, width, height, lMatrix, true);
                return rotatedBitmap;
            }
            catch(OutOfMemoryError e) {
                throw e;
            }
        }
        return sourceBitmap;
    }
    
    /**
     * Nearest-neighbour sampling of the first imageWidth*imageHeight bytes, one luminance byte per
     * pixel: output row y reads source row (int)(y*ratioHeight), and each column advances
     * ratioWidth bytes, truncated when indexing, so going from 640 to 320 reads every second byte.
     */
    public static Bitmap grayscaleToBitmap(byte yuv[], int imageWidth, int imageHeight, int outputWidth, int outputHeight, Bitmap.Config config)
    {
        // get grayscale values from YUV-frame data
        int[] data = new int[outputWidth*outputHeight];
        
        int i = 0;
        double ratioWidth = (double) imageWidth / (double) outputWidth;
        double ratioHeight = (double) imageHeight / (double) outputHeight;
    	for(int y = 0; y < outputHeight; y++) {
    		double linepos = ((int)(y*ratioHeight))*imageWidth;
    		for(int x = 0; x < outputWidth; x++) {
            	int trueValue = yuv[(int) linepos];
            	linepos += ratioWidth;
            	// Java bytes are signed, so values 128 to 255 arrive as -128 to -1 and are shifted
            	// back by 256.
            	if(trueValue < 0) {
            		trueValue += 256;
            	}
            	// replicate the gray value into the red, green and blue channels
            	data[i++] = trueValue * 65793;
            }
        }

    	Bitmap bm = Bitmap.createBitmap(data, outputWidth, outputHeight, Bitmap.Config.RGB_565);
    	
    	return bm;
    }
    
    /**
     * Scales the reference size by the smaller of the two origin/reference ratios, giving the
     * reference aspect ratio inside the origin size; if the origin side on that axis exceeds the
     * reference side and allow_upscaling is false, the reference size is returned as is. With
     * reference 400x300: origin 300x400 gives 300x225, and 1000x800 gives 1000x750 with
     * allow_upscaling, else 400x300. When actual_sizes_needed is set, an odd width is raised by
     * one.
     */
    public static Point fitSize(int origin_width, int origin_height, int reference_width, int reference_height, boolean allow_upscaling, boolean actual_sizes_needed) {
    	int width, height;
    	
    	float ratioWidth = (float)origin_width / (float)reference_width;
    	float ratioHeight = (float)origin_height / (float)reference_height;
    	
    	if(ratioWidth < ratioHeight) {
    		if(origin_width <= reference_width || allow_upscaling) {
    			width = Math.round((float)reference_width*ratioWidth);
    			height = Math.round((float)reference_height*ratioWidth);
    		}
    		else {
    			width = reference_width;
    			height = reference_height;
    		}
    	}
    	else {
    		if(origin_height <= reference_height || allow_upscaling) {
    			width = Math.round((float)reference_width*ratioHeight);
    			height = Math.round((float)reference_height*ratioHeight);
    		}
    		else {
    			width = reference_width;
    			height = reference_height;
    		}
    	}
    	
    	if(actual_sizes_needed && (width%2 != 0)) {
    		width++;
    	}
    	
    	return new Point(width, height);
    }
}
