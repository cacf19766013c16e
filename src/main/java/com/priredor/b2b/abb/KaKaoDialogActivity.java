/*
 * Shows the "msg" text from the intent in a dimmed, title-less popup with a close button and a
 * button that shares the text through a KakaoTalk link. onCreate sets up the window, inflates the
 * layout and calls init. init wires both buttons and gets the KakaoLink instance, and the share
 * button later builds and sends a message from that instance. Any KakaoParameterException, whether
 * from getting the link or from building and sending, is shown in an alert dialog rather than
 * ending the activity.
 */
package com.priredor.b2b.abb;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kakao.KakaoLink;
import com.kakao.KakaoParameterException;
import com.kakao.KakaoTalkLinkMessageBuilder;

public class KaKaoDialogActivity extends BaseWindowActivity implements View.OnClickListener{

	private Context context;
	private View contentView;
	private String message;
	
	private ImageView btnClose;
	private Button btnKaKao;
	private FrameLayout kakao_popup;
	
	private FrameLayout popupView;
	private static final int KAKAO_DIALOG = 0;
	
	private KakaoLink kakaoLink;
	private KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder;
	private String encoding = "UTF-8";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		
		message = getIntent().getStringExtra("msg");
		
		// Window features must be requested before setContentView, which follows a few lines
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // Dims whatever is behind this window to 70%, so the activity reads as a popup over the
        // previous screen.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.7f;
        getWindow().setAttributes(lpWindow);
		
		contentView = getLayoutInflater().inflate(R.layout.dialog_kakao, null);
		setContentView(contentView);
		
		popupView = (FrameLayout)findViewById(R.id.kakao_popup);
		
		init();
		
		final TextView tv = (TextView)findViewById(R.id.kakao_message);
		// Up to 100 lines, with a scroll bar and scrolling movement, so a long message scrolls
		// inside the TextView.
		tv.setMaxLines(100);
		tv.setVerticalScrollBarEnabled(true);
		tv.setMovementMethod(new ScrollingMovementMethod());
		tv.setText(message);

	}
	
	public void init() {
		
		btnClose = (ImageView)findViewById(R.id.btnClose);
		
		btnKaKao = (Button)findViewById(R.id.btnKaKao);
		
		kakao_popup = (FrameLayout)findViewById(R.id.kakao_popup);
		
		btnClose.setOnClickListener(this);
		btnKaKao.setOnClickListener(this);
		
		try {
			// A failure here is shown in an alert and the activity stays open.
			kakaoLink = KakaoLink.getKakaoLink(getApplicationContext());
		} catch (KakaoParameterException e) {
			alert(e.getMessage());
		}
		
	}

	
	@Override
	public void onClick(View v) {
		// Close finishes the activity; the KakaoTalk button builds and sends the message.
		switch(v.getId()) {
			case R.id.btnClose:
				finish();
				break;
			case R.id.btnKaKao:
				moveToKakao();
			break;
		} 
	}
	
	public void moveToKakao() {
		String textType = this.message;
		String linkType = "";
		String imageType = "";
		// buttonType only has to be non-empty; the button's label comes from the kakao_btn_applink
		// string.
		String buttonType = "abb";
		sendKakaoTalkLink(textType, linkType, imageType, buttonType);
	}
	
	
	private void sendKakaoTalkLink(String textType, String linkType, String imageType, String buttonType) {
		try {
            // A builder takes its text and button once, so each send starts a new message.
            kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();
            // An empty message is left out instead of being added as blank text.
            if (!textType.equals("")) {
                kakaoTalkLinkMessageBuilder.addText(textType);
            }

            if (!buttonType.equals("")) {
                kakaoTalkLinkMessageBuilder.addAppButton(getString(R.string.kakao_btn_applink));
            }
            
            // Builds the message and sends it with this activity as the context.
            kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder.build(), this);
            
        } catch (KakaoParameterException e) {
            alert(e.getMessage());
        }
	}
	
	/**
	 * Alert titled with the app name whose OK button only dismisses it.
	 */
	private void alert(String message) {
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.app_name)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .create()
        .show();
    }


}
