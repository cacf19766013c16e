/*
 * Splash activity that locks portrait for certain device flags, writes a .nomedia marker into the
 * content directory, sends open and install logs, then plays a device-specific intro movie and,
 * when a connection is reported, downloads the magazine XML into volumeFile. Leaving the splash
 * always goes through moveToLibrary, triggered by the movie's completion listener or by a
 * six-second fallback, which share the playCompleted flag. sendInstallLog runs a one-time server
 * registration on a background thread and records a "Y" reply as a marker path under the app's
 * files directory.
 */
package com.priredor.b2b.abb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;

import com.priredor.b2b.abb.utils.FileControl;
import com.priredor.b2b.abb.utils.NetworkManager;
import com.priredor.b2b.abb.utils.ViewControl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Splash screen: plays the intro movie and then opens the library.
 */
public class ABBActivity extends BaseWindowActivity {
    private static final String TAG = "KBActivity";
    /**
     * Kept so moveToLibrary can recycle the whole splash view tree before the activity finishes.
     */
    private View contentView;
    private String magazineXmlFile;

    /**
     * Set by the completion listener and read by the six-second fallback, so the fallback only
     * navigates when the movie has not already ended.
     */
    private boolean playCompleted;

    protected Context context;

    /**
     * These four are filled in by sendInstallLog and used by its background thread;
     * serverReturnLog starts as "N" and is replaced by the server's reply, where only "Y" counts
     * as success.
     */
    private String deviceId = null;
    private String deviceType = null;
    private String modelNo = null;
    private String serverReturnLog = "N";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;

        // Device orientation check
        if (isMiniTab || isNote || isGPro || isVega5 || isVega6 || isOthers) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);

        contentView = getLayoutInflater().inflate(R.layout.splash, null);
        setContentView(contentView);

        magazineXmlFile = getResources().getString(R.string.magazine_xml);
        // volumeFile is the same target that getMagazineData later downloads into, so both use the
        // name from R.string.magazine_xml.
        volumeFile = new File(contentDir, magazineXmlFile);

        // 미디어 스캔 제외
        try {
            // Writes a zero-length file; failures are only printed and onCreate carries on.
            File nomedia = new File(contentDir, ".nomedia");
            FileOutputStream fos = new FileOutputStream(nomedia);
            fos.write("".getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        sendOpenLog();
        sendInstallLog();

        // Offline only plays the movie; 3G and WiFi also download the magazine XML. Any other
        // value plays nothing, so the library is never opened from here.
        switch (networkCheck()) {
            case NOT_CONNECTED:
                playMovie();
                break;
            case CONNECTED_3G:
            case CONNECTED_WIFI:
                playMovie();
                getMagazineData();
                break;
            default:
                break;
        }
    }

    /**
     * 어플을 다운로드 또는 최초 실행 후 설치 로그를 서버와 로컬 디바이스에 저장하는 부분
     *
     */
    public void sendInstallLog() {
        String Installpath = getFilesDir().getAbsolutePath() + "/install.txt";
        File dir = new File(Installpath);

        // 디바이스 고유번호와 디바이스 사용자 설정
        TelephonyManager tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Concatenating with an empty string turns a null result into the text "null", so hashCode
        // below always has a string to work on.
        String tmDevice = "" + tManager.getDeviceId();
        String tmSerial = "" + tManager.getSimSerialNumber();
        String androidId = "" + android.provider.Settings.Secure.getString(getContentResolver()
                , android.provider.Settings.Secure.ANDROID_ID);

        // The Android ID hash fills the high 64 bits, and the low 64 bits combine the device ID
        // hash shifted into the upper half with the SIM serial hash. Removing the four hyphens
        // leaves the 32 hex digits sent as deviceId.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        deviceId = deviceUuid.toString().replace("-", "");
        if (isTab) {
            deviceType = context.getResources().getString(R.string.device_type_pad);
        } else {
            deviceType = context.getResources().getString(R.string.device_type_phone);
        }
        modelNo = android.os.Build.MODEL;

        // The install path acts as a marker: while it is absent the server has not confirmed this
        // install, so the log call is made.
        if (!dir.exists()) {
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    // 디바이스 고유번호, 디바이스 타입이름 : 유형, 모델 번호 지원
                    serverReturnLog = NetworkManager.Log_Service(context, deviceId, deviceType, modelNo);

                    if (serverReturnLog.equals("Y")) {
                        String Installpath = getFilesDir().getAbsolutePath() + "/install.txt";
                        File dir = new File(Installpath);
                        // mkdirs creates the marker only on a "Y" reply, so any other reply leaves
                        // it absent and the call is repeated on the next launch.
                        dir.mkdirs();
                    }

                }
            });
            t.start();
        } else {
            // Marker already present: writes the text "install" to install.txt inside that path,
            // and any IOException is silently dropped.
            String strTxt = "install";
            File savefile = new File(Installpath + "/install.txt");

            try {
                FileOutputStream fos = new FileOutputStream(savefile);
                fos.write(strTxt.getBytes());
                fos.close();
            } catch (IOException e) {
            }
        }
    }

    private void moveToLibrary() {
        // Posted 10 ms later on the calling thread's looper, so it runs after the current callback
        // returns.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(context, LibraryActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a LibraryActivity already in the task and
                // removes activities above it instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                // Recycling and finish wait 600 ms, so the splash view stays intact during the
                // start of the transition.
                contentView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        new ViewControl().recursiveRecycle(contentView);
                        finish();
                    }
                }, 600);
                // Called right after startActivity so the slide-left animation applies to that
                // transition.
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        }, 10);
    }

    /**
     * 매거진 데이터 다운로드
     */
    private void getMagazineData() {
        String serverUrl = getResources().getString(R.string.server_url);
        // The two strings are joined as they are, so any separating slash must be part of one of
        // them.
        String downUrl = serverUrl + magazineXmlFile;
        FileControl.downloadFile(downUrl, volumeFile);
    }

    /**
     * 동영상 재생
     */
    private void playMovie() {
        int movieAsset;

        // The first matching branch wins: a tablet with isLgTab set gets abb_384_616, while isNote
        // gets abb_800_1280 whatever other flags are set. The Galaxy Pro branch needs isOthers as
        // well as isGPro or isVega6.
        if ((isTab && !isLgTab) || isNote) {
            movieAsset = R.raw.abb_800_1280; // Tab
        } else if (isTab && isLgTab) {
            movieAsset = R.raw.abb_384_616; // LG-Tab
        } else if (isMiniTab || isVega5) {
            movieAsset = R.raw.abb_480_800; // Mini-Tab
        } else if ((isGPro || isVega6) && isOthers) {
            movieAsset = R.raw.abb_1080_1920; // Galaxy Pro
        } else {
            movieAsset = R.raw.abb_320_460; // Phone
        }
        // Builds an android.resource URI from the package name and the raw resource's integer ID.
        Uri Upath = Uri.parse("android.resource://" + getPackageName() + "/" + movieAsset);
        final MyVideoView logoMovie = (MyVideoView) findViewById(R.id.logoMovie);

        // 스플래시 동영상 재생
        logoMovie.setVideoURI(Upath);
        logoMovie.start();

        // 스플래시 동영상 재생 완료 후 도서관 화면으로 이동
        logoMovie.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                playCompleted = true;
                moveToLibrary();
            }
        });

        // 스플래시 동영상 재생 완료 처리가 되지 않을경우 6초후 도서관 화면으로 이동
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!playCompleted) {
                    moveToLibrary();
                }
            }
        }, 6000);
    }
}
