/*
 * Holds one article's fields as plain get/set pairs. Nothing here checks or derives a value, so
 * callers read back exactly what was set, or the field's starting value if nothing was.
 */
package com.priredor.b2b.abb.beans;

/**
 * One article of a volume's index.xml. The strings read without a null check start empty.
 */
public class Article {
	/**
	 * articleId and pageNo read 0 until their setters run, and title, subTitle and html read null.
	 */
	private int articleId;
	private String title;
	private String subTitle;
	private String img = "";
	private String html;
	private String video = "";
	private String pageImg = "";
	private String titleBgcolor = "";
	private String indexDisplay = "";
	private int pageNo;

	public void setArticleId(int articleId) {
		this.articleId = articleId;
	}

	public int getArticleId() {
		return articleId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getImg() {
		return img;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getHtml() {
		return html;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getVideo() {
		return video;
	}

	public void setPageImg(String pageImg) {
		this.pageImg = pageImg;
	}

	public String getPageImg() {
		return pageImg;
	}

	public void setTitleBgcolor(String titleBgcolor) {
		this.titleBgcolor = titleBgcolor;
	}

	public String getTitleBgcolor() {
		return titleBgcolor;
	}

	public void setIndexDisplay(String indexDisplay) {
		this.indexDisplay = indexDisplay;
	}

	public String getIndexDisplay() {
		return indexDisplay;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}

	public int getPageNo() {
		return pageNo;
	}
}
