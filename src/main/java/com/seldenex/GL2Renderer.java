/*
 * Renders on an OpenGL ES 2 surface, keeping four Square2 quads that each take their own image by
 * index and drawing two of them per frame. onSurfaceCreated builds the quads at the stored frame
 * size, and onSurfaceChanged records the new size and sets the viewport. onDrawFrame places each
 * quad with an orthographic projection and a view translation.
 */
package com.seldenex;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GL2Renderer implements GLSurfaceView.Renderer {
	private static final String TAG = "GL2Renderer";

	Context mContext;

	public GL2Renderer(Context context) {
		mContext = context;
	}

	private boolean isTextureInitialized;

	private int texWidth;
	private int texHeight;

	private final float[] mtrxProjection = new float[16];
	private final float[] mtrxView = new float[16];
	private final float[] mtrxProjectionAndView = new float[16];

	public ShortBuffer drawListBuffer;
	public FloatBuffer uvBuffer;
	public FloatBuffer vertexBuffer;

	private int frameWidth = 1280;
	private int frameHeight = 720;

	int mPositionHandle;
	int mTextureHandle;
	private int mProgram;
	private int mTextureId;
	int mSamplerLoc;
	int mMVPMatrixHandle;

	int count = 1;
	
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		// The quads are built before onSurfaceChanged has run, so on first creation they get the
		// default 1280 by 720 size.
		square1 = new Square2(frameWidth, frameHeight);
		square2 = new Square2(frameWidth, frameHeight);
		square3 = new Square2(frameWidth, frameHeight);
		square4 = new Square2(frameWidth, frameHeight);
	}

	public void onSurfaceChanged(GL10 unused, int width, int height) {
		frameWidth  = width;
		frameHeight = height;

		GLES20.glViewport(0, 0, frameWidth, frameHeight);
		for (int i = 0; i < 16; i++) {
			mtrxProjection[i] = 0.0f;
			mtrxView[i] = 0.0f;
			mtrxProjectionAndView[i] = 0.0f;
		}
	}

	public void onDrawFrame(GL10 unused) {
		// The projection spans -1 to 1 on both axes. The view is rebuilt from identity for each
		// quad so translations do not add up, and the first quad is shifted by (-0.5, 0.5).
		Matrix.orthoM(mtrxProjection, 0, -1, 1, -1, 1, 1, -1);
		Matrix.setIdentityM(mtrxView, 0);
		Matrix.translateM(mtrxView, 0, -0.5f, 0.5f, 0);
		Matrix.multiplyMM(mtrxProjectionAndView, 0, mtrxProjection, 0, mtrxView, 0);
		square1.draw(mtrxProjectionAndView);

		// The second quad is shifted by (0.5, 0.5).
		Matrix.setIdentityM(mtrxView, 0);
		Matrix.translateM(mtrxView, 0, 0.5f, 0.5f, 0);
		Matrix.multiplyMM(mtrxProjectionAndView, 0, mtrxProjection, 0, mtrxView, 0);
		square2.draw(mtrxProjectionAndView);
	}

	Square2 square1;
	Square2 square2;
	Square2 square3;
	Square2 square4;

	// Vertices of the full-view quad
	public final static float[] vertices = {		// in counterclockwise order:
		-1f,  1f, 0.0f,						// top left
		-1f, -1f, 0.0f,						// bottom left
		1f, -1f, 0.0f,						// bottom right
		1f,  1f, 0.0f,						// top right
	};

	// The order of vertex rendering for the two triangles of the quad.
	// Counter-clockwise winding.
	public final static short[] indices = {
		0, 1, 2, 0, 2, 3,
	};

	public static float[] uvs;

	public static byte[] glRenderImg = new byte[1];

	public void setImg(byte[] data, int line) {
		// A line of 0 to 3 picks the quad, and any other value is ignored. The quads are null
		// until onSurfaceCreated runs.
		switch (line) {
		case 0: 
			square1.setImage(data);
			break;
		case 1: 
			square2.setImage(data);
			break;
		case 2: 
			square3.setImage(data);
			break;
		case 3: 
			square4.setImage(data);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks for GL errors, typically called right after a GL call.
	 */
	public static void checkGlError(String op) {
		int error;
		// Throws on the first error read, after logging it, so the loop body runs at most once.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e("GraphicsUtil", op + ": glError " + error);
			throw new RuntimeException(op + ": glError " + error);
		}
	}

}
