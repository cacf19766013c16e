package com.veldalin.flip;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the page-turn GL renderer: it draws nothing, but keeps the flip's state. A flip
 * starts when the textures are handed over, follows the drag's angle, and on release turns the
 * page when the angle passed 90 degrees (half the screen width), or springs back otherwise.
 */
public class FlipRenderer implements GLSurfaceView.Renderer {
	private ViewFlipper flipper;
	private boolean init;
	private boolean animating;
	private int direction;
	private float angle;

	public FlipRenderer(ViewFlipper flipper) {
		this.flipper = flipper;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void updateTexture(Bitmap leftBitmap, Bitmap rightBitmap) {
		init = true;
	}

	public boolean isInit() {
		return init;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public boolean getAnimating() {
		return animating;
	}

	/**
	 * Called with true when the drag is released: the flip is committed or dropped, and the
	 * renderer is ready for the next one.
	 */
	public void setAnimating(boolean animating) {
		if (!animating) {
			this.animating = false;
			return;
		}
		if (init && angle > 90) {
			flipper.toggleWebPage();
		}
		flipper.onFlipFinished();
		init = false;
		angle = 0;
		this.animating = false;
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
