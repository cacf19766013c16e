/*
 * WebView for pages that are flipped by horizontal drags, tapped, or followed through links, with
 * all three reported to an OnPageViewer that must be set before any touch or link. Each DOWN
 * resets a direction lock, and the first move past 20px on either axis fixes it as horizontal or
 * vertical until the next DOWN. Horizontal drags feed onFling and are consumed, while taps are
 * reported after a delay unless a link click arrives first. After each page other than about:blank
 * finishes loading, a screenshot of it is stored for getBitmap.
 */
package com.priredor.b2b.abb.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldalin.flip.GrabIt;
import com.priredor.b2b.abb.interfaces.OnPageViewer;
import com.priredor.b2b.abb.utils.ViewControl;

import java.util.HashMap;
import java.util.Map;

public class WebPageViewer extends WebView {

	// 가로방향
	private static final int DIRECTION_HORIZONTAL = 2;
	// 방향 없음
	private static final int DIRECTION_NONE = 0;
	// 세로방향
	private static final int DIRECTION_VERTICAL = 1;
	
	private static final int flipGap = 20;
	private Bitmap bitmap;
	private float downX;
	private float downY;
	private int direction = DIRECTION_NONE;
	private OnPageViewer onPageViewer;

	protected boolean isDocumentObject;
	private ViewControl mViewControl;
	
	private WebViewClient webviewClient = new WebViewClient() {
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
				
		@Override
		public void onPageFinished(final WebView view, final String url) {
			if(!url.equals("about:blank")){
				// Captures 300ms after the finish callback and replaces the previous screenshot.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						bitmap = null;
						System.gc();
						bitmap = GrabIt.takeScreenshot(view);
					}
				}, 300);
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Marks that a link was hit so the delayed tap check in onTouchEvent skips its plain
			// onTouch. Returning true stops the WebView from navigating.
			isDocumentObject = true;			
			onPageViewer.onTouch(url);
			return true;
		}
	};
	
	public WebPageViewer(Context context) {
		super(context);
		initialize();
	}

	public WebPageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public WebPageViewer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public WebPageViewer(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		getSettings().setDefaultTextEncodingName("UTF-8");
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(webviewClient);
		
		setFocusable(true);
		setFocusableInTouchMode(false);
		setHapticFeedbackEnabled(false);
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				// Consuming long clicks stops the WebView's default long-press handling.
				return true;
			}
		});
		
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		
		mViewControl = new ViewControl();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		
	}

	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// Reports success without calling super, so focus requests do not move focus here.
		return true;
	}
	

	public void setOnPageViewer(OnPageViewer onPageViewer){
		this.onPageViewer = onPageViewer;
	}

	@Override
	public void loadUrl(String url) {
		// Every plain loadUrl call is sent with no-cache request headers.
		Map<String, String> noCacheHeaders = new HashMap<String, String>(2);
		noCacheHeaders.put("Pragma", "no-cache");
		noCacheHeaders.put("Cache-Control", "no-cache");
		loadUrl(url, noCacheHeaders);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				direction = DIRECTION_NONE;
				break;
			
			case MotionEvent.ACTION_UP:
				if (direction == DIRECTION_HORIZONTAL) {
					onPageViewer.onFlingFinished();
				}
				
				// A tap moves less than 20px on both axes. Its onTouch waits 500ms so that a link
				// callback from the same tap can set isDocumentObject first.
				if (Math.abs(event.getRawX() - downX) < flipGap && Math.abs(event.getRawY() - downY) < flipGap) {
					isDocumentObject = false;
					postDelayed(new Runnable() {
						@Override
						public void run() {
							if(!isDocumentObject){
								onPageViewer.onTouch();
							}
						}
					}, 500);
				}
				break;
			
			case MotionEvent.ACTION_MOVE:
				
				float moveX = Math.abs(downX - event.getRawX());
				float moveY = Math.abs(downY - event.getRawY());

				if(direction == DIRECTION_NONE){
					// 방향이 지정되지 않았다면. 

					if (moveX > flipGap || moveY > flipGap) {
						// 방향을 지정해줍니다.
						if (moveX > moveY) {
							// 가로방향입니다.
							direction = DIRECTION_HORIZONTAL;
						} else {
							// 세로 방향입니다.
							direction = DIRECTION_VERTICAL;
						}
					}
				}else if(direction == DIRECTION_HORIZONTAL){
					// Positive when the finger moved left: down at 400 and now at 350 gives 50.
					onPageViewer.onFling((downX - event.getRawX()));
				}
				break;
		}

		// 가로방향일때는 리턴값이 true입니다.
		if (direction == DIRECTION_HORIZONTAL) {
			// Once the lock is horizontal, events are not passed to the WebView, so it does not
			// scroll alongside the flip.
			return true;
		}
		return super.onTouchEvent(event);

	}

	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public void clear(){
		// Destroys the WebView and recycles the screenshot. The view must not be used afterwards,
		// and getBitmap then returns null.
		destroy();
		if(bitmap!=null)
			bitmap.recycle();
		bitmap = null;
	}


}
