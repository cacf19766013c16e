/*
 * Holds one reply's number, text and two date strings, one per device layout. Each field reads
 * null or 0 until its setter runs.
 */
package com.priredor.b2b.abb.beans;

/**
 * One reply of an article, as the server's reply list gives it.
 */
public class Reply {
	private int no;
	private String contents;
	private String regdatePad;
	private String regdatePhone;

	public void setNo(int no) {
		this.no = no;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}

	public void setRegdatePad(String regdatePad) {
		this.regdatePad = regdatePad;
	}

	public String getRegdatePad() {
		return regdatePad;
	}

	public void setRegdatePhone(String regdatePhone) {
		this.regdatePhone = regdatePhone;
	}
}
