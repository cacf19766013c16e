/*
 * Stand-in for the image zoom library's view: the served builds lack setImageBitmap(Bitmap,
 * boolean). It shows the bitmap fitted to the view and zooms it by pinching, nothing more.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {
	private static final float MAX_SCALE = 4f;
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
				fit();
				return true;
			}
		});
	}

	/**
	 * reset drops any zoom, so the new bitmap starts fitted.
	 */
	public void setImageBitmap(Bitmap bitmap, boolean reset) {
		if (reset) {
			scale = 1f;
		}
		setImageBitmap(bitmap);
		fit();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only pinch zoom is read here; the library's view also pans by dragging and zooms on a
		// double tap.
		scaleDetector.onTouchEvent(event);
		return true;
	}

	private void fit() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		matrix.postScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(matrix);
	}
}
