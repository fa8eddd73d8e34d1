package com.alronex;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLES 1 renderer of GLViewHD: the decoded RGBA picture (frameWidth x frameHeight) as a texture on a
 * quad that fills the view, zoomed, panned and turned upside down as the view asks. The texture is
 * built on the GL thread once isMustInit is set; isInited tells it is there.
 */
public class GLRendererHD implements GLSurfaceView.Renderer {
	public int frameWidth = 1280;
	public int frameHeight = 720;
	public volatile boolean isMustInit;
	public volatile boolean isInited;

	/** Pixel layout of the frames; GLRenderer takes RGB_565. */
	int format = GL10.GL_RGBA, type = GL10.GL_UNSIGNED_BYTE, bytesPerPixel = 4;

	private static final FloatBuffer QUAD = floats(-1, -1, 1, -1, -1, 1, 1, 1);
	private final int[] tex = new int[1];
	private FloatBuffer uv, uvReverse;
	private volatile byte[] img;
	private volatile float posX, posY, zoom = 1.0f;
	private volatile boolean reverse;

	static FloatBuffer floats(float... f) {
		FloatBuffer b = ByteBuffer.allocateDirect(f.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(f).position(0);
		return b;
	}

	public void setImg(byte[] img) {
		this.img = img;
	}

	/** Drops the picture; the texture goes with the GL context. */
	public void releaseObj() {
		img = null;
		isInited = false;
		isMustInit = false;
	}

	/** Offset of the picture's centre in view units (the view spans -1..1), y downwards. */
	public void setPosition(float x, float y) {
		posX = x;
		posY = y;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0, 0, 0, 1);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// A new context has lost the texture: build it again at the next frame.
		if (isInited)
			isMustInit = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(-1, 1, -1, 1, -1, 1);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (isMustInit)
			initTexture(gl);
		byte[] b = img;
		if (!isInited || b == null || b.length < frameWidth * frameHeight * bytesPerPixel)
			return;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
		gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, frameWidth, frameHeight, format, type, ByteBuffer.wrap(b));
		drawQuad(gl, tex[0], reverse ? uvReverse : uv);
	}

	/** Power-of-two texture (GLES 1 needs no more) holding the frame in its top-left corner. */
	private void initTexture(GL10 gl) {
		int w = Integer.highestOneBit(frameWidth - 1) << 1, h = Integer.highestOneBit(frameHeight - 1) << 1;
		float u = (float) frameWidth / w, v = (float) frameHeight / h;
		uv = floats(0, v, u, v, 0, 0, u, 0);
		uvReverse = floats(u, 0, 0, 0, u, v, 0, v);
		if (tex[0] != 0)
			gl.glDeleteTextures(1, tex, 0);
		tex[0] = newTexture(gl);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, w, h, 0, format, type, ByteBuffer.allocate(w * h * bytesPerPixel));
		isMustInit = false;
		isInited = true;
	}

	static int newTexture(GL10 gl) {
		int[] t = new int[1];
		gl.glGenTextures(1, t, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, t[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		return t[0];
	}

	/** Texture rows run top-down, so t = 0 is the picture's top. */
	void drawQuad(GL10 gl, int texture, FloatBuffer coords) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(posX, -posY, 0);
		gl.glScalef(zoom, zoom, 1);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, QUAD);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
