/*
 * Overlay layer that inflates its own toolbar and WebView, slides in, and lets the user go back,
 * go forward, reload, return to the start URL, or close. setUrl must come before initialize, since
 * initialize loads mUrl at once. setOnExternalClickListener must be set before any button is
 * tapped, because every click is forwarded to it after local handling. A progress dialog shows
 * while pages load, and the layer consumes touches so they do not reach the views beneath it.
 */
package com.priredor.b2b.abb;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.priredor.b2b.abb.components.MyProgressDialog;

public class OpenSiteLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	
	private String mUrl;
	private WebView mWebView;
	/**
	 * Receives every toolbar click after this layer has handled it; the host uses it to remove the
	 * layer on close.
	 */
	private OnClickListener mOnExternalClickListener;
	private MyProgressDialog mProgressDialog;
	
	public void setOnExternalClickListener(OnClickListener l) {
		mOnExternalClickListener = l;
	}
	
	public OpenSiteLayout(Context context) {
		super(context);
	}
	
	public OpenSiteLayout(Context context, AttributeSet attrs) {
		super(context);
	}
	
	public OpenSiteLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context);
	}
	
	/**
	 * 초기화한다.
	 */
	public void initialize() {
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_in));
        initLayout();
        
	}
	
	/**
	 * 이벤트를 추가한다.
	 */
	private void addEvent() {
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_refresh).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		findViewById(R.id.btn_close).setOnClickListener(this);
		setOnTouchListener(this);
	}
	
	
	/**
	 * 레이아웃을 초기화한다.
	 */
	private void initLayout() {
		setContentView(R.layout.dialog_open_site);
		initWebVew();
		addEvent();
	}
	
	/**
	 * 컨텐츠 화면을 설정한다.
	 */
	private void setContentView(int layoutResId) {
		// Inflates the layout and adds it as a full-size child of this layer, not of an activity.
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		View v = inflate(getContext(), layoutResId, null);
		addView(v, lParams);
	}
	
	/**
	 * 웹뷰를 초기화한다.
	 */
	private void initWebVew() {
		// The progress dialog is created once and shown again at each page start.
		if (mProgressDialog == null) {
			mProgressDialog = MyProgressDialog.show(getContext(), "", "", true, true, null);
		}
		// 웹뷰 설정
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load inside this WebView instead of an outside browser.
				view.loadUrl(url);
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mProgressDialog.show();
			}
			/*
			 * Did not connect server or some error has been generated.
			 */
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Load errors show a short toast with the error description appended.
				String errorMsg = getContext().getResources().getString(R.string.error_loading);
				Toast.makeText(getContext(), errorMsg + " : " + description, Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				// Reveals the WebView and hides the progress dialog once a page finishes loading.
				mWebView.setVisibility(View.VISIBLE);
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
			}
		});
		
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// JavaScript alerts appear in a native dialog. Returning true tells the WebView
				// the alert is handled, and the script waits until OK completes the result.
				new AlertDialog.Builder(getContext())
				.setMessage(message)
				.setNeutralButton(R.string.dig_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).show();
				return true;
			}
		});
		mWebView.loadUrl(mUrl);
	}
	
	/**
	 * 버튼 클릭을 처리한다.
	 */
	@Override
	public void onClick(View v) {
		final int viewId = v.getId();
		
		if (viewId == R.id.btn_left) {
			mWebView.goBack();
		}
		else if (viewId == R.id.btn_right) {
			mWebView.goForward();
		}
		else if (viewId == R.id.btn_refresh) {
			mWebView.reload();
		}
		else if (viewId == R.id.btn_home) {
			mWebView.loadUrl(mUrl);
		}
		else if (viewId == R.id.btn_close) {
			// Close blanks the page to stop its content and starts the slide-out; removing the
			// view is left to the external listener.
			stopMediaPlayer();
        	mWebView.loadUrl("about:blank");
    		
			Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_out);
    		startAnimation(anim);
		}
		
		// Every button is forwarded here, so the listener must already be set.
		mOnExternalClickListener.onClick(v);
	}
	
	/**
	 * 이벤트를 잡아내도록 한다.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes touches that land on the layer itself.
		return true;
	}
	
	/**
	 * URL을 설정한다.
	 */
	public void setUrl(String url) {
		mUrl = url;
	}
	
	/**
	 * 미디어 플레이어의 재생을 중지한다.
	 */
	private void stopMediaPlayer() {
		// Uses a newly created MediaPlayer, stopping it only if it reports playing, then releasing
		// it.
		final MediaPlayer player = new MediaPlayer();
		
		boolean isPlaying = player.isPlaying();
		if (isPlaying) {
			player.stop();
		}
		player.release();
	}
	
}
