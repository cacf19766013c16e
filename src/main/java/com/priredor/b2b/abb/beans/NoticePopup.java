/*
 * Plain holder for the notice popup's fields, filled one setter at a time by whoever reads the
 * XML. The phone and pad values come in parallel pairs, and each getter returns only its own
 * device's value.
 */
package com.priredor.b2b.abb.beans;

/**
 * The notice popup XML: its idx, the volume it points at and the phone and pad pages.
 */
public class NoticePopup {
	/**
	 * idx is kept as a string, not a number. Like every string field here, it reads null until its
	 * setter runs.
	 */
	private String idx;
	/**
	 * Reads 0 until setVolume_id runs.
	 */
	private int volume_id;
	private String directory_phone;
	private String filename_phone;
	private String directory_pad;
	private String filename_pad;
	private String content;
	private String linkname;
	/**
	 * url_phone and url_pad are separate values, so a caller has to choose by device class when
	 * reading them.
	 */
	private String url_phone;
	private String url_pad;

	public void setIdx(String idx) {
		this.idx = idx;
	}

	public String getIdx() {
		return idx;
	}

	public void setVolume_id(int volume_id) {
		this.volume_id = volume_id;
	}

	public int getVolume_id() {
		return volume_id;
	}

	public void setDirectory_phone(String directory_phone) {
		this.directory_phone = directory_phone;
	}

	public String getDirectory_phone() {
		return directory_phone;
	}

	public void setFilename_phone(String filename_phone) {
		this.filename_phone = filename_phone;
	}

	public void setDirectory_pad(String directory_pad) {
		this.directory_pad = directory_pad;
	}

	public String getDirectory_pad() {
		return directory_pad;
	}

	public void setFilename_pad(String filename_pad) {
		this.filename_pad = filename_pad;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setLinkname(String linkname) {
		this.linkname = linkname;
	}

	public void setUrl_phone(String url_phone) {
		this.url_phone = url_phone;
	}

	public String getUrl_phone() {
		return url_phone;
	}

	public void setUrl_pad(String url_pad) {
		this.url_pad = url_pad;
	}

	public String getUrl_pad() {
		return url_pad;
	}
}
