/*
 * Collects what a volume's index gives: three image strings that start empty, and an ordered
 * article list that addArticle appends to.
 */
package com.priredor.b2b.abb.beans;

import java.util.ArrayList;

/**
 * A volume's index.xml: its title images, video icon and articles in order.
 */
public class Index {
	private String titleImgVertical = "";
	private String titleImgHorizontal = "";
	private String videoIcon = "";
	/**
	 * The list starts empty and is never null. getArticles hands out this same list, so changes a
	 * caller makes to it show here too.
	 */
	private ArrayList<Article> articles = new ArrayList<Article>();

	public void setTitleImgVertical(String titleImgVertical) {
		this.titleImgVertical = titleImgVertical;
	}

	public String getTitleImgVertical() {
		return titleImgVertical;
	}

	public void setTitleImgHorizontal(String titleImgHorizontal) {
		this.titleImgHorizontal = titleImgHorizontal;
	}

	public String getTitleImgHorizontal() {
		return titleImgHorizontal;
	}

	public void setVideoIcon(String videoIcon) {
		this.videoIcon = videoIcon;
	}

	public String getVideoIcon() {
		return videoIcon;
	}

	public void addArticle(Article article) {
		articles.add(article);
	}

	public ArrayList<Article> getArticles() {
		return articles;
	}
}
