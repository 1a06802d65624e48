/*
 * Draws decoded camera frames onto its surface. For each frame it clears the surface, applies a
 * rotation and a scale about a centre point, then stretches the bitmap into the drawing rectangle.
 * The rectangle and the centre come from the view's size when the surface is created. setSize,
 * setScaleXY and setRotate change the transform that later frames use, and the capture thread
 * calls SetBitmap.
 */
package com.calrora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

public class SurfaceView extends android.view.SurfaceView implements 
	SurfaceHolder.Callback {
	private static final String TAG = "surfaceview";
	private SurfaceHolder m_holder = null;
	private Canvas m_canvas = null;
	private Paint m_paint = null;
	private float mScaleX = 1,mScaleY = 1;
	
	private int mWidth , mHeight;
	private enum RotateEnum{ZERO,NINETY,ONE_EIGHTY,TWO_SEVENTY};
	private RotateEnum rotateEnum = RotateEnum.ZERO;
	private int mDegree = 0 ;
	private Rect rect = null;  
    static {  
        System.loadLibrary("openal");  
        System.loadLibrary("socket");
    } 

	public SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		m_holder = getHolder();
		m_holder.addCallback(this);
		m_paint = new Paint();
		m_paint.setColor(Color.BLUE);
		m_paint.setAntiAlias(true);
		m_holder.setFormat(PixelFormat.TRANSPARENT);
		// The view is not laid out yet here, so getWidth and getHeight return 0. This rectangle
		// stays empty until surfaceCreated replaces it.
		rect = new Rect(0,0,getWidth(),getHeight());
		Log.e(TAG , "width "+getWidth() + " height " + getHeight());
	}

	public void SetBitmap(Bitmap bmp) {
		if (bmp != null) {
			m_canvas = m_holder.lockCanvas(rect);
			// A null canvas, as before the surface exists, drops the frame.
			if (m_canvas != null) {
				m_canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// In canvas order the rotation comes first, so each bitmap is scaled about the
				// centre and then rotated about it.
				m_canvas.rotate(mDegree, mWidth/2, mHeight/2);
				m_canvas.scale(mScaleX, mScaleY,mWidth/2,mHeight/2);
				m_canvas.drawBitmap(bmp, null, rect, m_paint);
				
				if (m_holder != null) {
					m_holder.unlockCanvasAndPost(m_canvas);
				}
			}
		}
	}
	
	/**
	 * Changes only the centre used for rotation and scaling; the destination rectangle keeps the
	 * size set in surfaceCreated.
	 */
	public void setSize(int width,int height){
		mWidth = width;
		mHeight = height;
	}
	
	public void setScaleXY(float sX,float sY){
		mScaleX = sX;
		mScaleY = sY;
	}
	
	/**
	 * Each call turns a quarter further clockwise: 0, 90, 180, then -90 (the same as 270), and
	 * back to 0.
	 */
	public void setRotate(){
		switch(rotateEnum){
		case ZERO:mDegree = 90;rotateEnum = RotateEnum.NINETY;break;
		case NINETY:mDegree = 180;rotateEnum = RotateEnum.ONE_EIGHTY;break;
		case ONE_EIGHTY:mDegree = -90;rotateEnum = RotateEnum.TWO_SEVENTY;break;
		case TWO_SEVENTY:mDegree = 0;rotateEnum = RotateEnum.ZERO;break;
		}
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mWidth = getWidth();
		mHeight = getHeight();
		// The frames are drawn into the whole view, now that it has its size.
		rect = new Rect(0, 0, mWidth, mHeight);
		Log.e(TAG , "width "+getWidth() + " height " + getHeight());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	public void Stop() {

	}

}
