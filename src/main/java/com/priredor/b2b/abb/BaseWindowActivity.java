/*
 * Shared base for the app's screens: onCreate sorts the display by density and pixel width into
 * static device flags and a deviceType code, locks most classes to portrait, prepares the cache
 * folders, loads the animations, creates the logging web view and derives deviceId. Subclasses
 * call super.onCreate and then read these statics, which every new instance overwrites. The
 * send*Log methods build GET requests carrying deviceType and the device model and load them in
 * the shared logWebView, so an onCreate must have run before any of them. The other helpers cover
 * connectivity, an exit dialog, the keyboard, query parsing and opening links.
 */
package com.priredor.b2b.abb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.priredor.b2b.abb.components.LogWebView;
import com.priredor.b2b.abb.components.PageCoverFlow;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BaseWindowActivity extends Activity {
	/**
	 * Set to this activity at the start of onCreate; openUri starts its browser intent through it.
	 */
	protected Context context;
	
	/**
	 * Uppercase 32-character hex MD5 of the Android ID, or of the telephony id when that is
	 * missing; set as the last step of onCreate.
	 */
	protected String deviceId;

	/**
	 * 화면넓이
	 */
	public static int screenWidth;

	/**
	 * 화면높이
	 */
	public static int screenHeight;

	/**
	 * 해상도
	 */
	public static int dpi;
	
	/**
	 * 7" tab 
	 */
	public static boolean isTab;
	
	/**
	 * 10" tab 
	 */
	public static boolean isLgTab;
	public static boolean isMiniTab;
	
	public static boolean isNote;

	public static boolean isGPro;

	/**
	 * Vega5
	 */
	public static boolean isVega5;
	
	/**
	 * Vega6
	 */
	public static boolean isVega6;

	public static boolean isOthers;
	
	/**
	 * 3 for the two 160-dpi tablet branches of onCreate and 4 for every other branch; each log
	 * method sends it as devicetype.
	 */
	public static int deviceType;

	public static File contentDir;
	public static File coverDir;
	public static File coverDirDate;

	public static int selectedVolumeIndex;
	public static File volumeFile;

	/**
	 * long press button
	 */
	public static View touchedBtn;

	/**
	 * 글자크기
	 */
	public static int fontSize = 16;

	public static String memberID = null;
	
	/**
	 * 다운로드 취소 여부
	 */
	public static boolean downloadCancel;

	/**
	 * 페이지 슬라이딩
	 */
	public static PageCoverFlow viewPager;

	public static final int NOT_CONNECTED = 0;
	public static final int CONNECTED_3G = 1;
	public static final int CONNECTED_WIFI = 2;

	/**
	 * 로그보내기
	 */
	public static LogWebView logWebView;

	// animations
	protected Animation slideDownIn;
	protected Animation slideDownIn_slow;
	protected Animation slideDownOut;
	protected Animation slideDownOut_slow;
	
	protected Animation slideUpIn;
	protected Animation slideUpIn_slow;
	protected Animation slideUpOut;
	protected Animation slideUpOut_slow;
	
	protected Animation slideLeftIn;
	protected Animation slideLeftOut;
	protected Animation slideRightIn;
	protected Animation slideRightOut;
	
	protected Animation fadeIn;
	protected Animation fadeOut;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set first so the animation loads and the LogWebView below get this instance as their
		// Context.
		context = this;

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// The branches below test exact densities and pixel widths in order, and the first match
		// wins; a screen matching none reaches the final else.
		dpi = getResources().getDisplayMetrics().densityDpi;

		screenWidth = disp.getWidth();
		screenHeight = disp.getHeight();
		
		// 화면 분기 -- 7" tablet
		if (dpi == 160 && (screenWidth == 800 || screenWidth == 1280)) {
			// Because this branch comes first, a 160-dpi screen that is 800 wide always lands here
			// rather than in the isVega5 branch further down.
			isTab = true;
			isLgTab = false;
			isMiniTab = false;
			isNote = false;
			isGPro = false;
			isVega5 = false;
			isVega6 = false;
			isOthers = false;
		  deviceType = 3; 
		} 
		// 10" tablet 
		else if(dpi == 160 && (screenWidth == 768 || screenWidth == 1232)) {
			isTab = true;
			isLgTab = true;
			isMiniTab = false;
			isNote = false;
			isGPro = false;
			isVega5 = false;
			isVega6 = false;
			isOthers = false;
			deviceType = 3; 
		}
		// 8" tablet 
		else if(screenWidth<700 && screenWidth>=600) {
			// This width range is tested for any density, so for example a 640-pixel-wide screen
			// at 240 dpi becomes isMiniTab with deviceType 4.
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			isTab = false;
			isLgTab = false;
			isMiniTab = true;
			isNote = false;
			isGPro = false;
			isVega5 = false;
			isVega6 = false;
			isOthers = false;
		  deviceType = 4; 
		}
		// Note 3
		else if(dpi == 320 && (screenWidth == 800 || screenWidth == 1280)) {
			// At 320 dpi a width of 1280 matches here before the next branch, so that branch is
			// taken only for width 720; both set the same flags.
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			isNote = true;
			isLgTab = false;
			isTab = false;
			isMiniTab = false;
			isGPro = false;
			isVega5 = false;
			isVega6 = false;
			isOthers = false;
		  deviceType = 4; 
		}
		else if (dpi == 320 && (screenWidth == 720 || screenWidth == 1280)) {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			isNote = true;
			isLgTab = false;
			isTab = false;
			isMiniTab = false;
			isGPro = false;
			isVega5 = false;
			isVega6 = false;
			isOthers = false;
			deviceType = 4;
		}
		// Vega5
		else if(dpi == 160 && (screenWidth == 480 || screenWidth == 800)) {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			isNote = false;
			isLgTab = false;
			isTab = false;
			isMiniTab = false;
			isGPro = false;
			isVega5 = true;
			isVega6 = false;
			isOthers = false;
		  deviceType = 4; 
		}
		// Vega6
		else if(dpi == 480 && (screenWidth == 1080 || screenWidth == 1800 || screenWidth == 1920)) {
			// Besides isVega6, this branch also sets isGPro and isOthers, and it does not request
			// portrait.
			isTab = false;
			isLgTab = false;
			isMiniTab = false;
			isNote = false;
			isGPro = true;
			isVega5 = false;
			isVega6 = true;
			isOthers = true;
		  deviceType = 4; 
		}
		else if (dpi == 320 && (screenWidth == 768 || screenWidth == 1024)) {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			isTab = false;
			isLgTab = false;
			isMiniTab = false;
			isNote = false;
			isGPro = false;
			isVega5 = false;
			isVega6 = false;
			isOthers = false;
		  deviceType = 4; 
		}
	  else { 
	    // Any screen not matched above ends here with isOthers set and portrait requested.
	    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
	    
	    isTab = false; 
	    isLgTab = false;
	    isMiniTab = false;
	    isVega5 = false;
	    isOthers = true;
	    deviceType = 4; 
	  } 

		super.onCreate(savedInstanceState);

		File sdRoot = this.getExternalCacheDir();

    contentDir = new File(sdRoot, "/infolink/");
		// mkdirs on these child folders also creates contentDir, which is not created on its own.
		coverDir = new File(contentDir, "/cover/");
		coverDirDate = new File(contentDir, "/coverDate/");
		if (!coverDir.exists())
			coverDir.mkdirs();

		if (!coverDirDate.exists())
			coverDirDate.mkdirs();
		
	 // animations
    slideDownIn = AnimationUtils.loadAnimation(context, R.anim.slide_down_in);
    slideDownIn_slow = AnimationUtils.loadAnimation(context, R.anim.slide_down_in_slow);
    slideDownOut = AnimationUtils.loadAnimation(context, R.anim.slide_down_out);
    slideDownOut_slow = AnimationUtils.loadAnimation(context, R.anim.slide_down_out_slow);
    
    slideUpIn = AnimationUtils.loadAnimation(context, R.anim.slide_up_in);
    slideUpIn_slow = AnimationUtils.loadAnimation(context, R.anim.slide_up_in_slow);
    slideUpOut = AnimationUtils.loadAnimation(context, R.anim.slide_up_out);
    slideUpOut_slow = AnimationUtils.loadAnimation(context, R.anim.slide_up_out_slow);
    
    slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
    slideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
    slideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_right_in);
    slideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
        
    fadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein);
    fadeOut = AnimationUtils.loadAnimation(context, R.anim.fadeout);
    
    // Replaces the static logWebView on every onCreate, so log calls from any screen go through
    // the view of the most recently created activity.
    logWebView = new LogWebView(context);
		
	  // Device Id generator
    String android_id = Settings.Secure.getString(getContentResolver(), 
    		Settings.Secure.ANDROID_ID);
    
    // Only a missing Android ID falls back to the telephony device id. md5Hash needs a non-null
    // string, so one of the two sources must yield a value.
    if(android_id == null) {
    	TelephonyManager telephonyManager = 
    			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
    	android_id = telephonyManager.getDeviceId();
    }
    
    deviceId = md5Hash(android_id).toUpperCase();
   
	}
	
	/**
	 * Hashes the default-charset bytes of str with MD5 and returns 32 lowercase hex digits.
	 * BigInteger with signum 1 reads the 16 bytes as a non-negative number, and toString(16) drops
	 * leading zeros; for a digest whose first byte is 0x0f the string has 31 digits, so the loop
	 * prepends one 0. NoSuchAlgorithmException is rethrown unchecked.
	 */
	protected String md5Hash(String str) {
   try {
     MessageDigest digest = MessageDigest.getInstance("MD5");
     byte[] messageDigest = digest.digest(str.getBytes());
     BigInteger bigInt = new BigInteger(1, messageDigest);
     String hashtext = bigInt.toString(16);
     // zero pad to the full 32 chars
     while (hashtext.length() < 32 ) {
       hashtext = "0" + hashtext;
     }
     return hashtext;
   } catch (NoSuchAlgorithmException e) {
     throw new RuntimeException(e);
   }
	}

	/**
	 * 네트워크 체크
	 */
	public int networkCheck() {
		// WiFi wins over mobile when both are up. A network that is still connecting already
		// counts as connected. A device without mobile data counts as offline when WiFi is down.
		int gubun;
		
		// getNetworkInfo returns null for a network type the device lacks, which is why the mobile
		// check tests for null first.
		ConnectivityManager connect = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// WiFi 연결 상태 체크
		if (connect.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.isConnectedOrConnecting()) {
			gubun = CONNECTED_WIFI;
		} else if (connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
				&& connect.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
				.isConnectedOrConnecting()) {
			gubun = CONNECTED_3G;
		} else {
			gubun = NOT_CONNECTED;
		}
		return gubun;
	}
	
	/**
	 * Closing the dialog dismisses it and then ends the whole process with System.exit(0), not
	 * just this activity.
	 */
	public void showMessage(String title, String msg) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(title);

		alert.setMessage(msg);

		alert.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				System.exit(0);
			}
		});

		alert.show();
	}

	/**
	 * 키보드 숨기기
	 */
	protected void hideKeyboard(EditText editText) {
		// Uses the field's window token, so the field must be attached to a window for the
		// keyboard to hide.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * 앱 시작 시 호출 log
	 */
	public void sendOpenLog(){
		// Each log call is a plain GET loaded in logWebView, with the devicetype and model values
		// appended to the query.
		String url = "http://infolink.example/log/open.asp?devicetype="+deviceType+"&model="+Build.MODEL;
		logWebView.loadUrl(url);
	}

	/**
	 * 다운로드 완료시 호출 log
	 * @param volumeId
	 */
	public void sendDownlodLog(int volumeId){
		String url = "http://infolink.example/log/down.asp?volumeid="+volumeId+"&devicetype="+deviceType+"&model="+Build.MODEL;
		logWebView.loadUrl(url);
	}

	/**
	 * 기사별 로그
	 * @param articleId
	 */
	public void sendArticleViewLog(int articleId){
		String url = "http://infolink.example/log/article.asp?articleid="+articleId+"&devicetype="+deviceType+"&model="+Build.MODEL;
		logWebView.loadUrl(url);
	}

	/**
	 * 기능별 로그
	 * @param articleId
	 * @param functioncode
	 */
	public void sendFunctionLog(int articleId, int functioncode){
		String url = "http://infolink.example/log/function.asp?articleid="+articleId+"&functioncode="+functioncode+"&devicetype="+deviceType+"&model="+Build.MODEL;
		logWebView.loadUrl(url);
	}

	/**
	 * 메뉴별 로그
	 * @param articleId
	 * @param menucode
	 */
	public void sendMenuLog(int articleId, int menucode){
		String url = "http://infolink.example/log/menu.asp?articleid="+articleId+"&menucode="+menucode+"&devicetype="+deviceType+"&model="+Build.MODEL;
		logWebView.loadUrl(url);
	}

	/**
	 * 사이트 이동 로그
	 * @param menucode
	 */
	public void sendSiteLog(int menucode){
		// Uses the same endpoint as sendMenuLog but sends no articleid.
		String url = "http://infolink.example/log/menu.asp?menucode="+menucode+"&devicetype="+deviceType+"&model="+Build.MODEL;
		logWebView.loadUrl(url);
	}


	/**
	 * Returns the decoded value of the first occurrence of param, or null when it is absent; for
	 * example, a URL ending in ?id=7&id=9 gives 7 for id.
	 */
	public static String getUrlParam(String url, String param) {
		Uri uri = Uri.parse(url);
		return uri.getQueryParameter(param);
	}

	public void openUri(String url) {
		Intent browserIntent ;
		browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		// Passing the package name as the application id lets the browser reuse one window for
		// links from this app instead of opening a new one each time.
		browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		context.startActivity(browserIntent);
	}

}
