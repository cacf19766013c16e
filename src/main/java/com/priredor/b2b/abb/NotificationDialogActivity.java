/*
 * Shows a dimmed notice popup whose page reacts to link taps by parsing a functioncode from the
 * tapped URL's query. The page is loaded from the phone or pad URL of the shared notice data in
 * LibraryActivity. Depending on the code, a tap opens an email draft, a KakaoTalk dialog, a
 * Facebook link, a download prompt, or an in-window web layer (OpenSiteLayout) stacked over the
 * popup. Email and Kakao text bodies are read from a file under contentDir plus the phone or pad
 * directory, limited to that directory. Closing returns RESULT_OK with "closed" or "download" to
 * the caller and can store the popup idx so the popup is not shown again.
 */
package com.priredor.b2b.abb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.priredor.b2b.abb.beans.NoticePopup;
import com.priredor.b2b.abb.components.WebPageViewer;
import com.priredor.b2b.abb.interfaces.OnPageViewer;
import com.priredor.b2b.abb.utils.MLog;
import com.priredor.b2b.abb.utils.SharedPreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;

public class NotificationDialogActivity extends BaseWindowActivity {
	private static final String TAG = "NotificationDialogActivity";

	/**
	 * Phone or pad directory name from the notice data, set in getNoticePopupData; it is the
	 * folder for email text files and is passed to the Kakao dialog.
	 */
	private String mVolumeName;
	private NoticePopup mNoticePopupData = null;
	/**
	 * Mirrors the "do not show again" checkbox; it is read only when the popup is closed through
	 * onClickConfirm.
	 */
	private boolean mIsViewStop = false;
	
	/**
	 * Container for the web layer, looked up the first time functioncode 12 runs;
	 * onOpenSiteClickListener relies on it being set by then.
	 */
	private ViewGroup mContainer;
	/**
	 * The web layer currently shown, or null when none is shown, in which case back presses do
	 * nothing.
	 */
	private OpenSiteLayout mOpenSite;
	
	public static final String EVENT_TYPE = "?type=2";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		MLog.i(TAG + "\tonCreate()");
		super.onCreate(savedInstanceState);
		
		initialize();
	}
	
	/**
	 * The notice data must be loaded before initWebview, because initWebview builds the page URL
	 * from it.
	 */
	private void initialize() {
		LibraryActivity.sIsNoticeDialogActivity = false;
		dimBackground();
		getNoticePopupData();
        setContentView(R.layout.activity_main_dialog);
        initWebview();
        initNotLookCheckBox();
	}
	
	/**
	 * 다시보지않기 설정을 체크한다.
	 */
	private void initNotLookCheckBox() {
		CheckBox notLookChk = (CheckBox) findViewById(R.id.chk_not_look);
		notLookChk.setOnCheckedChangeListener(onNotLookCheckedChangeListener());
	}
	
	/**
	 * Load page from Url
	 */
	private void initWebview() {
		WebPageViewer webView = (WebPageViewer) findViewById(R.id.wv_event);
		String type = getIntent().getStringExtra("type");
		String url;
		// Any of the three tablet flags selects the pad URL; the "type" extra from the launching
		// intent is appended to it as-is.
		if (!LibraryActivity.isTab && !LibraryActivity.isLgTab && !LibraryActivity.isMiniTab) {
			url = mNoticePopupData.getUrl_phone() + type;
		}
		else {
			url = mNoticePopupData.getUrl_pad() + type;
		}

		// Page taps come back through onPageViewer, where only onTouch(String) acts and the other
		// callbacks are empty.
		webView.setOnPageViewer(onPageViewer());
		webView.loadUrl(url);
	}

	private Activity getActivity() {
		return NotificationDialogActivity.this;
	}

	/**
	 * HTML Page Click Listener
	 */
	private OnPageViewer onPageViewer() {
		return new OnPageViewer() {

			@Override
			public void onFlipCompleted() { }

			@Override
			public void onFling(float offset) { }

			@Override
			public void onFlingFinished() { }

			@Override
			public void onTouch() { }

			@Override
			public void onTouch(String url) {
				onTouchProcess(url);
			}

		};
	}
	
	/**
	 * '다시 보지 않기' checkBox Event Listener
	 */
	private CompoundButton.OnCheckedChangeListener onNotLookCheckedChangeListener() {
		return new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mIsViewStop = isChecked;
			}
		};
	}
	
	/**
	 * 팝업 정보를 가져온다.
	 */
	private void getNoticePopupData() {
		// Reads the static set by LibraryActivity; initWebview and onClickConfirm both dereference
		// it.
		mNoticePopupData = LibraryActivity.sNoticePopupData;
		
		if (isTab) {
			mVolumeName = mNoticePopupData.getDirectory_pad();
		} else {
			mVolumeName = mNoticePopupData.getDirectory_phone();
		}
	}

	/**
	 * 다이얼로그를 dim처리한다.
	 */
	private void dimBackground() {
		// Phones are locked to portrait, while tablets keep their orientation.
		if (!isTab) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		// A fresh LayoutParams replaces the window attributes with just the dim flag, dimming
		// whatever lies behind the popup by 0.75 on the 0 to 1 scale.
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		layoutParams.dimAmount = 0.75f;
		getWindow().setAttributes(layoutParams);

	}
	
	/**
	 * Close 버튼 이벤트
	 */
	public void onClickConfirm(View v) {
		// The launching intent is reused as the result, so the caller gets back its own extras
		// plus closed=true.
		Intent intent = getIntent();
		intent.putExtra("closed", true);
		setResult(RESULT_OK, intent);

		// The popup idx is stored under PREFS_KEY_NOTICE_POPUP only when the "do not show again"
		// box is checked.
		if (mIsViewStop) {
			MLog.i("닫기 설정");
			SharedPreference.putSharedPreference(getApplicationContext(), LibraryActivity.PREFS_KEY_NOTICE_POPUP, mNoticePopupData.getIdx());
		}
		else {
			MLog.i("닫기");
		}
		
		LibraryActivity.sIsNoticeDialogActivity = false;
		// Calls the superclass back handling because this class's onBackPressed only forwards to
		// the web layer and would not finish the popup.
		super.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Back is ignored unless the web layer is showing; then it acts like that layer's close
		// button, which slides it out and has it removed through onOpenSiteClickListener.
		if (mOpenSite != null) {
			mOpenSite.onClick(mOpenSite.findViewById(R.id.btn_close));
		}
	}
	
	/**
	 * onTouch Click Event
	 */
	protected void onTouchProcess(String url) {
		// The query after the first "?" is split on "&". Items without "=" are passed over, and a
		// link without a numeric functioncode does nothing, like a link without a query.
		if (url.contains("?")) {
			String params = url.substring(url.indexOf("?") + 1, url.length());
			String[] items = params.split("\\&");
			String functionCode = "";
			for (String item : items) {
				if (!item.contains("=")) {
					continue;
				}
				String itemName = item.substring(0, item.indexOf("="));
				String itemVal = item.substring(item.indexOf("=") + 1, item.length());
				if (itemName.equals("functioncode")) {
					functionCode = itemVal;
				}
			}
			// Accepts 1 to 9 digits, so parseInt cannot overflow (999999999 is under
			// Integer.MAX_VALUE). If functioncode appears more than once, the last one wins.
			if (!functionCode.matches("[0-9]{1,9}")) {
				return;
			}
			// send function log
			sendFunctionLog(0, Integer.parseInt(functionCode));

			String link = url.substring(url.indexOf("link=") + 5, url.length());
			
			int funcCode = Integer.parseInt(functionCode);
			MLog.i("functionCode = " + funcCode);
			switch (funcCode) {
			case 0:
				break;
			case 4: // Send Email
				// The email case reads link, title and text through getUrlParam; text names a file
				// whose contents become the body.
				String email = getUrlParam(url, "link");
				String titleData = getUrlParam(url, "title");
				String bodyData = getUrlParam(url, "text");
				sendEmail(email, titleData, bodyData);
				break;
			case 11: // Send to KaKao
				String fileName = getUrlParam(url, "text");
				moveToKakao(fileName);
				break;
			case 12: { // 댓글이벤트 or 추천하기
				MLog.i("댓글이벤트 or 추천하기");
				LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				if (mOpenSite == null) {
					mOpenSite = new OpenSiteLayout(getActivity());
				}
				link += "?deviceid=" + deviceId;
				mOpenSite.setUrl(link);
				mOpenSite.setOnExternalClickListener(onOpenSiteClickListener());
				mOpenSite.initialize();
				
				if (mContainer == null) {
					mContainer = (ViewGroup) findViewById(R.id.container_main_event);
				}
				// The layer fills the container over the popup content and is removed again only
				// through its close button.
				mContainer.addView(mOpenSite, lParams);
				
				MLog.i("link = " + link);
				break;
			}
			case 13: {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.dig_notice);
				builder.setMessage(R.string.dialog_msg_download_induce);
				// Both buttons share one listener that branches on which button was pressed.
				builder.setPositiveButton(R.string.dig_ok, onEventDialogClickListener());
				builder.setNegativeButton(R.string.dig_cancel, onEventDialogClickListener());
				builder.show();
				break;
			}
			case 14: {
				openFacebook(url);
				break;
			}
			}
		}
	}
	
	private void openFacebook(String url) {
		// networkCheck and NOT_CONNECTED come from the base activity; with no connection, only an
		// informational alert is shown.
		int state = networkCheck();
		if (state == NOT_CONNECTED) {
			new AlertDialog.Builder(getActivity())
			.setMessage("네트워크에 연결되어 있지 않습니다.\n페이스북 사용은 네트워크 연결이 필요합니다")
			.setNeutralButton("확인", null)
			.show();
		} else {
			String fbLink = getUrlParam(url, "link");
			openUri(fbLink);
		}
	}
	
	/**
	 * 다운로드 유도 팝업 리스너
	 */
	private DialogInterface.OnClickListener onEventDialogClickListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Intent intent = new Intent();
					intent.putExtra("download", true);
					setResult(RESULT_OK, intent);
					
					// Sets "download" true in the result and leaves through super, as
					// onClickConfirm does, so the result reaches LibraryActivity.
					NotificationDialogActivity.super.onBackPressed();
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					dialog.dismiss();
				}
			}
		};
	}

	
	/**
	 * 댓글이벤트 or onTouch URL 열기 클릭리스너
	 */
	private View.OnClickListener onOpenSiteClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int viewId = v.getId();
				
				switch (viewId) {
				case R.id.btn_left:
					break;
				case R.id.btn_right:
					break;
				case R.id.btn_refresh:
					break;
				case R.id.btn_home:
					break;
				case R.id.btn_close:
					// Only close needs handling here, because the navigation buttons are already
					// handled inside OpenSiteLayout before it forwards the click. Nulling the
					// field lets the next functioncode 12 build a new layer and makes back presses
					// ignored again.
					mContainer.removeView(mOpenSite);
					mOpenSite = null;
					break;
				}
			}
		};
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		// Consumes every key-up so none reaches default handling.
		return true;
	}

	/**
	 * Opens the KakaoTalk dialog for the given file
	 * @param filename    filename for sending
	 */
	public void moveToKakao(String filename) {
		Intent intent = new Intent(getActivity(), KaKaoDialogActivity.class);
		// The Kakao dialog gets the file text as its message, plus the same volume directory name.
		intent.putExtra("msg", getFileText(filename));
		intent.putExtra("volumeName", mVolumeName);
		startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.fadein);
	}

	
	/**
	 * Sends an email
	 * @param targetMAil  TargetEamil
	 * @param title       EmailTitle
	 * @param filename    EmailText
	 */
	public void sendEmail(String targetMAil, String title, String filename) {
        File rootPath = new File(contentDir + "/" + mVolumeName);
		String data = "";
		FileInputStream mFis;
		
		// Only a non-empty title is URL-decoded, so Hello%20World becomes Hello World;
		// URLDecoder.decode without a charset uses the platform default.
		if (title != null && !title.equals("")) {
			title = URLDecoder.decode(title);
		}
		
		//read data file
		if (filename != null && !filename.equals("")) {
			File rFile = new File(rootPath, filename);
			try {
				// A name such as ../x that resolves outside rootPath is treated like a missing
				// file, leaving the body empty.
				if (!isInside(rootPath, rFile)) {
					throw new FileNotFoundException(filename);
				}
				// The buffer is sized to the file length, and the trimmed text is decoded with the
				// platform default charset.
				byte[] buffer = new byte[(int) rFile.length()];
				mFis = new FileInputStream(rFile);
				mFis.read(buffer);
				mFis.close();
				data = new String(buffer).trim();				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} // end if
		
		String targetUri = (targetMAil.startsWith("mailto:"))?targetMAil:"mailto:" + targetMAil;
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(targetUri));
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, data);

		startActivity(intent);
	}
	
	/**
	 * get Extra Data file( kakao or email )
	 * @param filename  filename
	 */
	public String getFileText(String filename) {
		String data = "";
		FileInputStream mFis;

		String tmpStr;
		// Picks the directory the same way getNoticePopupData does, so it matches mVolumeName.
		if (isTab) {
			tmpStr =  mNoticePopupData.getDirectory_pad();
		} else {
			tmpStr =  mNoticePopupData.getDirectory_phone();
		}

        File rootPath = new File(contentDir + "/" + tmpStr);	
		//read data file
		if (filename != null && !filename.equals("")) {
			File rFile = new File(rootPath, filename);
			try {
				if (!isInside(rootPath, rFile)) {
					throw new FileNotFoundException(filename);
				}
				byte[] buffer = new byte[(int) rFile.length()];
				mFis = new FileInputStream(rFile);
				mFis.read(buffer);
				mFis.close();
				data = new String(buffer).trim();				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        // Returns an empty string when no filename is given, when the file lies outside the
        // directory, or when reading fails.
        return data;		
	}

	/**
	 * Checks that a file lies within the given base directory.
	 */
	private static boolean isInside(File base, File file) throws IOException {
		// Canonical paths resolve .. and links before comparing. The trailing separator keeps a
		// sibling such as /c/vol2/a from matching base /c/vol, while /c/vol/a still matches.
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	@Override
	protected void onDestroy() {
		MLog.i(TAG + "\tonDestroy()");
		super.onDestroy();
	}

}
