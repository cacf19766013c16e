/*
 * WebView whose loadUrl passes the URL on only when the is_debug string resource is not "Y";
 * otherwise the load is dropped.
 */
package com.priredor.b2b.abb.components;

import android.content.Context;
import android.webkit.WebView;

import com.priredor.b2b.abb.R;

public class LogWebView extends WebView {

	public LogWebView(Context context) {
		super(context);
	}

	@Override
	public void loadUrl(String url) {
		if(!getResources().getString(R.string.is_debug).equals("Y"))
			super.loadUrl(url);
	}
}
