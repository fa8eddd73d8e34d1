package com.seldenex;

/**
 * A Drawable2d for a sprite that is sized by its model matrix rather than by its vertices.
 */
public class ScaledDrawable2d extends Drawable2d {
	public ScaledDrawable2d(Prefab shape) {
		super(shape);
	}
}
