package com.seldenex;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * One quad of GL2Renderer (-0.5..0.5, a quarter of the view): an RGBA picture of width x height as
 * its texture. Made and drawn on the GL thread; setImage may come from any thread.
 */
public class Square2 {
	private final int width, height;
	private final Drawable2d rect = new Drawable2d(Drawable2d.Prefab.RECTANGLE);
	private final Texture2dProgram program = new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D);
	private final int texture;
	private volatile byte[] image;

	public Square2(int width, int height) {
		this.width = width;
		this.height = height;
		texture = program.createTextureObject();
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, null);
	}

	public void setImage(byte[] data) {
		image = data;
	}

	public void draw(float[] mvpMatrix) {
		byte[] img = image;
		if (img != null && img.length >= width * height * 4) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(img));
		}
		program.draw(mvpMatrix, rect, texture);
	}
}
