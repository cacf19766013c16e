/*
 * Tracks a page flip for its ViewFlipper with one flag. updateTexture arms the flip;
 * setAnimating(true) turns the page if armed, then always tells the flipper the flip finished and
 * disarms. The GL callbacks and the angle, direction and destroy hooks do nothing. The order that
 * matters is updateTexture before setAnimating(true): the other way round, no page turns.
 */
package com.veldalin.flip;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the page-turn GL renderer: it draws nothing, but keeps the flip's state. A flip
 * starts when the textures are handed over and, on release, runs to its end and turns the page.
 * It takes no angle into account and never springs back.
 */
public class FlipRenderer implements GLSurfaceView.Renderer {
	private ViewFlipper flipper;
	private boolean init;

	public FlipRenderer(ViewFlipper flipper) {
		this.flipper = flipper;
	}

	public void setDirection(int direction) {
	}

	public void updateTexture(Bitmap leftBitmap, Bitmap rightBitmap) {
		// The bitmaps are not kept. Only the fact that a flip was started is recorded.
		init = true;
	}

	public boolean isInit() {
		return init;
	}

	public void setAngle(float angle) {
	}

	/**
	 * The flip ends within setAnimating, so no animation is ever running between calls.
	 */
	public boolean getAnimating() {
		return false;
	}

	/**
	 * Called with true when the drag is released: a started flip is committed, and the renderer
	 * is ready for the next one.
	 */
	public void setAnimating(boolean animating) {
		// A false call changes nothing and leaves the flag as it was.
		if (!animating) {
			return;
		}
		// Without textures no page is turned, but onFlipFinished still runs, so the flipper is
		// told the flip ended either way.
		if (init) {
			flipper.toggleWebPage();
		}
		flipper.onFlipFinished();
		// Cleared last, so a second setAnimating(true) with no new updateTexture only reports the
		// finish and does not turn again.
		init = false;
	}

	/**
	 * No textures are held, so there is nothing to destroy.
	 */
	public void setWillTextureDestroy() {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
	}
}
