/*
 * Carries one volume's fields as get/set pairs. For phone and pad there is a parallel set each:
 * directory, file name, size, and big and small images.
 */
package com.priredor.b2b.abb.beans;

/**
 * One volume of the magazine list, as XMLParser.getVolumeData reads it.
 */
public class Volume {
	/**
	 * Reads 0 until setVolumeId runs, and the string fields read null until theirs do.
	 */
	private int volumeId;
	private String title;
	private String subTitle;
	private String directoryPhone;
	private String filenamePhone;
	/**
	 * File sizes stay as the strings given to the setters and are never parsed into numbers here.
	 */
	private String filesizePhone;
	private String directoryPad;
	private String filenamePad;
	private String filesizePad;
	private String padImgBig;
	private String padImgSmall;
	private String phoneImgBig;
	private String phoneImgSmall;
	private String titleBgcolor;
	/**
	 * pubdate is a plain string, and nothing here parses or compares it.
	 */
	private String pubdate;
	/**
	 * Starts false and changes only through setDownloaded.
	 */
	private boolean downloaded;

	public void setVolumeId(int volumeId) {
		this.volumeId = volumeId;
	}

	public int getVolumeId() {
		return volumeId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setDirectoryPhone(String directoryPhone) {
		this.directoryPhone = directoryPhone;
	}

	public String getDirectoryPhone() {
		return directoryPhone;
	}

	public void setFilenamePhone(String filenamePhone) {
		this.filenamePhone = filenamePhone;
	}

	public String getFilenamePhone() {
		return filenamePhone;
	}

	public void setFilesizePhone(String filesizePhone) {
		this.filesizePhone = filesizePhone;
	}

	public void setDirectoryPad(String directoryPad) {
		this.directoryPad = directoryPad;
	}

	public String getDirectoryPad() {
		return directoryPad;
	}

	public void setFilenamePad(String filenamePad) {
		this.filenamePad = filenamePad;
	}

	public String getFilenamePad() {
		return filenamePad;
	}

	public void setFilesizePad(String filesizePad) {
		this.filesizePad = filesizePad;
	}

	public String getFilesizePad() {
		return filesizePad;
	}

	public void setPadImgBig(String padImgBig) {
		this.padImgBig = padImgBig;
	}

	public String getPadImgBig() {
		return padImgBig;
	}

	public void setPadImgSmall(String padImgSmall) {
		this.padImgSmall = padImgSmall;
	}

	public String getPadImgSmall() {
		return padImgSmall;
	}

	public void setPhoneImgBig(String phoneImgBig) {
		this.phoneImgBig = phoneImgBig;
	}

	public String getPhoneImgBig() {
		return phoneImgBig;
	}

	public void setPhoneImgSmall(String phoneImgSmall) {
		this.phoneImgSmall = phoneImgSmall;
	}

	public String getPhoneImgSmall() {
		return phoneImgSmall;
	}

	public void setTitleBgcolor(String titleBgcolor) {
		this.titleBgcolor = titleBgcolor;
	}

	public void setPubdate(String pubdate) {
		this.pubdate = pubdate;
	}

	public String getPubdate() {
		return pubdate;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public boolean isDownloaded() {
		return downloaded;
	}
}
