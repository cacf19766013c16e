/*
 * Stand-in for the KakaoLink SDK's message builder, which no package registry serves: the
 * message is the query of a KakaoTalk link, with its text and app button, each added once.
 */
package com.kakao;

import android.net.Uri;

public class KakaoTalkLinkMessageBuilder {
	private String text;
	private String appButton;

	KakaoTalkLinkMessageBuilder() {
	}

	public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
		if (text == null || text.equals("")) {
			throw new KakaoParameterException("text is empty");
		}
		if (this.text != null) {
			throw new KakaoParameterException("text is already added");
		}
		this.text = text;
		return this;
	}

	public KakaoTalkLinkMessageBuilder addAppButton(String label) throws KakaoParameterException {
		if (label == null || label.equals("")) {
			throw new KakaoParameterException("button label is empty");
		}
		if (this.appButton != null) {
			throw new KakaoParameterException("app button is already added");
		}
		this.appButton = label;
		return this;
	}

	/**
	 * The KakaoLink SDK's message also carries the app key and version read from the manifest;
	 * this stub builds only text and appbutton.
	 */
	public String build() throws KakaoParameterException {
		if (text == null) {
			throw new KakaoParameterException("a message needs text");
		}
		Uri.Builder query = new Uri.Builder().appendQueryParameter("text", text);
		if (appButton != null) {
			query.appendQueryParameter("appbutton", appButton);
		}
		return query.build().getEncodedQuery();
	}
}
