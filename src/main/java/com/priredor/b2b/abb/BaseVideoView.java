/*
 * Lets layouts inflate a VideoView under the app's own class, handing the XML attributes straight
 * to VideoView.
 */
package com.priredor.b2b.abb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoView that the app's video views build on.
 */
public class BaseVideoView extends VideoView {

	public BaseVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
