package com.seldenex;

/**
 * A shape with the texture it shows.
 */
public class Sprite {
	final Drawable2d drawable;
	int textureId = -1;

	public Sprite(Drawable2d drawable) {
		this.drawable = drawable;
	}

	public void setTexture(int textureId) {
		this.textureId = textureId;
	}
}
