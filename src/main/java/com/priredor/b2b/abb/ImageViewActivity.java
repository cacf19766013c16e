/*
 * Shows the image file named by the path extra in a zoomable ImageViewTouch over a dimmed
 * backdrop, with a close button that finishes the activity. The static reference to the live
 * instance is set in onCreate and cleared in onDestroy.
 */
package com.priredor.b2b.abb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageViewActivity extends BaseWindowActivity {
	public static Activity imageViewActivity;

	private ImageViewTouch imageViewer;
	private Button btnClose;
	private FrameLayout imageViewerLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate fills isTab, which the sizing below reads, so it must come first.
		super.onCreate(savedInstanceState);
		
		// Keeps the latest instance, while it lives, so other code can reach or finish it.
		imageViewActivity = this;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = 0.7f;
		getWindow().setAttributes(layoutParams);
		
		setContentView(R.layout.imageviewer);
		
		String path = getIntent().getExtras().getString("path");

    imageViewerLayout = 
        (FrameLayout) findViewById(R.id.imageViewerLayout);
    
    imageViewer = new ImageViewTouch(context, null);
    // Tablets get a fixed 800 by 800 pixel viewer; other devices fill the layout.
    if (isTab) {
    	imageViewer.setLayoutParams(
        	new ViewGroup.LayoutParams(800, 800));
    	imageViewerLayout.addView(imageViewer);
    } else {
    	imageViewer.setLayoutParams(
    			new ViewGroup.LayoutParams(
    					ViewGroup.LayoutParams.FILL_PARENT, 
    					ViewGroup.LayoutParams.FILL_PARENT));
    	imageViewerLayout.addView(imageViewer);
    }
    
    // load image
    Bitmap bm = BitmapFactory.decodeFile(path);
		// BitmapFactory.decodeFile returns null when the file cannot be decoded.
		imageViewer.setImageBitmap(bm, true);
		imageViewer.setVisibility(View.VISIBLE);
		
		btnClose = (Button) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
  		public void onClick(View v) {
  			finish();
  		}
  	});
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already hold the reference; clearing it only when it is this one
		// keeps the newer reference.
		if (imageViewActivity == this) {
			imageViewActivity = null;
		}
		super.onDestroy();
	}
}
