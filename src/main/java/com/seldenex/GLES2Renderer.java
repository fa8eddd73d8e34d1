/*
 * Sets up a textured rectangle sprite when the GL surface is created, building a 2D texture
 * program and attaching a new texture object from it to the sprite. Resizing and drawing do
 * nothing.
 */
package com.seldenex;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLES2Renderer implements GLSurfaceView.Renderer {

	private final ScaledDrawable2d mRectDrawable = new ScaledDrawable2d(Drawable2d.Prefab.RECTANGLE);
	private final Sprite mRect = new Sprite( mRectDrawable );
	private Texture2dProgram mTexProgram;


	public void onSurfaceChanged(GL10 gl, int width, int height) { }

	public void onDrawFrame(GL10 gl) { }

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mTexProgram = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
		int textureId = mTexProgram.createTextureObject();
		mRect.setTexture(textureId);        
	}
}
