package com.priredor.b2b.abb.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

public class Utility {
	private static boolean showLogMessage = true;
	private final static boolean DEBUG = true;
	private static ProgressDialog pDial;

	public static void startActivity(Context context, Class<?> cls){
		Intent intent = new Intent(context, cls);
		context.startActivity(intent);
	}

	// 작성 하는법 
	// Utility.showLog(this.getClass().getSimpleName(),"view 누른값 "+Integer.toString(v.getId()),"w");
	public static void showLog(final String _tag, final String _msg,final String _option) {
		if(showLogMessage)
		{
			if(_option.equalsIgnoreCase("v"))
				Log.v(_tag, _msg);
			else  if(_option.equalsIgnoreCase("d"))
				Log.d(_tag, _msg);
			else if(_option.equalsIgnoreCase("i"))
				Log.i(_tag, "_msg :" + _msg);
			else if(_option.equalsIgnoreCase("w"))
				Log.w(_tag, _msg);
			else if(_option.equalsIgnoreCase("e"))
				Log.e(_tag, _msg);
		}
	}
	
	public static boolean getLogMessageStatus()
	{
		return showLogMessage;
	}

	/**
	 * 
	 * @param context 실팽 context
	 * @param msg	확인메세지
	 * @param isShort true면 기본 위치, false면 화면 가운데에 표시 (시간은 항상 SHORT)
	 * @return 없음
	 */
	public static void toast(Context context, String msg ,boolean isShort) {
		if(isShort){
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
		else{
			Toast toast=Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();			
		}
	}

	/**
	 * pDial progressBar
	 * no style definition 대기 중이라는 표시 정말 기본 progress
	 */
	public static ProgressDialog pDial(Context context) {
		pDial = new ProgressDialog(context);
		pDial.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDial.setMessage("잠시만 기다려 주세요.");
		pDial.setCancelable(false);
		return pDial;
	}

	public static void pDialDismiss(){
		if(pDial!=null){
			pDial.dismiss();	
		}
	}

	public static String getDeviceModel(){
		return Build.MODEL;
	}
	
	// Valid when at least two characters follow the last '%' (or, without any '%', the URL has at least two characters).
	public static boolean checkURLValidity (String _url){
		boolean isValid = false;
		int encodeNum = 2;
		String strUrl = _url;
		if(strUrl!=null &&  strUrl!="" ){		
			int urlLength = strUrl.length(); 
			Utility.showLog("Utility", "urlLength is " + urlLength,"w");
			for(int i=0; i< urlLength; i++){
				if(strUrl.charAt(i) == '%'){
					encodeNum = 2;
				}else if(encodeNum > 0){
					encodeNum--;
				} 
			}
			Utility.showLog("Utility", "encodeNum is " + encodeNum,"w");
			if(encodeNum <= 0){
				isValid = true;
			}
		}
		return isValid;

	}
}
