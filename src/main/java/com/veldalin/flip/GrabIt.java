/*
 * Draws a view into a new ARGB_8888 bitmap the size of the view, using the view's own draw pass.
 */
package com.veldalin.flip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Captures a view as it is drawn, for the page-turn textures.
 */
public class GrabIt {

	public static Bitmap takeScreenshot(View view) {
		// A view not yet laid out has width or height 0, and Bitmap.createBitmap throws on a zero
		// size.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
