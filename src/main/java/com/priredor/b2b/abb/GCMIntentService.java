package com.priredor.b2b.abb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.priredor.b2b.abb.beans.StaticSet;
import com.priredor.b2b.abb.utils.NetworkManager;
import com.priredor.b2b.abb.utils.Utility;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String 	SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String		TAG = "GCMBaseIntentService";
	
	public int 			deliveryTID;
	
	private Context 	mContext;
	private StaticSet	staticSet = null;
	private int 		serverReturnTID = 0;
	
	String text_title = null;
	String text_msg = null;
	String ticker = null;
	
	public GCMIntentService() {
			super(SENDER_ID);
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
			return super.onRecoverableError(context, errorId);
	}
	
	@Override
	protected void onRegistered(Context context, String regID) {
			// This passes for every non-null regID, the empty string included. The empty case is
			// only rejected later, in GCMBrokerServer.run.
			if(!regID.equals("") || regID != null){
				GCMBrokerServer gcm = new GCMBrokerServer(context, regID);
				gcm.start();
			}
	}
	
	@Override
	protected void onUnregistered(Context context, String regID) {

	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
			// 메시지 수신 시
		  text_title = "InfoLink";
			text_msg = intent.getStringExtra("message");
			ticker = intent.getStringExtra("ticker");
			
			if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
					showMessage();
			}
	}
	
	@Override
	protected void onError(Context context, String errorID) {
	}
	
	public void showToast() {
			Toast.makeText(this, "RegID 등록 완료", Toast.LENGTH_LONG).show();
	}
	
	//다이얼로그 띄우기
	public void showMessage() {
			final String message = text_msg;
			Thread thread = new Thread(new Runnable(){
					public void run(){
							handler.sendMessage(handler.obtainMessage(0, message));
					}
			});
			thread.start();
	}
	
	/**
	 * Built when the service is constructed, on the main thread, so handleMessage runs there. The
	 * thread in showMessage only posts to it.
	 */
	private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
			    // The text travels with the message, so a newer onMessage arriving before delivery
			    // does not change what is shown.
			    Context context = getApplicationContext();   
		    
		      //노티바 사용
		      notiView(context ,(String) msg.obj);
		        
		      //커스텀다이얼로그 사용
		      showDialogMessage(context, (String) msg.obj);
			}
	};
	
		
	//노티바위젯
	public void notiView(Context context, String msg) {
			int icon = R.drawable.ic_launcher;        // 아이콘 이미지
	    CharSequence tickerText = text_title;              // 상태바에 보여지는 속보 텍스트
	    long when = System.currentTimeMillis();         // 알림 발생 시간
	 
	    NotificationManager notificationManager =
	            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    Notification n = new Notification(icon, tickerText, when);
	 
	    Intent notificationIntent = new Intent(context, ABBActivity.class);      // 클릭시 실행 Activity 지정을 위한  Intent 객체 생성
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);   // 펜딩 인텐트 생성
	    
	    n.setLatestEventInfo(context, text_title, msg, contentIntent);                                           // 알림창중 정보 창에 들어갈 데이터 설정
	    // Plain assignment replaces any flags set earlier on n.
	    n.flags = Notification.FLAG_AUTO_CANCEL;               // 알림창을 실행 시킬시 사라짐.
	       
	    n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
	    // The first value is the delay. The pattern waits 100 ms, vibrates 100, pauses 200, then
	    // vibrates 500.
	    n.vibrate = new long[] {100, 100, 200, 500};// 진동은 시간에 따른 배열로 설정
	    // The fixed id 1 makes each new message replace the previous notification.
	    notificationManager.notify(1, n);                 // Notificaiton Manager에 노티 전달
	    
	    PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
	    // Wakes the screen for the message and lets go after 5 s; the popup keeps it on while shown.
	    wakeLock.acquire(5000);
	}
	
	public void showDialogMessage(Context context, String msg) {
			Intent intent = new Intent(context, CustomDialog.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			intent.putExtra("title", text_title);
			intent.putExtra("msg", msg);
			context.startActivity(intent);
	}
	
	class GCMBrokerServer extends Thread {
			private Context brContext;
			private String gcmRegistrationID;
			
			public GCMBrokerServer(Context brContext, String registrationID) {
					this.brContext = brContext;
					gcmRegistrationID = registrationID;
			}
			
			@Override
			public void run() {
				// An empty id shows gcm_regerror instead of registering. Otherwise the TID
				// returned by the server is stored in a fresh StaticSet.
				if(!gcmRegistrationID.equals("") && gcmRegistrationID != null) {					
						// RegisterID 등록 및 TID 반환을 위한 GCM서버로 메시지 전송
						serverReturnTID = NetworkManager.GCM_RegisterService(brContext, gcmRegistrationID);
						staticSet = new StaticSet();
						
						staticSet.setTID(serverReturnTID);
				} else {
						Utility.pDialDismiss();
						Utility.toast(brContext, getResources().getString(R.string.gcm_regerror), false);
				}
			}			
	}
}
