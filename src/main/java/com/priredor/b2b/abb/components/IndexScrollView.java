/*
 * Scroll view that reports a leftward swipe of more than 100px to an OnIndexScrollView listener
 * and otherwise scrolls normally.
 */
package com.priredor.b2b.abb.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.priredor.b2b.abb.interfaces.OnIndexScrollView;

public class IndexScrollView extends ScrollView {
	@SuppressWarnings("unused")
	public static final String TAG = "IndexScrollView";
	private float downX;
	private OnIndexScrollView onIndexScrollView;
	public IndexScrollView(Context context) {
		this(context, null, 0);
	}

	public IndexScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public IndexScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public void setOnIndexScrollView(OnIndexScrollView onIndexScrollView) {
		this.onIndexScrollView = onIndexScrollView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		// DOWN has no break and falls into the UP check, which cannot fire there because downX was
		// just set to the same x.
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
		case MotionEvent.ACTION_UP:
			// Raw x must end more than 100px left of the DOWN position, for example down at 500
			// and up at 390. A null listener skips the call.
			if(ev.getRawX() < downX - 100 && onIndexScrollView != null){
				onIndexScrollView.onSwipeLeft();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
