/*
 * Stores tID and ver through setters only, and nothing here reads them back.
 */
package com.priredor.b2b.abb.beans;

/**
 * Holds the push tID and the server's app version once they are known.
 */
public class StaticSet {
	private int tID;
	private String ver;

	public void setTID(int tID) {
		this.tID = tID;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}
}
