/*
 * Horizontal gallery that draws each child with a camera transform and fades or hides parts of it
 * by distance from the centre, and turns a tap on the cover layout into a callback. The
 * constructor enables static transformations and custom drawing order, so the framework calls
 * getChildStaticTransformation and getChildDrawingOrder for each child. onSizeChanged caches the
 * centre that those transforms measure against. Taps are told apart from swipes by a 20px move
 * threshold and by the static BaseWindowActivity.touchedBtn, which each ACTION_UP clears.
 */
package com.priredor.b2b.abb.components;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priredor.b2b.abb.BaseWindowActivity;
import com.priredor.b2b.abb.R;

public class CoverFlow extends Gallery {

	private Camera mCamera = new Camera();
	private int mCoveflowCenter;
	private int mMaxRotationAngle = 0;
	private int mMaxZoom = -120;
	private float downX;
	private float downY;
	private boolean isSwipe;
	private OnBtnClick onBtnClick;
	public interface OnBtnClick{
		public void showVolumeInfo();
	}
	
	public void setOnBtnClick(OnBtnClick onBtnClick){
		this.onBtnClick = onBtnClick;
	}
	
	public CoverFlow(Context context) {
		this(context, null);
	}

	public CoverFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
		setChildrenDrawingOrderEnabled(true);
	}

	public int getMaxRotationAngle() {
		return mMaxRotationAngle;
	}

	public void setMaxRotationAngle(int maxRotationAngle) {
		mMaxRotationAngle = maxRotationAngle;
	}

	public int getMaxZoom() {
		return mMaxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		mMaxZoom = maxZoom;
	}

	private int getCenterOfCoverflow() {
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	private static int getCenterOfView(View view) {
		return view.getLeft() + view.getWidth() / 2;
	}

	protected boolean getChildStaticTransformation(View child, Transformation t) {

		// Cached in onSizeChanged and zero until the first size change, so before then every child
		// is measured against the left edge.
		final int mCenter = mCoveflowCenter;
		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();
		final int childHeight = child.getHeight();
			// Half the offset to the centre, added by postTranslate, so side children are drawn
			// pulled halfway toward the middle: a child 300px right of centre gets x = -150.
			int x = (mCenter - childCenter) / 2;
			t.clear();
			t.setTransformationType(Transformation.TYPE_MATRIX);
			// rate is 0.4 per child width of offset. With width 500, an offset of 250 gives 0.2
			// and an offset of 1250 gives 1.0.
			float rate = Math.abs((float) (mCenter - childCenter) / childWidth * 4f / 10);

			// Z축에서 z만큼 이동합니다. (카메라에 가까와질수록 뷰가 커집니다.)
			mCamera.save();
			final Matrix matrix = t.getMatrix();
			// The depth shift grows with rate, so 0.2 gives 80. The pre and post translations move
			// the pivot to the child's middle so the perspective is centred on it.
			mCamera.translate(0, 0, rate * 400);
			mCamera.getMatrix(matrix);
			matrix.preTranslate(-(childWidth / 2), -(childHeight / 2));
			matrix.postTranslate((childWidth / 2 + x), childHeight / 2);
			mCamera.restore();
			
			ImageView img = (ImageView) child.findViewById(R.id.coverImg);
			if(img != null){
				// Opacity falls linearly with rate: 0.5 gives 127, and 1.0 or more gives 0.
				int alpha = 0;
				if(rate < 1.0f){
					alpha = (int) ((1 - rate) * 255f);
				}
				if(alpha < 0){
					alpha = 0;
				}
				img.setAlpha(alpha);
			}
			TextView txt = (TextView) child.findViewById(R.id.volumeName);
			ImageView volShadow = (ImageView) child.findViewById(R.id.volumeShadow);
			if(txt != null){
				// rate below 0.2 means the child centre is within half a child width of the
				// gallery centre, so only the centred item shows its name and shadow.
				if(rate >= 0 && rate < 0.2){
					txt.setVisibility(View.VISIBLE);
					volShadow.setVisibility(View.VISIBLE);
				}else{
					txt.setVisibility(View.INVISIBLE);
					volShadow.setVisibility(View.INVISIBLE);
				}
			}
			ImageView downImg = (ImageView) child.findViewById(R.id.btnDownload);
			// A download button that is already GONE stays GONE, so only shown buttons are
			// toggled.
			if(downImg != null && downImg.getVisibility() != View.GONE){
				if(rate >= 0 && rate < 0.2){
					downImg.setVisibility(View.VISIBLE);
				}else{
					downImg.setVisibility(View.INVISIBLE);
				}
			}
			LinearLayout coverLayout = (LinearLayout) child.findViewById(R.id.coverLayout);
			if(coverLayout != null){
				if(rate >= 0 && rate < 0.2){
					coverLayout.setVisibility(View.VISIBLE);
				}else{
					// Unlike the other parts this uses GONE, so off-centre items also give up the
					// layout's space.
					coverLayout.setVisibility(View.GONE);
				}
			}
			return true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mCoveflowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Halving the horizontal velocity makes a fling travel a shorter distance.
		return super.onFling(e1, e2, velocityX /2, velocityY);
		
	}

	/**
     * Setting up images order when drawing.
     * The selected image will be on top.
     **/
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
        // Index of the selected item among the attached children. It is negative when the
        // selection lies before them, and then the natural order is used.
        int selectedPosition = getSelectedItemPosition() - getFirstVisiblePosition();
        
        if(selectedPosition<0)return i;

        // The selected child is drawn last so it sits on top, and children after it are drawn in
        // reverse. For example, 5 children with selection 2 give the order 0, 1, 4, 3, 2.
        if(i == childCount-1)
        	return selectedPosition;
        if(i>= selectedPosition)
        	return childCount-i-1+selectedPosition;
        else
        	return i;
    }


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				break;
			case MotionEvent.ACTION_UP:
				// A tap is an UP with no 20px move since DOWN while a view is recorded in
				// BaseWindowActivity.touchedBtn. It returns false without passing the UP to the
				// Gallery, and the cover layout case needs onBtnClick to be set.
				if(!isSwipe && BaseWindowActivity.touchedBtn != null){
					switch (BaseWindowActivity.touchedBtn.getId()) {
					case R.id.coverLayout:
						onBtnClick.showVolumeInfo();
						break;
					}
					isSwipe = false;
					BaseWindowActivity.touchedBtn = null;
					return false;
				}
				isSwipe = false;
				BaseWindowActivity.touchedBtn = null;
				break;

			case MotionEvent.ACTION_MOVE:
				// Raw screen coordinates are used, so the threshold does not depend on the gallery
				// scrolling under the finger.
				if (Math.abs(downX - event.getRawX()) > 20 || Math.abs(downY - event.getRawY()) > 20) {
					isSwipe = true;
				}
				break;
		}

		return super.onTouchEvent(event);
	}

	
}
