package com.alronex;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.interface_helper.ScreenEventHelper;

/**
 * M15Viewer's video view (640x480 RGB_565 frames) over GLRenderer; GLViewHD is its sibling. Taps go
 * to the helper given to the constructor, if any. Frames and state calls may come from any thread.
 */
public class GLView extends GLSurfaceView {
	private GLRenderer mRenderer;
	private ScreenEventHelper mEventHelper;
	private GestureDetector gestureDetector;

	public GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GLView(Context context, ScreenEventHelper helper) {
		super(context);
		mEventHelper = helper;
		init(context);
	}

	private void init(Context context) {
		setEGLContextClientVersion(1);
		mRenderer = new GLRenderer();
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mEventHelper != null)
					mEventHelper.singleTap();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mEventHelper != null)
					mEventHelper.doubleTap();
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return gestureDetector.onTouchEvent(e);
	}

	public void setRenderFrame(int w, int h) {
		mRenderer.frameWidth = w;
		mRenderer.frameHeight = h;
	}

	/** True while video streams (not blocked). */
	public boolean queryRendererVdoStr() {
		return mRenderer.isVdoStr;
	}

	public void setRendererVdoStr(boolean b) {
		mRenderer.isVdoStr = b;
	}

	public void setRendererDisconnect(boolean b) {
		mRenderer.isDisconnect = b;
	}

	/** Shown while disconnected. */
	public void setRendererBmp(Bitmap bmp) {
		mRenderer.setBmp(bmp);
	}

	public boolean rendererInited() {
		return mRenderer.isInited;
	}

	public void setRendererMustInit(boolean b) {
		mRenderer.isMustInit = b;
	}

	public void renderImg(byte[] img) {
		mRenderer.setImg(img);
	}
}
