/*
 * Sends form-encoded HTTP POST requests with Apache HttpClient and turns the replies into simple
 * values: the response body, a "Y" flag for status 200, a push registration id or a version
 * string. Each request builds a fresh DefaultHttpClient with short connect and read timeouts and
 * shuts its connection manager down afterwards. Errors are swallowed, so callers get an empty
 * string, "N" or 0 instead of an exception. Request field names, fixed values and host URLs come
 * from string resources.
 */
package com.priredor.b2b.abb.utils;

import android.content.Context;
import android.util.Log;

import com.priredor.b2b.abb.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetworkManager {
	private static String TAG ="NetworkManager";

	/**
	 * Returns the response body decoded as UTF-8 whatever the status code; any exception leaves
	 * the empty string, and a null list sends the POST with no body.
	 */
	public static String ConnectServer(String url, List<NameValuePair> nameValuePairs){
		String jsonbody= "";
		HttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
			// Expect: 100-continue is turned off so the body goes with the headers instead of
			// waiting for an interim reply.
			httpclient.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			// Timeouts are in milliseconds: five seconds to connect and five seconds waiting for
			// data.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);

			HttpPost httppost = new HttpPost(url);

			httppost.setHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
			if(nameValuePairs != null){
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));	
			}

			HttpResponse httpres = httpclient.execute(httppost);
			int resCode =httpres.getStatusLine().getStatusCode();
			Log.i(TAG,"resCode :"+resCode);						
			jsonbody = EntityUtils.toString(httpres.getEntity(),HTTP.UTF_8);
		} catch (Exception e) {
		}finally{
			// Releases this call's connections; a new client is built on every call.
			httpclient.getConnectionManager().shutdown();
		}
		return jsonbody;
	}

	/**
	 * Same as ConnectServer but sends no form body, only the headers.
	 */
	public static String ConnectVerServer(String url){
		String jsonbody= "";
		HttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);

			HttpPost httppost = new HttpPost(url);
			httppost.setHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");

			HttpResponse httpres = httpclient.execute(httppost);
			int resCode =httpres.getStatusLine().getStatusCode();			
			Log.i(TAG,"resCode :"+resCode);						
			jsonbody = EntityUtils.toString(httpres.getEntity(),HTTP.UTF_8);
		} catch (Exception e) {
		}finally{
			httpclient.getConnectionManager().shutdown();
		}
		return jsonbody;		
	}

	/**
	 * Returns the tID from the JSON reply when it is positive, otherwise 0: for example {"tID":42}
	 * gives 42, while {"tID":-1}, a missing key, an empty or unparseable reply, or a null context
	 * or empty token gives 0.
	 */
	public static int GCM_RegisterService(Context mContext, String reg_id ){
		int rTID = 0;
		String modelNo = "";
		modelNo = Utility.getDeviceModel();
		if(mContext == null || reg_id == null || reg_id.equals(""))
		{
			rTID = 0;
		}

		else{
			try {
				try {
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// Keys come from string resources; the app id and device type values are fixed
					// resources, while the token and device model vary per call.
					nameValuePairs.add(new BasicNameValuePair(mContext.getResources().getString(R.string.push_appID), mContext.getResources().getString(R.string.value_appID)));
					nameValuePairs.add(new BasicNameValuePair(mContext.getResources().getString(R.string.push_tokenID), reg_id));
					nameValuePairs.add(new BasicNameValuePair(mContext.getResources().getString(R.string.push_deviceType), mContext.getResources().getString(R.string.value_deviceType)));
					nameValuePairs.add(new BasicNameValuePair(mContext.getResources().getString(R.string.push_deviceModelNo), modelNo));

					String rValue ="";
					rValue = ConnectServer(mContext.getResources().getString(R.string.server_host_gcm),nameValuePairs);						

					if(!rValue.equals("") && rValue != null){				
						JSONObject json_object = new JSONObject(rValue);
						if(json_object.getInt("tID")>0){
							rTID = json_object.getInt("tID");
						}
						else{
							rTID =0;
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Throwable e) {
			}
		}
		return rTID; 
	}

	/**
	 * Returns the "ver" string from the version server's JSON reply; an empty reply stays empty,
	 * and if parsing or the "ver" lookup throws, the raw reply body is returned instead.
	 */
	public static String UpdateVerName(Context mContext){
		String rValue ="";				
		try {
			try {

				rValue = ConnectVerServer(mContext.getResources().getString(R.string.server_host_appVer));
				if(!rValue.equals("") && rValue != null){		
					JSONObject json_object = new JSONObject(rValue);
					rValue = json_object.getString("ver");	
				}

			} catch (Exception e) {
				e.printStackTrace();				
			}
		} catch (Throwable e) {
		}
		return rValue;
	}

	/**
	 * Ignores the response body: returns "Y" only for status 200 and the empty string for any
	 * other status or error.
	 */
	public static String InstallConnectServer(String url, List<NameValuePair> nameValuePairs){
		String jsonbody= "";
		HttpClient httpclient = null;
		try {
			httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);			
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);			

			HttpPost httppost = new HttpPost(url);

			httppost.setHeader("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
			if(nameValuePairs != null){
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));	
			}

			HttpResponse httpres = httpclient.execute(httppost);
			int resCode =httpres.getStatusLine().getStatusCode();			
			Log.i(TAG,"resCode :"+resCode);
			if(resCode==200){
				jsonbody = "Y";				
			}
		} catch (Exception e) {
		}finally{
			httpclient.getConnectionManager().shutdown();
		}
		return jsonbody;
	}

	/**
	 * Returns "N" when any argument is null or empty, otherwise the InstallConnectServer result,
	 * "Y" or the empty string; it stays "N" if building the request throws.
	 */
	public static String Log_Service(Context mContext,
			String deviceID, String deviceType, String deviceModel){
		String result ="N";

		if(mContext == null || deviceID == null || deviceID.equals("") || deviceType == null || deviceType.equals("") || deviceModel == null || deviceModel.equals(""))
		{
			result = "N";
		}

		else{
			try {
				try {
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair(mContext.getResources().getString(R.string.deviceID), deviceID));
					nameValuePairs.add(new BasicNameValuePair(mContext.getResources().getString(R.string.deviceType), deviceType));
					nameValuePairs.add(new BasicNameValuePair(mContext.getResources().getString(R.string.deviceModel), deviceModel));

					String rValue ="";
					rValue =InstallConnectServer(mContext.getResources().getString(R.string.logHost),nameValuePairs);
					Log.i(TAG,"rValue : "+rValue);
					result =rValue;					
					if(rValue.equals("")){			
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Throwable e) {
			}
			Log.i(TAG,"returnData :"+result);
		}
		return result; 
	}

}
