/*
 * Compiles a fixed vertex and fragment shader pair into one GLES 2 program and looks up its matrix
 * and attribute slots once, in the constructor. draw then binds a texture to unit 0, feeds a
 * Drawable2d's position and texture-coordinate buffers as two floats per vertex, and draws a
 * triangle strip. createTextureObject leaves its new texture bound, so a caller such as Square2
 * can give it storage with glTexImage2D right after, because that upload targets whatever texture
 * is bound. Every method needs a current GL context on the calling thread.
 */
package com.seldenex;

import android.opengl.GLES20;

/**
 * GLES 2 program that draws a Drawable2d with a 2D texture through a model-view-projection matrix.
 * Must be made and used on the GL thread.
 */
public class Texture2dProgram {
	public enum ProgramType {
		TEXTURE_2D
	}

	private static final String VERTEX = "uniform mat4 uMVPMatrix;\n" + "attribute vec4 aPosition;\n"
			+ "attribute vec2 aTextureCoord;\n" + "varying vec2 vTextureCoord;\n" + "void main() {\n"
			+ "    gl_Position = uMVPMatrix * aPosition;\n" + "    vTextureCoord = aTextureCoord;\n" + "}\n";
	private static final String FRAGMENT = "precision mediump float;\n" + "varying vec2 vTextureCoord;\n"
			+ "uniform sampler2D sTexture;\n" + "void main() {\n"
			+ "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" + "}\n";

	/**
	 * Looked up after linking and cached, so draw does no name lookups per frame.
	 */
	private final int program, mvpLoc, positionLoc, texCoordLoc;

	public Texture2dProgram(ProgramType type) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
		GLES20.glLinkProgram(program);
		// Compile failures never get here: shader throws with the driver's info log before the
		// program is linked.
		GL2Renderer.checkGlError("glLinkProgram");
		mvpLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
		positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
		texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
	}

	private static int shader(int type, String source) {
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, source);
		GLES20.glCompileShader(s);
		int[] ok = new int[1];
		GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0);
		// A zero status means the source did not compile; throwing stops a broken shader from
		// being attached and linked.
		if (ok[0] == 0)
			throw new RuntimeException("shader: " + GLES20.glGetShaderInfoLog(s));
		return s;
	}

	/** A texture with linear filtering and clamped edges, bound. */
	public int createTextureObject() {
		int[] t = new int[1];
		GLES20.glGenTextures(1, t, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t[0]);
		// A linear min filter without mipmaps makes the texture complete from its single level-0
		// image, and GLES 2 allows non-power-of-two sizes such as 1280x720 only with clamp-to-edge
		// wrapping and no mipmaps.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		return t[0];
	}

	void draw(float[] mvp, Drawable2d d, int textureId) {
		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glUniformMatrix4fv(mvpLoc, 1, false, mvp, 0);
		GLES20.glEnableVertexAttribArray(positionLoc);
		// Size 2 with stride 0 reads tightly packed x,y pairs, so Drawable2d's 8 floats give its 4
		// vertices.
		GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 0, d.vertices);
		GLES20.glEnableVertexAttribArray(texCoordLoc);
		GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, d.texCoords);
		// The 4 vertices in strip order (bottom-left, bottom-right, top-left, top-right) form two
		// triangles that cover the square.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, d.vertexCount);
		// Disabling the attributes and unbinding the program leave no state behind for other GL
		// code that runs between frames.
		GLES20.glDisableVertexAttribArray(positionLoc);
		GLES20.glDisableVertexAttribArray(texCoordLoc);
		GLES20.glUseProgram(0);
	}
}
