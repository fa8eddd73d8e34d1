/*
 * Surface view that runs a GL2Renderer on an OpenGL ES 2 context and redraws only on request.
 * renderImg hands image bytes to the renderer's quad for the given line and then asks for a frame.
 */
package com.seldenex;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GLSurfaceViewHD extends GLSurfaceView {
	GL2Renderer mRenderer;

	public GLSurfaceViewHD(Context context) {
		this(context, null);
	}

	public GLSurfaceViewHD(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRenderer = new GL2Renderer(context);
		// The context version must be set before setRenderer, as GLSurfaceView requires.
		setEGLContextClientVersion(2);
		setRenderer(mRenderer);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void setScreenSize(int width, int height) {
		getLayoutParams().width = (width);
		getLayoutParams().height = (height);
	}


	public void renderImg(byte[] img, int line) {
		mRenderer.setImg(img, line);
		requestRender();
	}
}
