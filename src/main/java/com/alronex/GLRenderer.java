package com.alronex;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * GLES 1 renderer of GLView (M15Viewer): RGB_565 frames as GLRendererHD draws them while the video
 * streams (isVdoStr); once disconnected it shows the disconnect bitmap instead.
 */
public class GLRenderer extends GLRendererHD {
	private static final FloatBuffer FULL = floats(0, 1, 1, 1, 0, 0, 1, 0);

	volatile boolean isVdoStr;
	volatile boolean isDisconnect;
	private volatile Bitmap bmp;
	private Bitmap bmpShown;
	private int bmpTex;

	public GLRenderer() {
		format = GL10.GL_RGB;
		type = GL10.GL_UNSIGNED_SHORT_5_6_5;
		bytesPerPixel = 2;
	}

	void setBmp(Bitmap b) {
		bmp = b;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		Bitmap b = bmp;
		if (!isDisconnect || b == null) {
			if (isVdoStr)
				super.onDrawFrame(gl);
			else
				gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			return;
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (b != bmpShown || bmpTex == 0) {
			if (bmpTex != 0)
				gl.glDeleteTextures(1, new int[] { bmpTex }, 0);
			bmpTex = newTexture(gl);
			// GLES 1 textures are a power of two in size.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, Bitmap.createScaledBitmap(b, 512, 512, true), 0);
			bmpShown = b;
		}
		drawQuad(gl, bmpTex, FULL);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
		super.onSurfaceCreated(gl, config);
		bmpTex = 0;
	}
}
