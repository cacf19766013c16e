/*
 * Wraps android.util.Log so all app logging can be switched off through the mbShow flag. The
 * one-argument methods log under the fixed tag "abb" and delegate to the two-argument ones, which
 * check mbShow before each call.
 */
package com.priredor.b2b.abb.utils;

import android.util.Log;

public class MLog {
	static String mTAG = "abb";
	/**
	 * Public and mutable: clearing it silences every MLog call at once, including those with a
	 * custom tag.
	 */
	public static boolean mbShow = true;

    public static void i(String msg ) {
        i(mTAG,msg);
    }
    public static void d(String msg ) {
        d(mTAG,msg);
    }
    public static void e(String msg ) {
        e(mTAG,msg);
    }
    public static void v(String msg ) {
        v(mTAG,msg);
    }
    public static void w(String msg ) {
        w(mTAG,msg);
    }

    // method
    public static void i(String tag, String msg) {
        if(mbShow) 	Log.i(tag,msg);
    }
    public static void d(String tag, String msg) {
        if(mbShow) 	Log.d(tag,msg);
    }
    public static void e(String tag, String msg) {
        if(mbShow) 	Log.e(tag,msg);
    }
    public static void v(String tag, String msg) {
        if(mbShow) 	Log.v(tag,msg);
    }
    public static void w(String tag, String msg) {
        if(mbShow) 	Log.w(tag,msg);
    }
}
