/*
 * Shows frames through an OpenGL ES 1 renderer and turns touch input into pinch zoom, pan, single
 * tap and double tap. onTouchEvent tracks finger points in pixels and clamps the pan offset to a
 * range that grows with zoom. It then gives the renderer that offset divided by mScaled, plus the
 * square root of the zoom. Zoom gestures, taps and every touch are reported to a ScreenEventHelper
 * held in a static field, so one setHelper call serves every instance.
 */
package com.alronex;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.interface_helper.ReverseHelper;
import com.interface_helper.ScreenEventHelper;

public class GLViewHD extends GLSurfaceView implements ScreenEventHelper, ReverseHelper {	
	private static final int TOUCH_PAN = 1;
	private static final int TOUCH_ZOOM = 2;

	int touchMode;
	float mScaled;
	private float mLastZoom;

	private final int MAX_ZOOM = 9;
	private float mZoom = 1.0f;
	private float mLastDist;
	private float m1stDist;

	private GLRendererHD mRenderer;
	GestureDetector gestureDetector;

	private static ScreenEventHelper mEventHelper;
	private Runnable runReleaseMove;

	boolean isLockMove = true;
	Handler mHdr;
	Point mLastP, mCurP, mStrP, mOtherP;

	public GLViewHD(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Clears the pan lock. It runs 300 ms after a pinch finger lifts, and until then
		// single-finger moves are ignored.
		runReleaseMove = new Runnable() {
			@Override
			public void run() {
				if (isLockMove) {
					isLockMove = false;
				}
			}
		};

		setEGLContextClientVersion(1);
		mRenderer = new GLRendererHD();
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		mHdr = new Handler();

		mLastP = new Point();
		mCurP = new Point();
		mStrP = new Point();
		mOtherP = new Point();

		// Pixels per renderer unit for pan offsets. At 320 dpi this is 640, so a 640-pixel drag
		// moves the image one unit.
		mScaled = getResources().getDisplayMetrics().densityDpi * 2f;
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	public void setHelper(ScreenEventHelper helper) {
		mEventHelper = helper;
	}

	class Distance {
		public int dx = 0;
		public int dy = 0;

		private Distance() {}

		public void setDist(int dx, int dy) {
			this.dx = dx;
			this.dy = dy;
		}
 	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int ptIdx = e.getActionIndex();
		int maskedAct = e.getActionMasked();
		// Every touch event, of any kind, is reported to the helper's timer first.
		zeroingTimer();

		gestureDetector.onTouchEvent(e); 
		switch (maskedAct) {
		case MotionEvent.ACTION_DOWN:
			touchMode = TOUCH_PAN;
			int x = ((int)e.getX(ptIdx));
			int y = ((int)e.getY(ptIdx));
			mLastP.set(x, y);
			mStrP.set(x, y);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			touchMode = TOUCH_ZOOM;
			mOtherP.set((int)e.getX(1), (int)e.getY(1));
			int dx1 = mLastP.x - mOtherP.x;
			int dy1 = mLastP.y - mOtherP.y;
			// Starting finger spread, measured from the first finger's last point. Later spreads
			// are divided by it to get the pinch factor.
			m1stDist = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
			mLastZoom = 1.0f;
			zoomStart();
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == TOUCH_PAN) {
				if (!isLockMove) {
					if (mZoom != 1.0f) {
						Point pt = new Point();
						pt.set(((int)e.getX(0)), ((int)e.getY(0)));
						mCurP.x+= (pt.x - mLastP.x);
						mCurP.y+= (pt.y - mLastP.y);

						// The pan limit is mScaled times (sqrt(mZoom) - 1). It is 0 at zoom 1, and
						// at zoom 4 with mScaled 640 it is 640 pixels, one renderer unit on each
						// side.
						int edge = (int) (mScaled - mScaled * (2.0f - (float) Math.sqrt(mZoom)));
						
						if (mCurP.x > edge) mCurP.x = edge;
						else if (mCurP.x < -edge) mCurP.x = -edge;

						if (mCurP.y > edge) mCurP.y = edge;
						else if (mCurP.y < -edge) mCurP.y = -edge;

						mLastP.set(pt.x, pt.y);
						
						mRenderer.setPosition(mCurP.x / mScaled, mCurP.y / mScaled);
						requestRender();
					}
				}
			} else if (touchMode == TOUCH_ZOOM) {
				isLockMove = true;
				float dx = e.getX(0) - e.getX(1);
				float dy = e.getY(0) - e.getY(1);
				mLastDist = (float) Math.sqrt(dx * dx + dy * dy);
				// Pinch factor against the starting spread, committed to mZoom only when a finger
				// lifts. For example, a spread going from 200 to 400 with mZoom 2 gives zoom 4.
				mLastZoom = mLastDist / m1stDist;

				float zoom = mLastZoom * mZoom;
				// Zoom is kept in [1, MAX_ZOOM]. Shrinking below 1 recenters the view and resets
				// it through reset().
				if (zoom < 1.0f) {
					zoom = 1.0f;
					reset();
				} else if (zoom > MAX_ZOOM) {
					zoom = MAX_ZOOM;
				} else {
					Point A = new Point();
					A.set(((int)e.getX(0)), ((int)e.getY(0)));

					Distance DA = new Distance();
					DA.setDist(A.x-mLastP.x, A.y-mLastP.y);

					Point B = new Point();
					B.set(((int)e.getX(1)), ((int)e.getY(1)));

					Distance DB = new Distance();
					DB.setDist(B.x-mOtherP.x, B.y - mOtherP.y);
					// In range, the pan follows the sum of both fingers' moves since the last
					// event, then is clamped the same way as a one-finger pan.
					mCurP.x+= (DA.dx + DB.dx);
					mCurP.y+= (DA.dy + DB.dy);
					
					int edge = (int) (mScaled - mScaled * (2.0f - (float) Math.sqrt(zoom)));
					
					if (mCurP.x > edge) mCurP.x = edge;
					else if (mCurP.x < -edge) mCurP.x = -edge;

					if (mCurP.y > edge) mCurP.y = edge;
					else if (mCurP.y < -edge) mCurP.y = -edge;
					
					mRenderer.setPosition(mCurP.x / mScaled, mCurP.y / mScaled);
					mLastP.set(A.x, A.y);
					mOtherP.set(B.x, B.y);
				}
				
				// The renderer gets the square root of the zoom, so a factor of 9 draws at scale
				// 3.
				mRenderer.setZoom((float) Math.sqrt(zoom));
				setZoomProgress(zoom);
				requestRender();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = TOUCH_PAN;
			mHdr.postDelayed(runReleaseMove, 300);
			// Commits the pinch factor to the stored zoom and clamps it, so the next pinch starts
			// from this level.
			mZoom *= mLastZoom;
			if (mZoom < 1.0f) {
				mZoom = 1.0f;
			} else if (mZoom > MAX_ZOOM) {
				mZoom = MAX_ZOOM;
			}
			zoomStop();
			// The finger that stays down becomes the pan anchor.
			mLastP.set(((int)e.getX(ptIdx == 0 ? 1 : 0)), ((int)e.getY(ptIdx == 0 ? 1 : 0)));
			break;
		}
		return true;
	}

	/**
	 * Reads taps from the same event stream. A confirmed single tap goes to the helper, and a
	 * double tap calls reset().
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			singleTap();
			return super.onSingleTapConfirmed(e);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) { 
			doubleTap();
			return super.onDoubleTap(e); 
		}
	}

	public void setRenderFrame(int w, int h) {
		mRenderer.frameWidth = w;
		mRenderer.frameHeight = h;
	}

	public void renderImg(byte[] img) {
		mRenderer.setImg(img);
	}

	public void setRendererMustInit(boolean b) {
		mRenderer.isMustInit = b;
	}

	public void setRendererRelease() {
		mRenderer.releaseObj();
	}

	public boolean rendererInited() {
		return mRenderer.isInited;
	}

	/**
	 * Returns to zoom 1 at the center and redraws. The pan lock is left as it is.
	 */
	public void reset() {
		mZoom = 1.0f;
		mCurP.set(0, 0);
		mRenderer.setPosition(mCurP.x, mCurP.y);
		mRenderer.setZoom(mZoom);
		requestRender();
		zeroingTimer();
	}

	@Override
	public void singleTap() {
		if (mEventHelper != null)
			mEventHelper.singleTap();
	}

	@Override
	public void doubleTap() {
		reset();
	}

	@Override
	public void zeroingTimer() {
		if (mEventHelper != null)
			mEventHelper.zeroingTimer();
	}

	@Override
	public void reverse(boolean isReverse) {
		mRenderer.setReverse(isReverse);
		requestRender();
	}

	@Override
	public void zoomStart() {
		if (mEventHelper != null)
			mEventHelper.zoomStart();
	}

	@Override
	public void zoomStop() {
		if (mEventHelper != null)
			mEventHelper.zoomStop();
	}

	@Override
	public void setZoomProgress(float zoom) {
		if (mEventHelper != null)
			mEventHelper.setZoomProgress(zoom);
	}

	/**
	 * Edits the existing layout params in place, so the view must already have them.
	 */
	public void setSize(int width, int height) {
		getLayoutParams().width = (width);
		getLayoutParams().height = (height);
	}
}
