/*
 * Stand-in for the KakaoLink SDK's exception, which no package registry serves.
 */
package com.kakao;

public class KakaoParameterException extends Exception {

	public KakaoParameterException(String message) {
		super(message);
	}
}
