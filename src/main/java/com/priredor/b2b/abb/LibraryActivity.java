/*
 * Shows the parsed list of volumes in a paged library view and a cover flow, with one set of views
 * built when isTab is set and another for phones, and lets the user download, open, update or
 * delete each volume's content. onCreate reuses a retained list or parses the local volume file
 * through loadVolume, whose callback runs init to build or rebuild the adapters; download
 * completion and deletion call loadVolume again so the views pick up new downloaded flags. Volume
 * actions read volumes.get(selectedVolumeIndex), which this class sets only in goToPage. Worker
 * threads register the push id and fetch the server version, then report to
 * serverReturnValueHandler on the UI thread, and a notice popup fetched at start can move the
 * selection and start a download through onActivityResult.
 */
package com.priredor.b2b.abb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.priredor.b2b.abb.adapters.CoverFlowAdapter;
import com.priredor.b2b.abb.adapters.LibraryAdapter;
import com.priredor.b2b.abb.adapters.PadCoverFlowAdapter;
import com.priredor.b2b.abb.adapters.PhoneLibraryAdapter;
import com.priredor.b2b.abb.beans.Index;
import com.priredor.b2b.abb.beans.NoticePopup;
import com.priredor.b2b.abb.beans.Reply;
import com.priredor.b2b.abb.beans.StaticSet;
import com.priredor.b2b.abb.beans.Volume;
import com.priredor.b2b.abb.components.CoverFlow;
import com.priredor.b2b.abb.components.PageCoverFlow;
import com.priredor.b2b.abb.components.PageCoverFlow.OnBtnClick;
import com.priredor.b2b.abb.components.Paginator;
import com.priredor.b2b.abb.utils.FileControl;
import com.priredor.b2b.abb.utils.FileControl.OnDownload;
import com.priredor.b2b.abb.utils.MLog;
import com.priredor.b2b.abb.utils.NetworkManager;
import com.priredor.b2b.abb.utils.SharedPreference;
import com.priredor.b2b.abb.utils.Utility;
import com.priredor.b2b.abb.utils.XMLParser;
import com.priredor.b2b.abb.utils.XMLParser.OnParse;

import java.io.File;
import java.util.ArrayList;

/**
 * onClick below serves the tablet buttons wired in initTab plus btnSite; the phone views use their
 * own anonymous listeners.
 */
public class LibraryActivity extends BaseWindowActivity implements
		OnClickListener {
	private static final String TAG = "LibraryActivity";

	/**
	 * galleryMode starts at 0, which matches neither mode value until showLibrary, showCoverFlow
	 * or a restored state sets it.
	 */
	private final int GALLERY_MODE_LIBRARY = 1;
	/**
	 * Holds the idx of the notice popup already seen; noticePopupProcess shows a popup only when
	 * the fetched idx differs from this stored value.
	 */
	public static final String PREFS_KEY_NOTICE_POPUP = "prefs_key_notice_popup";
	private final int GALLERY_MODE_COVERFLOW = 2;

	private Context context;
	/**
	 * Backing list for every adapter and for every index-based lookup;
	 * onRetainNonConfigurationInstance hands it to the next instance so a recreate can skip
	 * parsing.
	 */
	protected ArrayList<Volume> volumes;
	private OpenSiteLayout mOpenSite;
	private ViewGroup mContainer;

	private FrameLayout libraryArea;
	private PageCoverFlow library;
	private FrameLayout coverflowLayout;

	/**
	 * Static, so it outlives the activity instance; onSaveInstanceState and onRestoreInstanceState
	 * read its selection.
	 */
	public static CoverFlow coverFlow;

	private ProgressBar downloadProgress;
	private TextView progressText;

	// open dialog
	private FrameLayout volumeDialog;
	private LinearLayout dialogBackground;
	private ImageView volumeCover;
	private TextView volumeName;
	private TextView capacity;
	private LinearLayout btnGroup1;
	private LinearLayout btnGroup2;
	private FrameLayout btnGroup3;

	private Button btnDownload;
	private Button btnOpen;
	private Button btnDelete;
	private Button btnCancel;
	private Button btnSite;

	private ImageView btnCloseDialog;

	private ImageView btnLibrary;
	private ImageView btnLibraryOff;
	private ImageView btnGallery;
	private ImageView btnGalleryOff;

	private LinearLayout libraryLayout;
	private LinearLayout leftArrow;
	private LinearLayout rightArrow;

	// phone
	private PhoneLibraryAdapter phoneLibraryAdapter;
	private CoverFlowAdapter coverflowAdapter;
	private PageCoverFlow phoneLibrary;
	private PageCoverFlow phoneCoverFlow;
	private ImageView nextBtn;
	private ImageView nextDisBtn;
	private ImageView prevBtn;
	private ImageView prevDisBtn;
	private LinearLayout libraryPaginator;
	static Boolean isFirst = true;

	private ImageView btnGrid;
	private ImageView btnFlow;
	private FrameLayout coverFlowArea;
	private LinearLayout downloadDialog;

	private ImageView fullscreenCover;

	private Animation fadeInAnimation;

	/**
	 * Created in onCreate on the UI thread, so messages sent from the worker threads in insertData
	 * and getUpdateVer are handled on the UI thread, where dialogs can be shown.
	 */
	private Handler serverReturnValueHandler;
	private LibraryAdapter libraryAdapter;
	private PadCoverFlowAdapter padCoverFlowAdapter;
	/**
	 * Set by goToPage to the volume it selects.
	 */
	public static Volume sVolume;
	/**
	 * The intent to the notification dialog carries only a type extra; the popup object itself is
	 * kept here.
	 */
	public static NoticePopup sNoticePopupData;
	public static final int HANDLER_GCM_REGISTERED = 1;
	public static final int HANDLER_UPDATE_VERSION = 2;
	/**
	 * When true, onCreate fetches the notice popup; onBackPressed sets it back to true before
	 * leaving.
	 */
	public static boolean sIsNoticeDialogActivity = true;

	private int galleryMode;

	private StaticSet staticSet = null;
	/**
	 * Written by the registration thread and read only after HANDLER_GCM_REGISTERED arrives on the
	 * UI thread.
	 */
	private int serverReturnTID;
	private String currentVer = null;
	private String serverReturnVer = null;

	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	static final int UPDATE_DIALOG = 0;

	private int deliveryTID;

	private String regId = null;
	/**
	 * Records the touched view in BaseWindowActivity.touchedBtn and returns false, so the view's
	 * own touch and click handling still runs.
	 */
	private View.OnTouchListener btnTouchHandler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			BaseWindowActivity.touchedBtn = v;
			return false;
		}
	};

	/**
	 * Fetches the notice popup description from the notice_popup_url resource; of the parser
	 * callbacks only onNoticePopupParseCompleted acts.
	 */
	private void noticePopupProcess() {
		XMLParser xmlParser = new XMLParser(context, new OnParse() {

			@Override
			public void onReplyParseCompleted(ArrayList<Reply> replyData) {
			}

			@Override
			public void onParseStart() {

			}

			@Override
			public void onNoticePopupParseCompleted(NoticePopup noticePopup) {
				MLog.e("onNoticePopupParseCompleted()");
				String index = noticePopup.getIdx();
				// A null or empty idx shows nothing, and an idx equal to the stored one is treated
				// as already seen.
				if (index != null && !index.equals("")) {
					String oldIdx = SharedPreference.getSharedPreference(
							getApplicationContext(), PREFS_KEY_NOTICE_POPUP);
					if (!index.equals(oldIdx)) {
						int targetId = noticePopup.getVolume_id();
						// The lookup also moves the views to the target volume, so the popup opens
						// with that volume selected.
						boolean isDownloaded = searchOutVolumeId(targetId);
						showNoticePopup(noticePopup, isDownloaded);
					}
				}
			}

			@Override
			public void onIndexParseCompleted(Index indexData) {

			}

			@Override
			public void onVolumeParseCompleted(ArrayList<Volume> volumeData) {

			}
		});

		String infoUrl = getString(R.string.notice_popup_url);
		xmlParser.getNoticePopupData(infoUrl);
	}

	/**
	 * Linear scan for the first volume whose id matches; on a match it moves the views there
	 * through goToPage and returns that volume's downloaded flag, otherwise (no match or no list
	 * yet) it returns false and leaves the selection alone.
	 */
	private boolean searchOutVolumeId(int targetId) {
		if (volumes != null) {
			for (int i = 0, size = volumes.size(); i < size; i++) {
				Volume volume = volumes.get(i);
				int id = volume.getVolumeId();
				boolean downloaded = volume.isDownloaded();
				if (id == targetId) {
					goToPage(i);
					return downloaded;
				}
			}
		}
		return false;
	}

	/**
	 * Tablets show 4 volumes per library page, the short group first, and phones show 2 (a mini
	 * tablet has the phone's views), so with 9 volumes index 6 goes to tablet page 2 and phone
	 * page 3. The cover flow takes the volume index itself. i must be a valid index into volumes.
	 */
	private void goToPage(int i) {
		if (isTab || isLgTab) {
			library.setCurrentItem((i + (4 - volumes.size() % 4) % 4) / 4);
			coverFlow.setSelection(i);
		} else {
			phoneCoverFlow.setCurrentItem(i);
			phoneLibrary.setCurrentItem(i / 2);
		}
		
		// Every later open, download or delete reads selectedVolumeIndex, so this is what makes
		// those actions act on the volume just scrolled to.
		selectedVolumeIndex = i;
		sVolume = volumes.get(selectedVolumeIndex);
	}

	/**
	 * The type extra is EVENT_TYPE when the volume is already on the device and an empty string
	 * otherwise; the result comes back through onActivityResult with REQUEST_CODE_NOTIFICATION.
	 */
	private void showNoticePopup(NoticePopup noticePopup, boolean isDownloaded) {
		MLog.i("showNoticePopup");
		sNoticePopupData = noticePopup;
		Intent intent = new Intent(LibraryActivity.this, NotificationDialogActivity.class);
		intent.putExtra("type", isDownloaded ? NotificationDialogActivity.EVENT_TYPE : ""); // ?type=2(이미 다운로드 받음)
		// CLEAR_TOP with SINGLE_TOP reuses an existing instance of the dialog activity instead of
		// stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_CODE_NOTIFICATION);
	}

	private static final int REQUEST_CODE_NOTIFICATION = 0x111;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MLog.i("onActivityResult");
		// Only an OK result for the notice request with data is handled; the download and closed
		// extras are read independently, so both can act on one result.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_NOTIFICATION && data != null) {
			boolean isDownload = data.getBooleanExtra("download", false);
			if (isDownload) {
				// On tablets the info dialog is opened first and its buttons reset to the
				// not-downloaded group, since doDownload_tab swaps those groups while the file
				// loads.
				if (isTab || isLgTab) {
					openVolumeInfo();
					btnGroupViewVisible(false); // 다운로드 버튼 활성화
					startDownload_tab();
				} else {
					download_phone();
				}
			}
			boolean isClickCloseButton = data.getBooleanExtra("closed", false);
			if (isClickCloseButton) {
				// The close action jumps to the last index, the same volume the views start on
				// after init.
				int page = volumes.size() - 1;
				goToPage(page);
			}
		}
	}
	
	/**
	 * true shows only btnGroup3, false shows only btnGroup1; btnGroup2 stays hidden in both cases
	 * and is shown only while a download runs.
	 */
	private void btnGroupViewVisible(boolean isDownloaded) {
		if (isDownloaded) {
			btnGroup1.setVisibility(View.INVISIBLE);
			btnGroup2.setVisibility(View.INVISIBLE);
			btnGroup3.setVisibility(View.VISIBLE);
		} else {
			btnGroup1.setVisibility(View.VISIBLE);
			btnGroup2.setVisibility(View.INVISIBLE);
			btnGroup3.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * No network shows an alert and stops; 3G asks for confirmation first; any other result
	 * downloads at once through doDownload_tab.
	 */
	private void startDownload_tab() {
		switch (networkCheck()) {
		case NOT_CONNECTED:
			(new AlertDialog.Builder(context))
					.setMessage("네트워크에 연결되어 있지 않습니다. \n컨텐츠 다운로드에 네트워크 연결이 필요합니다")
					.setNeutralButton("확인", null).show();
			break;
		case CONNECTED_3G:
			(new AlertDialog.Builder(context))
					.setMessage("3G 네트워크로 접속 되었습니다. 데이터 통화료가 부과됩니다. 계속하시겠습니까?")
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									doDownload_tab();
								}
							}).setNegativeButton("취소", null).show();

			break;

		default:
			// network download
			doDownload_tab();
			break;
		}
	}

	/**
	 * Swaps the dialog to btnGroup2, locks the screen orientation, and downloads the selected
	 * volume's tablet file; the orientation lock is released in both download callbacks.
	 */
	private void doDownload_tab() {
		btnGroup1.setVisibility(View.INVISIBLE);
		btnGroup2.setVisibility(View.VISIBLE);
		downloadProgress.setProgress(0);
		downloadProgress.setVisibility(View.VISIBLE);
		final Volume volume = volumes.get(selectedVolumeIndex);

		String serverUrl = getResources().getString(R.string.server_url);
		// The file keeps the same relative path locally: a directory "v12" and file "v12.zip" give
		// serverUrl + "v12/v12.zip" remotely and contentDir/v12/v12.zip on the device.
		String downloadUrl = serverUrl + volume.getDirectoryPad() + "/"
				+ volume.getFilenamePad();
		File downloadFile = new File(contentDir,
				volume.getDirectoryPad() + "/" + volume.getFilenamePad());
		// 다운로드 중에는 화면 방향 고정
		int currentOrientation = getWindowManager().getDefaultDisplay()
				.getOrientation();
		// Maps the current rotation to a fixed orientation; rotation 0 falls through unchanged,
		// and because Surface.ROTATION_0 is 0 it is read as SCREEN_ORIENTATION_LANDSCAPE, so the
		// mapping treats the unrotated display as landscape.
		switch (currentOrientation) {
		case Surface.ROTATION_90:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case Surface.ROTATION_180:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		case Surface.ROTATION_270:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		default:
			break;
		}
		setRequestedOrientation(currentOrientation);
		// The volume is captured as final here, so the callbacks log the id of the volume that was
		// downloaded even if the selection changes meanwhile.
		FileControl.downloadFile(downloadProgress, downloadUrl, downloadFile,
				new OnDownload() {
					@Override
					public void onCompleted() {
						sendDownlodLog(volume.getVolumeId());
						// Re-parsing the volume file rebuilds the adapters through init, which is
						// how the new downloaded flag reaches the views.
						loadVolume();
						downloadProgress.setVisibility(View.INVISIBLE);
						btnGroup2.setVisibility(View.INVISIBLE);
						btnGroup3.setVisibility(View.VISIBLE);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

						// Stores the pubdate under volumeId_<id>; openVolume compares against it
						// to decide whether to offer a re-download.
						savePubDate();
					}

					@Override
					public void onCanceled() {
						onDownloadCancel();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MLog.i(TAG + "\tonCreate()");
		context = this;

		// The orientation is requested before super.onCreate and setContentView, so these devices
		// lay the screen out in portrait from the start.
		if (isMiniTab || isNote || isOthers || isVega5 || isVega6 || isGPro)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.library);

		staticSet = new StaticSet();

		// A list retained by onRetainNonConfigurationInstance skips loadVolume and goes straight
		// to init.
		Object lastObj = getLastNonConfigurationInstance();
		if (lastObj instanceof ArrayList<?>) {
			volumes = (ArrayList<Volume>) lastObj;
		}
		if (volumes != null) {
			init();
		} else {
			loadVolume();
		}
		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);

		// Both branches of the registration case only dismiss the progress dialog shown by
		// signUpGCM, whatever id the server returned.
		serverReturnValueHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_GCM_REGISTERED:
					if (serverReturnTID > 0) {
						Utility.pDialDismiss();
					} else {
						Utility.pDialDismiss();
					}
					break;

				case HANDLER_UPDATE_VERSION:
					// Versions are compared as integers after removing the dots: current "1.2" and
					// server "1.3" become 12 and 13, and since 13 > 12 the update dialog is shown;
					// equal or lower values show nothing.
					String curVer = currentVer.replace(".", "");
					String upVer = serverReturnVer.replace(".", "");
					if (curVer != null && upVer != null && !curVer.equals("")
							&& !upVer.equals("")) {
						if (Integer.parseInt(upVer) > Integer.parseInt(curVer)) {
							showDialog(UPDATE_DIALOG);
						}
					}
					break;
				}
			}
		};
		// Runs after init or loadVolume has been started, so searchOutVolumeId can find the
		// volumes if they are already loaded when the popup arrives.
		if (sIsNoticeDialogActivity) {
			noticePopupProcess();
		}

		// Only 3G and WiFi register for push and check for an update. No connection skips both.
		switch (networkCheck()) {
		case CONNECTED_3G:
		case CONNECTED_WIFI:
			signUpGCM();
			currentVer = getVersionName(context);
			getUpdateVer();
			break;
		}
	}

	/**
	 * Checks the device and manifest with GCMRegistrar, then either requests a new registration
	 * or, when an id is already stored, sends that id to the server through insertData.
	 */
	private void signUpGCM() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		regId = GCMRegistrar.getRegistrationId(this);

		// An empty stored id means no registration yet; a failure while requesting one dismisses
		// any progress dialog and shows the registration error toast.
		if (regId.equals("") || regId == null) {
			// Automatically registers application on startup.
			try {
				GCMRegistrar.register(this, getResources().getString(R.string.gcm_sender_ID));
			} catch (Exception e) {
				e.printStackTrace();
				// progress remove
				Utility.pDialDismiss();
				Utility.toast(context, getResources().getString(R.string.gcm_regerror), false);
			}
		} else {
			// if already registered at google
			Utility.pDial(context).show();
			insertData(regId);
		}
	}

	/**
	 * With an empty id it dismisses the progress dialog and shows the error toast; otherwise it
	 * posts the id from a new thread, keeps the returned id in serverReturnTID and staticSet, then
	 * signals the handler.
	 */
	public void insertData(String reg_id) {

		if (reg_id.equals("") || reg_id == null) {
			Utility.pDialDismiss();
			Utility.toast(context, getResources().getString(R.string.gcm_regerror), false);
		} else {
			final String reg_id_send = reg_id;
			// The network call runs off the UI thread; the thread touches no views and reports
			// back only through the handler.
			Thread th = new Thread(new Runnable() {
				public void run() {
					serverReturnTID = NetworkManager.GCM_RegisterService(context, reg_id_send);
					staticSet.setTID(serverReturnTID);
					serverReturnValueHandler.sendEmptyMessage(HANDLER_GCM_REGISTERED);
				}
			});
			th.start();
		}
	}

	/**
	 * GCMRegistrar.onDestroy is wrapped so an exception it throws is only printed and does not
	 * interrupt destruction.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stop service when done
		try {
			GCMRegistrar.onDestroy(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		MLog.i(TAG + "\tonDestroy()");
	}

	/**
	 * Fetches the server version name on a new thread, keeps it in serverReturnVer and staticSet,
	 * then signals HANDLER_UPDATE_VERSION so the comparison runs on the UI thread.
	 */
	public void getUpdateVer() {
		Thread th = new Thread(new Runnable() {
			public void run() {
				serverReturnVer = NetworkManager.UpdateVerName(context);
				staticSet.setVer(serverReturnVer);
				serverReturnValueHandler.sendEmptyMessage(HANDLER_UPDATE_VERSION);
			}
		});
		th.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// UPDATE
		case UPDATE_DIALOG:
			// Built once per id by the Activity dialog mechanism when showDialog(UPDATE_DIALOG) is
			// first called.
			dialog = new AlertDialog.Builder(context)
					.setTitle(" 업데이트 알림")
					.setIcon(R.drawable.ic_launcher)
					.setMessage(
							"새로운 업데이트 정보가 있습니다. 원활한 사용을 위해 최신버전으로 업데이트 하시겠습니까?")
					.setNegativeButton("지금 업데이트",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String pakageName = "com.priredor.b2b.abb";
									try {
										requestPlayStore(pakageName);
									} catch (Exception e) {
										Toast.makeText(context, "구글 플레이 실행 오류가 발생하였습니다.", Toast.LENGTH_LONG).show();
									}
								}
							})
					.setPositiveButton("종료",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).create();

			return dialog;
		}
		return null;
	}

	/**
	 * Opens the market details page for the given package id; with no app to handle the URI
	 * startActivity throws, which the update dialog catches.
	 */
	private void requestPlayStore(String className) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setData(Uri.parse("market://details?id=" + className));
		startActivity(intent);
	}

	/**
	 * Returns the installed package's versionName, or null when the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		String s = null;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			s = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return s;
	}

	private void loadVolume() {
		// getVolumeData
		if (volumeFile != null && volumeFile.exists()) {
			XMLParser xmlParser = new XMLParser(context, new OnParse() {
				@Override
				public void onVolumeParseCompleted(ArrayList<Volume> volumeData) {
					volumes = volumeData;
					init();
				}

				@Override
				public void onReplyParseCompleted(ArrayList<Reply> replyData) {

				}

				@Override
				public void onParseStart() {

				}

				@Override
				public void onNoticePopupParseCompleted(NoticePopup noticePopup) {

				}

				@Override
				public void onIndexParseCompleted(Index indexData) {
				}
			});
			xmlParser.getVolumeData("file://"+volumeFile.getAbsolutePath());
		} else {
			new AlertDialog.Builder(context).setMessage("서버로부터 잡지 정보를 받아오지 못했습니다.\n네트워크 상태를 확인하신 후 다시 실행해주세요.")
					.setNeutralButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
		}
	}

	/**
	 * First call builds the views; later calls (after a download, delete or configuration change)
	 * keep the views and swap in new adapters over the current list.
	 */
	private void init() {

		if (isTab) {
			if (libraryAdapter != null) {
				// Current positions are read before the new adapter is set and reapplied without
				// animation, so a refresh does not jump back to the first page.
				int libraryIndex = library.getCurrentItem();
				libraryAdapter = new LibraryAdapter(context, volumes);
				library.setAdapter(libraryAdapter);
				library.setCurrentItem(libraryIndex, false);

				int coverflowIndex = coverFlow.getSelectedItemPosition();
				padCoverFlowAdapter = new PadCoverFlowAdapter(context, volumes);
				coverFlow.setAdapter(padCoverFlowAdapter);
				coverFlow.setSelection(coverflowIndex);
			} else {
				initTab();
			}
		} else {
			if (coverflowAdapter != null) {
				int phoneCoverFlowIndex = phoneCoverFlow.getCurrentItem();
				coverflowAdapter = new CoverFlowAdapter(context, volumes);
				phoneCoverFlow.setAdapter(coverflowAdapter);
				phoneCoverFlow.setCurrentItem(phoneCoverFlowIndex, false);

				int phoneLibraryIndex = phoneLibrary.getCurrentItem();
				phoneLibraryAdapter = new PhoneLibraryAdapter(context, volumes);
				phoneLibrary.setAdapter(phoneLibraryAdapter);
				phoneLibrary.setCurrentItem(phoneLibraryIndex, false);
			} else {
				initPhone();
			}
		}
	}

	/**
	 * Looks up the tablet views, wires the buttons, builds the paged library and the cover flow
	 * over volumes, and starts both on the last volume.
	 */
	private void initTab() {

		initSite();
		btnGallery = (ImageView) findViewById(R.id.btnGallery);
		btnGalleryOff = (ImageView) findViewById(R.id.btnGalleryOff);
		btnLibrary = (ImageView) findViewById(R.id.btnLibrary);
		btnLibraryOff = (ImageView) findViewById(R.id.btnLibraryOff);

		libraryLayout = (LinearLayout) findViewById(R.id.libraryLayout);
		coverflowLayout = (FrameLayout) findViewById(R.id.coverflowLayout);

		leftArrow = (LinearLayout) findViewById(R.id.leftArrow);
		rightArrow = (LinearLayout) findViewById(R.id.rightArrow);

		volumeDialog = (FrameLayout) findViewById(R.id.volumeDialog);
		dialogBackground = (LinearLayout) findViewById(R.id.dialogBackground);
		btnCloseDialog = (ImageView) findViewById(R.id.btnCloseDialog);
		volumeCover = (ImageView) findViewById(R.id.volumeCover);
		volumeName = (TextView) findViewById(R.id.volumeName);
		capacity = (TextView) findViewById(R.id.capacity);

		btnGroup1 = (LinearLayout) findViewById(R.id.btnGroup1);
		btnGroup2 = (LinearLayout) findViewById(R.id.btnGroup2);
		btnGroup3 = (FrameLayout) findViewById(R.id.btnGroup3);
		btnDownload = (Button) findViewById(R.id.btnDownload);
		btnOpen = (Button) findViewById(R.id.btnOpen);
		btnDelete = (Button) findViewById(R.id.btnDelete);

		btnCancel = (Button) findViewById(R.id.btnCancel);

		fullscreenCover = (ImageView) findViewById(R.id.fullscreenCover);

		// Returning true consumes every touch, so while the cover is shown nothing underneath
		// receives input.
		fullscreenCover.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		downloadProgress = (ProgressBar) findViewById(R.id.downloadProgress);

		btnGallery.setOnClickListener(this);
		btnLibrary.setOnClickListener(this);

		// The arrows only record themselves as the touched view; their paging behaviour is not set
		// here.
		leftArrow.setOnTouchListener(btnTouchHandler);
		rightArrow.setOnTouchListener(btnTouchHandler);

		dialogBackground.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		btnCloseDialog.setOnClickListener(this);
		btnDownload.setOnClickListener(this);
		btnOpen.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		libraryAdapter = new LibraryAdapter(context, volumes);
		library = new PageCoverFlow(context);
		library.setAdapter(libraryAdapter);
		library.setOnBtnClick(new OnBtnClick() {
			@Override
			public void showVolumeInfo() {
				openVolumeInfo();
			}

			@Override
			public void moveToIndexView() {
			}

			@Override
			public void open() {
			}

			@Override
			public void download() {
			}

			@Override
			public void delete() {
			}
		});
		libraryLayout.addView(library);
		// With 9 volumes there are ceil(9/4) = 3 pages, so page 0 hides the left arrow and page 2
		// hides the right one.
		library.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				if (arg0 == 0) {
					leftArrow.setVisibility(View.GONE);
				} else {
					leftArrow.setVisibility(View.VISIBLE);
				}
				if (arg0 == (int) Math.ceil(volumes.size() / 4f) - 1) {
					rightArrow.setVisibility(View.GONE);
				} else {
					rightArrow.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// Moving to the last page is posted 10 ms later, after the pager has been added to the
		// layout; with 9 volumes startIndex is 3 and page 2 is shown.
		library.postDelayed(new Runnable() {

			@Override
			public void run() {
				int startIndex = (int) Math.ceil(volumes.size() / 4f);
				library.setCurrentItem(startIndex - 1, false);
				if (volumes.size() > 4)
					leftArrow.setVisibility(View.VISIBLE);
			}
		}, 10);

		// galleryMode is still 0 on a fresh start, so this arrow is shown here only when a mode
		// value is already set to library.
		if (galleryMode == GALLERY_MODE_LIBRARY && volumes.size() > 4) {
			rightArrow.setVisibility(View.VISIBLE);
		}

		padCoverFlowAdapter = new PadCoverFlowAdapter(this, volumes);
		coverFlow = new CoverFlow(this);
		coverFlow.setLayoutParams(new Gallery.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		coverFlow.setSpacing(0);
		coverFlow.setAnimationDuration(500);
		coverFlow.setAdapter(padCoverFlowAdapter);
		// With this off, the gallery reports a selection only once a fling settles, not for each
		// item passed during it.
		coverFlow.setCallbackDuringFling(false);
		coverFlow.setOnBtnClick(new CoverFlow.OnBtnClick() {

			@Override
			public void showVolumeInfo() {
				openVolumeInfo();
			}
		});
		coverflowLayout.addView(coverFlow);
		// Starts the cover flow on the last volume, matching the library's last page.
		coverFlow.setSelection(volumes.size() - 1, true);

	}

	/**
	 * Builds the phone views: a grid/flow toggle, a one-volume-per-page cover flow, a two-per-page
	 * library with its paginator, and the download dialog used by the phone download paths.
	 */
	private void initPhone() {
		initSite();
		fullscreenCover = (ImageView) findViewById(R.id.fullscreenCover);

		btnGrid = (ImageView) findViewById(R.id.btnGrid);
		btnFlow = (ImageView) findViewById(R.id.btnFlow);
		coverFlowArea = (FrameLayout) findViewById(R.id.coverFlowArea);
		libraryArea = (FrameLayout) findViewById(R.id.libraryArea);
		// Each toggle shows one area and hides the other, and shows the button that switches back.
		btnGrid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				coverFlowArea.setVisibility(View.INVISIBLE);
				libraryArea.setVisibility(View.VISIBLE);
				btnGrid.setVisibility(View.INVISIBLE);
				btnFlow.setVisibility(View.VISIBLE);
			}
		});
		btnFlow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				coverFlowArea.setVisibility(View.VISIBLE);
				libraryArea.setVisibility(View.INVISIBLE);
				btnGrid.setVisibility(View.VISIBLE);
				btnFlow.setVisibility(View.INVISIBLE);
			}
		});

		downloadDialog = (LinearLayout) findViewById(R.id.downloadDialog);
		// Consumes all touches so the views under the download dialog cannot be used while it is
		// visible.
		downloadDialog.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Only sets the shared downloadCancel flag; the download callbacks handle the
				// cancelled state.
				downloadCancel = true;
			}
		});

		downloadProgress = (ProgressBar) findViewById(R.id.downloadProgress);
		progressText = (TextView) findViewById(R.id.progressText);

		coverflowAdapter = new CoverFlowAdapter(context, volumes);

		LinearLayout coverFlowLayout = (LinearLayout) findViewById(R.id.coverFlowLayout);
		phoneCoverFlow = new PageCoverFlow(context);
		phoneCoverFlow.setAdapter(coverflowAdapter);

		coverFlowLayout.addView(phoneCoverFlow);

		// A tap on the current volume opens it when downloaded and downloads it otherwise; the
		// unqualified download() here resolves to this listener's own download method, which calls
		// download_phone.
		phoneCoverFlow.setOnBtnClick(new OnBtnClick() {

			@Override
			public void showVolumeInfo() {
				Volume volume = volumes.get(selectedVolumeIndex);
				if (volume.isDownloaded()) {
					openVolume();
				} else {
					download();
				}
			}

			@Override
			public void moveToIndexView() {
			}

			@Override
			public void open() {
				openVolume();
			}

			@Override
			public void download() {
				download_phone();
			}

			@Override
			public void delete() {
				deleteContent();
			}
		});
		// prevBtn hides on the first item and nextBtn on the last; both disabled images stay
		// hidden in every case.
		phoneCoverFlow.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				if (arg0 == 0) {
					prevBtn.setVisibility(View.GONE);
					prevDisBtn.setVisibility(View.GONE);
				} else {
					prevBtn.setVisibility(View.VISIBLE);
					prevDisBtn.setVisibility(View.GONE);
				}
				if (arg0 == phoneCoverFlow.getAdapter().getCount() - 1) {
					nextBtn.setVisibility(View.GONE);
					nextDisBtn.setVisibility(View.GONE);
				} else {
					nextBtn.setVisibility(View.VISIBLE);
					nextDisBtn.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		prevBtn = (ImageView) findViewById(R.id.btnPrev);
		prevDisBtn = (ImageView) findViewById(R.id.btnPrevDis);
		nextBtn = (ImageView) findViewById(R.id.btnNext);
		nextDisBtn = (ImageView) findViewById(R.id.btnNextDis);
		prevDisBtn.setVisibility(View.GONE);
		if (volumes.size() > 1)
			nextBtn.setVisibility(View.VISIBLE);

		// The pager stays invisible until the posted task has moved it to the last volume, so the
		// first volume is never drawn first.
		phoneCoverFlow.setVisibility(View.INVISIBLE);
		phoneCoverFlow.postDelayed(new Runnable() {

			@Override
			public void run() {
				phoneCoverFlow.setCurrentItem(volumes.size() - 1, false);
				phoneCoverFlow.setVisibility(View.VISIBLE);
			}
		}, 1);

		prevBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				BaseWindowActivity.touchedBtn = v;
				return false;
			}
		});
		nextBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				BaseWindowActivity.touchedBtn = v;
				return false;
			}
		});

		LinearLayout phoneLibraryLayout = (LinearLayout) findViewById(R.id.libraryLayout);
		libraryPaginator = (LinearLayout) findViewById(R.id.libraryPaginator);
		final Paginator paginator = new Paginator(context);
		// Two volumes per page: 9 volumes give ceil(4.5) = 5 pages, and the posted task opens page
		// 4.
		paginator.setPageCount((int) Math.ceil(volumes.size() / 2f));
		libraryPaginator.addView(paginator);
		phoneLibraryAdapter = new PhoneLibraryAdapter(context, volumes);
		phoneLibrary = new PageCoverFlow(context);
		phoneLibrary.setAdapter(phoneLibraryAdapter);
		phoneLibraryLayout.addView(phoneLibrary);

		phoneLibrary.postDelayed(new Runnable() {

			@Override
			public void run() {

				phoneLibrary.setCurrentItem(
						(int) (Math.ceil(volumes.size() / 2f) - 1), false);
				phoneLibrary.setVisibility(View.VISIBLE);
			}
		}, 1);

		phoneLibrary.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				paginator.setSelectedIndex(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// Same open-or-download rule as the cover flow, but this listener's own download method
		// runs the network switch inline rather than calling download_phone.
		phoneLibrary.setOnBtnClick(new OnBtnClick() {

			@Override
			public void showVolumeInfo() {
				Volume volume = volumes.get(selectedVolumeIndex);
				if (volume.isDownloaded()) {
					openVolume();
				} else {
					download();
				}
			}

			@Override
			public void moveToIndexView() {
			}

			@Override
			public void open() {
				openVolume();
			}

			@Override
			public void download() {
				// No network stops here and 3G asks before downloading on mobile data. Any other
				// value downloads at once.
				switch (networkCheck()) {
				case NOT_CONNECTED:
					(new AlertDialog.Builder(context))
							.setMessage("네트워크에 연결되어 있지 않습니다. \n컨텐츠 다운로드에 네트워크 연결이 필요합니다")
							.setNeutralButton("확인", null).show();
					break;
				case CONNECTED_3G:
					(new AlertDialog.Builder(context))
							.setMessage("3G 및 LTE 네트워크로 접속 되었습니다. 데이터 통화료가 부과됩니다. 계속하시겠습니까?")
							.setPositiveButton("확인",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											downloadDialog
													.setVisibility(View.VISIBLE);
											downloadProgress.setProgress(0);
											progressText.setText("");
											final Volume volume = volumes
													.get(selectedVolumeIndex);
											String serverUrl = getResources()
													.getString(
															R.string.server_url);
											String downloadUrl = serverUrl
													+ volume.getDirectoryPhone()
													+ "/"
													+ volume.getFilenamePhone();
											File downloadFile = new File(
													contentDir,
													volume.getDirectoryPhone()
															+ "/"
															+ volume.getFilenamePhone());
											FileControl.downloadFile(
													progressText,
													downloadProgress,
													downloadUrl,
													downloadFile,
													new OnDownload() {
														@Override
														public void onCompleted() {
															sendDownlodLog(volume.getVolumeId());
															loadVolume();
															downloadDialog
																	.setVisibility(View.INVISIBLE);
															savePubDate();
														}

														@Override
														public void onCanceled() {
															downloadDialog
																	.setVisibility(View.INVISIBLE);
															(new AlertDialog.Builder(
																	context))
																	.setMessage(
																			"다운로드가 취소되었습니다.")
																	.setNeutralButton(
																			"확인",
																			null)
																	.show();
														}

													});

										}
									}).setNegativeButton("취소", null).show();
					break;
				default:
					// network download
					downloadDialog.setVisibility(View.VISIBLE);
					downloadProgress.setProgress(0);
					progressText.setText("");
					final Volume volume = volumes.get(selectedVolumeIndex);
					String serverUrl = getResources().getString(
							R.string.server_url);
					String downloadUrl = serverUrl
							+ volume.getDirectoryPhone() + "/"
							+ volume.getFilenamePhone();
					File downloadFile = new File(contentDir,
							volume.getDirectoryPhone() + "/"
									+ volume.getFilenamePhone());
					FileControl.downloadFile(progressText, downloadProgress,
							downloadUrl, downloadFile, new OnDownload() {
								@Override
								public void onCompleted() {
									sendDownlodLog(volume.getVolumeId());
									loadVolume();
									downloadDialog.setVisibility(View.INVISIBLE);
									savePubDate();
								}

								@Override
								public void onCanceled() {
									downloadDialog.setVisibility(View.INVISIBLE);
									(new AlertDialog.Builder(context))
											.setMessage("다운로드가 취소되었습니다.")
											.setNeutralButton("확인", null).show();
								}

							});
					break;
				}
			}

			@Override
			public void delete() {
				deleteContent();
			}
		});
	}

	/**
	 * Fills the tablet info dialog from the selected volume's small cover under coverDir, its
	 * subtitle and tablet file size, picks the button group by the downloaded flag, then shows the
	 * dialog.
	 */
	protected void openVolumeInfo() {
		Volume volume = volumes.get(selectedVolumeIndex);
		Bitmap bm = BitmapFactory.decodeFile(new File(coverDir,
				volume.getPadImgSmall()).getAbsolutePath());
		volumeCover.setImageBitmap(bm);
		volumeName.setText(volume.getSubTitle());
		capacity.setText("용량 : " + volume.getFilesizePad());
		if (volume.isDownloaded()) {
			btnGroup1.setVisibility(View.INVISIBLE);
			btnGroup2.setVisibility(View.INVISIBLE);
			btnGroup3.setVisibility(View.VISIBLE);
		} else {
			btnGroup1.setVisibility(View.VISIBLE);
			btnGroup2.setVisibility(View.INVISIBLE);
			btnGroup3.setVisibility(View.INVISIBLE);
		}
		showVolumeDialog();
	}

	protected void hideVolumeDialog() {
		if (volumeDialog != null) {
			volumeDialog.setVisibility(View.GONE);
		}
	}

	/**
	 * The progress bar is hidden on every show, so a stale bar from an earlier download does not
	 * appear.
	 */
	protected void showVolumeDialog() {
		volumeDialog.setVisibility(View.VISIBLE);
		downloadProgress.setVisibility(View.INVISIBLE);
	}

	/**
	 * Same network rule as startDownload_tab: no connection alerts, 3G asks first, anything else
	 * downloads through doDownload.
	 */
	protected void startDownload() {
		switch (networkCheck()) {
		case NOT_CONNECTED:
			(new AlertDialog.Builder(context))
					.setMessage("네트워크에 연결되어 있지 않습니다. \n컨텐츠 다운로드에 네트워크 연결이 필요합니다")
					.setNeutralButton("확인", null).show();
			break;
		case CONNECTED_3G:
			(new AlertDialog.Builder(context))
					.setMessage("3G 네트워크로 접속 되었습니다. 데이터 통화료가 부과됩니다. 계속하시겠습니까?")
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									doDownload();

								}
							}).setNegativeButton("취소", null).show();

			break;

		default:
			// network download
			doDownload();
			break;
		}
	}

	/**
	 * Same steps as doDownload_tab: swap to btnGroup2, lock orientation, download the tablet file,
	 * and restore the views and the sensor orientation in the callbacks.
	 */
	private void doDownload() {
		btnGroup1.setVisibility(View.INVISIBLE);
		btnGroup2.setVisibility(View.VISIBLE);
		downloadProgress.setProgress(0);
		downloadProgress.setVisibility(View.VISIBLE);
		final Volume volume = volumes.get(selectedVolumeIndex);

		String serverUrl = getResources().getString(R.string.server_url);
		String downloadUrl = serverUrl + volume.getDirectoryPad() + "/"
				+ volume.getFilenamePad();
		File downloadFile = new File(contentDir,
				volume.getDirectoryPad() + "/" + volume.getFilenamePad());
		// 다운로드 중에는 화면 방향 고정
		int currentOrientation = getWindowManager().getDefaultDisplay()
				.getOrientation();
		switch (currentOrientation) {
		case Surface.ROTATION_90:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			break;
		case Surface.ROTATION_180:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			break;
		case Surface.ROTATION_270:
			currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		default:
			break;
		}
		setRequestedOrientation(currentOrientation);
		FileControl.downloadFile(downloadProgress, downloadUrl, downloadFile,
				new OnDownload() {
					@Override
					public void onCompleted() {
						sendDownlodLog(volume.getVolumeId());
						loadVolume();
						downloadProgress.setVisibility(View.INVISIBLE);
						btnGroup2.setVisibility(View.INVISIBLE);
						btnGroup3.setVisibility(View.VISIBLE);
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						savePubDate();
					}

					@Override
					public void onCanceled() {
						onDownloadCancel();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				});
	}
	
	/**
	 * Reads the volume at the current selectedVolumeIndex when called, and records its pubdate as
	 * the one now on the device.
	 */
	private void savePubDate() {
		Volume volume = volumes.get(selectedVolumeIndex);
		String key = "volumeId_" + volume.getVolumeId();
		String value = volume.getPubdate();
		SharedPreference.putSharedPreference(getApplicationContext(), key, value);
	}

	/**
	 * Phone download of the selected volume's phone file into contentDir under the same relative
	 * path, showing the download dialog with a text and bar progress; completion refreshes the
	 * list and records the pubdate, cancellation hides the dialog and shows an alert.
	 */
	private void download_phone() {
		switch (networkCheck()) {
		case NOT_CONNECTED:
			(new AlertDialog.Builder(context))
					.setMessage("네트워크에 연결되어 있지 않습니다. \n컨텐츠 다운로드에 네트워크 연결이 필요합니다")
					.setNeutralButton("확인", null).show();
			break;
		case CONNECTED_3G:
			(new AlertDialog.Builder(context))
					.setMessage("3G 및 LTE 네트워크로 접속 되었습니다. 데이터 통화료가 부과됩니다. 계속하시겠습니까?")
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									downloadDialog.setVisibility(View.VISIBLE);
									downloadProgress.setProgress(0);
									progressText.setText("");
									final Volume volume = volumes
											.get(selectedVolumeIndex);
									String serverUrl = getResources()
											.getString(R.string.server_url);
									String downloadUrl = serverUrl
											+ volume.getDirectoryPhone() + "/"
											+ volume.getFilenamePhone();
									File downloadFile = new File(contentDir,
											volume.getDirectoryPhone() + "/"
													+ volume.getFilenamePhone());
									FileControl.downloadFile(progressText,
											downloadProgress, downloadUrl,
											downloadFile, new OnDownload() {
												@Override
												public void onCompleted() {
													sendDownlodLog(volume.getVolumeId());
													loadVolume();
													downloadDialog.setVisibility(View.INVISIBLE);
													savePubDate();
												}

												@Override
												public void onCanceled() {
													downloadDialog.setVisibility(View.INVISIBLE);
													(new AlertDialog.Builder(
															context))
															.setMessage(
																	"다운로드가 취소되었습니다.")
															.setNeutralButton(
																	"확인", null)
															.show();
												}

											});

								}
							}).setNegativeButton("취소", null).show();

			break;

		default:
			// network download
			downloadDialog.setVisibility(View.VISIBLE);
			downloadProgress.setProgress(0);
			progressText.setText("");
			final Volume volume = volumes.get(selectedVolumeIndex);
			String serverUrl = getResources().getString(R.string.server_url);
			String downloadUrl = serverUrl + volume.getDirectoryPhone() + "/"
					+ volume.getFilenamePhone();
			File downloadFile = new File(contentDir,
					volume.getDirectoryPhone() + "/"
							+ volume.getFilenamePhone());
			FileControl.downloadFile(progressText, downloadProgress,
					downloadUrl, downloadFile, new OnDownload() {
						@Override
						public void onCompleted() {
							sendDownlodLog(volume.getVolumeId());
							loadVolume();
							downloadDialog.setVisibility(View.INVISIBLE);
							savePubDate();
						}

						@Override
						public void onCanceled() {
							downloadDialog.setVisibility(View.INVISIBLE);
							(new AlertDialog.Builder(context))
									.setMessage("다운로드가 취소되었습니다.")
									.setNeutralButton("확인", null).show();
						}

					});
			break;
		}
	}

	/**
	 * Puts the tablet dialog back to the not-downloaded buttons and hides the progress bar before
	 * telling the user the download was cancelled.
	 */
	protected void onDownloadCancel() {
		btnGroup1.setVisibility(View.VISIBLE);
		btnGroup2.setVisibility(View.INVISIBLE);
		downloadProgress.setVisibility(View.INVISIBLE);
		(new AlertDialog.Builder(context)).setMessage("다운로드가 취소되었습니다.")
				.setNeutralButton("확인", null).show();
	}

	/**
	 * In library mode btnLibrary is the visible button, and tapping it switches to the cover flow;
	 * in cover-flow mode btnGallery is visible and switches back.
	 */
	private void showLibrary() {
		btnGallery.setVisibility(View.INVISIBLE);
		btnGalleryOff.setVisibility(View.VISIBLE);
		btnLibrary.setVisibility(View.VISIBLE);
		btnLibraryOff.setVisibility(View.INVISIBLE);
		libraryLayout.setVisibility(View.VISIBLE);
		coverflowLayout.setVisibility(View.INVISIBLE);
		galleryMode = GALLERY_MODE_LIBRARY;
	}

	private void showCoverFlow() {
		btnGallery.setVisibility(View.VISIBLE);
		btnGalleryOff.setVisibility(View.INVISIBLE);
		btnLibrary.setVisibility(View.INVISIBLE);
		btnLibraryOff.setVisibility(View.VISIBLE);
		libraryLayout.setVisibility(View.INVISIBLE);
		coverflowLayout.setVisibility(View.VISIBLE);
		galleryMode = GALLERY_MODE_COVERFLOW;
	}

	/**
	 * Dispatches by view id; ids not listed fall through to default and do nothing.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnDownload:
			startDownload();
			break;
		case R.id.btnOpen:
			openVolume();
			break;
		case R.id.btnSite:
			sendSiteLog(5);
			openSite(getResources().getString(R.string.site_abb));
			break;
		case R.id.btnLibrary:
			showCoverFlow();
			break;
		case R.id.btnCancel:
			downloadCancel = true;
			break;
		case R.id.btnGallery:
			showLibrary();
			break;
		case R.id.btnCloseDialog:
			hideVolumeDialog();
			break;
		case R.id.btnDelete:
			deleteContent();
			break;

		default:
			break;
		}

	}

	/**
	 * When the volume has a pubdate that differs from the one stored by savePubDate, asks before
	 * deleting and re-downloading; with nothing stored the comparison also differs, so the prompt
	 * shows too. A null or empty pubdate, or a match, opens directly.
	 */
	private void openVolume() {
		Volume volume = volumes.get(selectedVolumeIndex);
		String pubDate = volume.getPubdate();
		if (pubDate != null && !pubDate.equals("")) {
			String key = "volumeId_" + volume.getVolumeId();
			String oldPubDate = SharedPreference.getSharedPreference(getApplicationContext(), key);
			if (!pubDate.equals(oldPubDate)) {
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setMessage(R.string.dialog_magazine_update_message);
				ab.setNegativeButton(R.string.dig_cancel, null);
				ab.setPositiveButton(R.string.dig_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Delete runs first, then the tablet path reopens the info dialog with the
						// download buttons before downloading, while phones go straight to their
						// download path.
						if (isTab || isLgTab) {
							deleteContentProcess();
							openVolumeInfo();
							btnGroupViewVisible(false); // 다운로드 버튼 활성화
							startDownload_tab();
						} else {
							deleteContentProcess();
							downloadContent();
						}
					}
				});
				ab.show();
				return;
			}
		}
		
		openVolumeProcess();
	}
	
	/**
	 * Deletes the files of the selected volume's directory (tablet directory when isTab, phone
	 * directory otherwise), refreshes the list and closes the info dialog.
	 */
	private void deleteContentProcess() {
		final Volume volume = volumes.get(selectedVolumeIndex);
		String s = (isTab) ? volume.getDirectoryPad()
				: volume.getDirectoryPhone();
		File volumeDir = new File(contentDir, s);
		FileControl.deleteDirectoryFiles(volumeDir);
		loadVolume();
		hideVolumeDialog();
	}
	
	private void downloadContent() {
		if (isTab || isLgTab) {
			startDownload_tab();
		} else {
			download_phone();
		}
	}

	/**
	 * Shows the volume's cover full screen with a fade, then opens IndexActivity for the selected
	 * index and finishes this activity.
	 */
	private void openVolumeProcess() {
		File volumeDir = null;
		final Volume volume = volumes.get(selectedVolumeIndex);
		if (isTab) {
			volumeDir = new File(contentDir, volume.getDirectoryPad());
		} else {
			volumeDir = new File(contentDir, volume.getDirectoryPhone());
		}
		// The cover is expected inside the volume directory: a directory "v12" gives
		// v12/images/cover_v12.png.
		File coverFile = new File(volumeDir, "images/cover_"
				+ volumeDir.getName() + ".png");
		final Bitmap bm = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
		fullscreenCover.setImageBitmap(bm);
		fullscreenCover.startAnimation(fadeInAnimation);
		fullscreenCover.setVisibility(View.VISIBLE);
		// After 1500 ms the next activity starts with the slide transition; 600 ms later the cover
		// is cleared before its bitmap is recycled, so the view never draws a recycled bitmap.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				hideVolumeDialog();
				Intent intent = new Intent(context, IndexActivity.class);
				intent.putExtra("volumeIndex", selectedVolumeIndex);

				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in,
						R.anim.slide_left_out);
				fullscreenCover.postDelayed(new Runnable() {
					@Override
					public void run() {
						fullscreenCover.setImageBitmap(null);
						fullscreenCover.setVisibility(View.INVISIBLE);
						if (bm != null) {
							bm.recycle();
						}
						finish();
					}
				}, 600);

			}
		}, 1500);
	}

	/**
	 * Asks for confirmation; on OK shows the deleted alert, removes the selected volume's
	 * directory files, refreshes the list and closes the info dialog. Cancel changes nothing.
	 */
	private void deleteContent() {
		new AlertDialog.Builder(context).setMessage("사보를 삭제하시겠습니까?")
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						(new AlertDialog.Builder(context))
								.setMessage("삭제되었습니다.")
								.setNeutralButton("확인", null).show();
						final Volume volume = volumes.get(selectedVolumeIndex);
						String s = (isTab) ? volume.getDirectoryPad() : volume
								.getDirectoryPhone();
						File volumeDir = new File(contentDir, s);
						FileControl.deleteDirectoryFiles(volumeDir);
						loadVolume();
						hideVolumeDialog();
					}

				}).setNegativeButton("취소", null).show();
	}

	/**
	 * Back while the tablet info dialog is visible only closes the dialog and returns false
	 * without calling super; every other key goes to super.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && volumeDialog != null
				&& volumeDialog.getVisibility() == View.VISIBLE) {
			hideVolumeDialog();
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;

	}

	private void initSite() {
		btnSite = (Button) findViewById(R.id.btnSite);
		btnSite.setOnClickListener(this);
	
	}
	
	/**
	 * Creates the site view and container once and reuses them; each call sets the URL and
	 * listener, initializes the view and adds it to the container.
	 */
	private void openSite(String url) {
		final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (mOpenSite == null) {
			mOpenSite = new OpenSiteLayout(LibraryActivity.this);
		}
		if (mContainer == null) {
			mContainer = (ViewGroup) findViewById(R.id.viewer_container);
		}
		mOpenSite.setUrl(url);
		mOpenSite.setOnExternalClickListener(onOpenSiteClickListener());
		mOpenSite.initialize();
		mContainer.addView(mOpenSite, layoutParams);
	}

	/**
	 * Only btn_close acts: it removes the site view and clears mOpenSite, which is the field
	 * onBackPressed checks to decide what Back closes.
	 */
	private OnClickListener onOpenSiteClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = v.getId();
				if (i == R.id.btn_left) {
				} else if (i == R.id.btn_right) {
				} else if (i == R.id.btn_refresh) {
				} else if (i == R.id.btn_home) {

				} else if (i == R.id.btn_close) {
					mContainer.removeView(mOpenSite);
					mOpenSite = null;
				}
			}
		};
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Tablet layouts depend on the current size, so the display fields are refreshed before
		// init rebuilds the adapters (or loadVolume runs when no list exists yet).
		if (isLgTab || isTab) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			dpi = getResources().getDisplayMetrics().densityDpi;
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();

			if (volumes != null) {
				init();
			} else {
				loadVolume();
			}

			ImageView libraryPadBg = (ImageView) findViewById(R.id.libraryPadBg);
			ImageView coverFlowPadBg = (ImageView) findViewById(R.id.coverFlowPadBg);

			// Landscape and portrait pick the wide and tall backgrounds.
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				libraryPadBg.setImageResource(R.drawable.width_bg);
				coverFlowPadBg.setImageResource(R.drawable.width_bg);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				libraryPadBg.setImageResource(R.drawable.height_bg);
				coverFlowPadBg.setImageResource(R.drawable.height_bg);
			}
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Saves the mode and, when the static cover flow exists, its selection;
		// onRestoreInstanceState applies them on tablets.
		outState.putInt("galleryMode", galleryMode);
		if (coverFlow != null) {
			outState.putInt("coverFlowIndex",
					coverFlow.getSelectedItemPosition());
		}
		super.onSaveInstanceState(outState);

	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		// Handed back through getLastNonConfigurationInstance in onCreate, so a recreate reuses
		// the parsed list.
		return volumes;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// getInt returns 0 for a missing key, which matches neither mode, so neither show
			// method runs then.
			galleryMode = savedInstanceState.getInt("galleryMode");
			int coverFlowIndex = savedInstanceState.getInt("coverFlowIndex");
			if (isTab) {
				if (galleryMode == GALLERY_MODE_LIBRARY) {
					showLibrary();
				}
				if (galleryMode == GALLERY_MODE_COVERFLOW) {
					showCoverFlow();
				}
				coverFlow.setSelection(coverFlowIndex);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An open site view is closed by sending its own close button through the listener,
		// leaving the activity in place.
		if (mOpenSite != null) {
			mOpenSite.onClick(mOpenSite.findViewById(R.id.btn_close));
		} else {
			sIsNoticeDialogActivity = true;
			super.onBackPressed();
		}
	}
}
