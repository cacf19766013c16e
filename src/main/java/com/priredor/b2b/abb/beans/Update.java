/*
 * One static string shared by every caller, null until something assigns it.
 */
package com.priredor.b2b.abb.beans;

/**
 * The magazine list's update stamp, kept for the cover cache check.
 */
public class Update {
	public static String update;
}
