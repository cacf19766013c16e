/*
 * Shows a pushed title and message taken from the launching intent's title and msg extras. It
 * holds a full wake lock and a disabled keyguard from onCreate until onDestroy releases both.
 * Confirm starts ABBActivity and then finishes; cancel only finishes.
 */
package com.priredor.b2b.abb;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * Push-message popup. The dialog theme makes it float, and it wakes the screen and lifts the
 * keyguard while it shows, so it shows over a locked device.
 */
public class CustomDialog extends Activity {
	
	private Context mContext;
	private static final String TAG = "GCM";
	
	String text_title = null;
	String text_msg = null;
	String ticker = null;
	
	private PowerManager.WakeLock wakeLock;
	private KeyguardManager.KeyguardLock keyguardLock;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// requestWindowFeature has to run before setContentView, or Android throws.
			requestWindowFeature( Window.FEATURE_NO_TITLE );
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
				
			setContentView(LayoutInflater.from(this).inflate(R.layout.custom_dial, null));
			
			mContext = getApplicationContext();
			
			PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			// Acquired without a timeout, so only the release in onDestroy lets the screen turn
			// off again.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
			wakeLock.acquire();
			
			KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
			keyguardLock  = km.newKeyguardLock("keyguard");
			keyguardLock.disableKeyguard();
			
			Button confirmBtn = (Button)findViewById(R.id.BtnConfirm);
			Button cancelBtn = (Button)findViewById(R.id.BtnCancel);
			
			// Runs after setContentView because it looks up the text views; both extras must be
			// present, since calling toString on a missing one throws.
			setData();
			
			confirmBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
							Intent notificationIntent = new Intent(CustomDialog.this, ABBActivity.class);
							startActivity(notificationIntent);
							
							finish();
					}
			});
			
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
						finish();
				}
			});    
	}
	
	public void setData() { 
			Intent intent = getIntent();
			String title = intent.getExtras().get("title").toString();
			String msg = intent.getExtras().get("msg").toString();

			TextView titleText = (TextView)findViewById(R.id.msgTitle);
			titleText.setText(title);

			TextView messageText = (TextView)findViewById(R.id.msgText);
			messageText.setText(msg);
	}
	
	@Override
	protected void onResume() {
			super.onResume();
	}
	
	/**
	 * The screen and the keyguard go back to the device's own rules once the popup is gone.
	 */
	@Override
	protected void onDestroy() {
			wakeLock.release();
			keyguardLock.reenableKeyguard();
			super.onDestroy();
	}
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
			super.onApplyThemeResource(theme, resid, first);
			// With force set to true, the dialog style overrides attributes the base theme already
			// set.
			theme.applyStyle(android.R.style.Theme_Dialog, true);
	}
}
