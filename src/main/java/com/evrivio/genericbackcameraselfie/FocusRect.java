/*
 * Holds a square on-screen box by its top-left corner (originX, originY) and its size (boxWidth,
 * boxHeight). It draws the box as a tinted rectangle, a crosshair or a centre ring on a given
 * Canvas, and keeps its centre inside an overlay rectangle. All position setters work through the
 * top-left corner, and centre values are derived from it. The constructor calls initPaints, which
 * the draw methods depend on.
 */
package com.evrivio.genericbackcameraselfie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

public class FocusRect {
	
	private Paint fillPaint;
	private Paint strokePaint;
	private Typeface typeface = null;
	private float scale = 1.0f; 
	private float defaultMarginX = 5.0f; 
	private float defaultMarginY = 5.0f; 
	public float marginX = defaultMarginX;
	public float marginY = defaultMarginY;
	public int originX = 10;
	public int originY = 10;
	public int boundsWidth = 100;
	public int boundsHeight = 100;
	private int mode = 1;
	private TextPaint textPaint = new TextPaint();
	 
	public float boxWidth = 300.0f;
	public float boxHeight = 300.0f;
	
	public float offsetX = 0.0f;
	public float offsetY = 0.0f;
	public float scaleX = 0.0f;
	public float scaleY = 0.0f;
	
	public float rotation = 0.0f;
	
    public int getCenterX() {
        return (int) (originX + (boxWidth / 2.0f));
    }

    public int getCenterY() {
        return (int) (originY + (boxHeight / 2.0f) );
    }
    
    public void centerAt(int x, int y) {
        this.setPosition((int) (x-(boxWidth/2)), (int) (y-(boxHeight/2)));
    }
    
    public void setPosition(int x, int y) {
    	originX = x;
    	originY = y;
    }
    
    /**
     * Halves size, truncates, then doubles, so an odd size loses one pixel: 101 gives a 100 by 100
     * box.
     */
    public void setSize(int size) {
    	int diameter = (int)(size*0.5f);
        // the whole area is a square
        boxWidth = diameter*2;
        boxHeight = diameter*2.0f;
    }
    
    /**
     * Draws a ring of radius boxWidth/10 at the box centre, e.g. 30 px for a 300 px box; the
     * radius argument, converted from dp, only sets the stroke width.
     */
    public void drawCenterDot(Context context, Canvas canvas, int color, int radius) {
    	strokePaint.setColor(color);
    	int radius_px = (int)BitmapUtils.dpToPixels(radius, context);
    	strokePaint.setStrokeWidth( radius_px );
    	canvas.drawCircle(originX + boxWidth / 2.0f, originY + boxHeight / 2.0f, boxWidth / 10.0f, strokePaint);
    }
    
    public void drawCrosshair(Context context, Canvas canvas, int color, int radius) {
    	strokePaint.setColor(color);
    	int radius_px = (int)BitmapUtils.dpToPixels(radius, context);
    	strokePaint.setStrokeWidth( radius_px );
    	canvas.drawLine(originX + boxWidth / 2.0f, originY, originX + boxWidth / 2.0f, originY + boxHeight, strokePaint);
    	canvas.drawLine(originX, originY + boxHeight / 2.0f, originX + boxWidth, originY + boxHeight / 2.0f, strokePaint);
    }
    
    /**
     * Moves the box so its centre lies within the overlay shrunk by marginX and marginY on each
     * side, working on the box grown by the margins; the left or top limit is checked before the
     * right or bottom one. Example: overlay 0 to 1000 wide, box 300, margin 5, originX -400: the
     * grown left edge -405 is below -150, so originX becomes -145 and the centre lands at 5.
     * Results are truncated to int.
     */
    public void clampToRect(Rect overlayBounds) {
    	float origMinX = overlayBounds.left-boxWidth/2.0f;
    	float origMaxX = overlayBounds.right+boxWidth/2.0f;
    	float origMinY = overlayBounds.top-boxHeight/2.0f;
    	float origMaxY = overlayBounds.bottom+boxHeight/2.0f;
    	float x0 = originX-marginX, y0 = originY-marginY;
    	float w = boxWidth+2*marginX, h = boxHeight+2*marginY;
    	float new_x0 = x0, new_y0 = y0;
    	float new_x1 = x0+w, new_y1 = y0+h;
    	
    	float boundsWidth = (float)(this.boundsWidth);
    	float boundsHeight = (float)(this.boundsHeight);

    	float diffX = (originX-x0);
    	float diffY = (originY-y0);
    	if(new_x0 < origMinX) {
    		new_x0 = origMinX;
    	}
    	else if(new_x1 > origMaxX) {
    		new_x0 = origMaxX-w;
    	}
    	
    	if(new_y0 < origMinY) {
    		new_y0 = origMinY;
    	}
    	else if(new_y1 > origMaxY) {
    		new_y0 = origMaxY-h;
    	}
    	
    	this.setPosition((int)(new_x0+diffX), (int)(new_y0+diffY));
    }

	/**
	 * setAlpha follows setColor because setColor also sets the alpha from the color; the fill is
	 * drawn at alpha 100 of 255 over the same area as the outline.
	 */
	public void drawRectangle(Context context, Canvas canvas, int color, int radius) {
		strokePaint.setColor(color);
    	strokePaint.setStrokeWidth(BitmapUtils.dpToPixels(radius, context));
		canvas.drawRect(originX, originY, originX+boxWidth, originY+boxHeight, strokePaint);
		fillPaint.setColor(color);
		fillPaint.setAlpha(100);
		canvas.drawRect(originX, originY, originX+boxWidth, originY+boxHeight, fillPaint);
	}
	
	public void initPaints() {
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		
    	// Outline paint
    	strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	strokePaint.setStyle(Paint.Style.STROKE);
    	strokePaint.setDither(true);
    	strokePaint.setStrokeWidth(5.0f);
    	strokePaint.setColor(Color.GREEN);
    	strokePaint.setStyle(Paint.Style.STROKE);
	}
	
	public FocusRect(int selected_mode, float initialScale, float alphaValue) {
		this.mode = selected_mode; 
		this.scale = initialScale;
		this.offsetX = 0.0f;
		this.offsetY = 0.0f;
		this.scaleX = 1.0f;
		this.scaleY = 1.0f;
    	initPaints();
    }

}
