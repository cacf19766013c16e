/*
 * Backs an index list of articles, keeping only those whose index display flag is "Y" and
 * remembering where each kept article sat in the full list. getView fills a list_index_item row,
 * reusing convertView when one is given. On tablets the row shows the article image through
 * ViewControl and a zero-padded page number before the title. On phones it shows a
 * page-number/row-count label instead.
 */
package com.priredor.b2b.abb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priredor.b2b.abb.BaseWindowActivity;
import com.priredor.b2b.abb.R;
import com.priredor.b2b.abb.beans.Article;
import com.priredor.b2b.abb.utils.ViewControl;

import java.io.File;
import java.util.ArrayList;

/** 
 * 
 * 显示listindexactivity的adapter
 * 
 */ 
public class ListIndexAdapter extends BaseAdapter {
	private ArrayList<Article> articles;
	/**
	 * Parallel to articles: entry n is the position, in the list passed to the constructor, of the
	 * nth kept article.
	 */
	private ArrayList<Integer> pageIndexes;
	private LayoutInflater inflater;
	private File volumeDir;
	private ViewControl viewControl;
	
	public ListIndexAdapter(Context context, ArrayList<Article> articles, File volumeDir) {
		ArrayList<Article> newArticles = new ArrayList<Article>();
		pageIndexes = new ArrayList<Integer>();
		Article article;
		// Example: if only articles 1 and 3 are flagged "Y", rows 0 and 1 show them and
		// pageIndexes holds 1 and 3, which getPageIndex returns.
		for(int i=0; i<articles.size(); i++) {
			article = articles.get(i);
			if(article.getIndexDisplay().equals("Y")) {
				newArticles.add(article);
				pageIndexes.add(i);
			}
		}
		
		this.articles = newArticles;
		this.volumeDir = volumeDir;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewControl = new ViewControl();
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int index) {
		return articles.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	public int getPageIndex(int position) {
		return pageIndexes.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Article article = articles.get(position);
		LinearLayout item;
		if (convertView == null) {
			item = (LinearLayout) inflater.inflate(R.layout.list_index_item,
					null);
		} else {
			item = (LinearLayout) convertView;
		}

		TextView title = (TextView) item.findViewById(R.id.title);
		TextView subTitle = (TextView) item.findViewById(R.id.subTitle);
		
		if(BaseWindowActivity.isTab) {
			ImageView indexImg = (ImageView) item.findViewById(R.id.indexImg);
			viewControl.setArticleImage(volumeDir, indexImg, article);
			// %02d pads to two digits, so page 7 gives "07. " before the title.
			title.setText(String.format("%02d", article.getPageNo()) + ". " + article.getTitle()); 
		} else {
			TextView paging = (TextView) item.findViewById(R.id.paging);
			// The denominator is the number of kept rows, not the full article count given to the
			// constructor.
			paging.setText(article.getPageNo()+"/"+articles.size());
			title.setText(article.getTitle());
		}
		
		subTitle.setText(article.getSubTitle());

		return item;
	}
}
