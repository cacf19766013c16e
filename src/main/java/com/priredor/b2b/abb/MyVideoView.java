/*
 * Video view that always measures itself to the full display size in pixels.
 */
package com.priredor.b2b.abb;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

/**
 * custom MyVideoView 클래스
 *
 */
public class MyVideoView extends BaseVideoView{

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Both measure specs are ignored, so the view fills the screen whatever its layout params or
	 * parent allow.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heigthMeasureSpec) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		
		if(displayMetrics != null) {
			setMeasuredDimension(displayMetrics.widthPixels, displayMetrics.heightPixels);
		}
	}
	
	  
	
}
