package com.seldenex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Vertices and texture coordinates of a shape drawn as a triangle strip.
 */
public class Drawable2d {
	public enum Prefab {
		/** Unit square centred on the origin (-0.5..0.5). */
		RECTANGLE
	}

	final FloatBuffer vertices;
	final FloatBuffer texCoords;
	final int vertexCount = 4;

	public Drawable2d(Prefab shape) {
		// Texture rows run top-down, so t = 0 is the picture's top.
		vertices = floats(-0.5f, -0.5f, 0.5f, -0.5f, -0.5f, 0.5f, 0.5f, 0.5f);
		texCoords = floats(0, 1, 1, 1, 0, 0, 1, 0);
	}

	static FloatBuffer floats(float... f) {
		FloatBuffer b = ByteBuffer.allocateDirect(f.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(f).position(0);
		return b;
	}
}
