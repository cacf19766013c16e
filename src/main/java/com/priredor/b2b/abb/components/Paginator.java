/*
 * Row of page dots in which each dot is a FrameLayout holding the selected image as child 0 and
 * the unselected image as child 1, with only one of them visible. setPageCount rebuilds the row
 * and selects index 0, and setSelectedIndex then swaps the visible image on the old and new dot.
 * The two bitmaps are decoded once and shared by every dot.
 */
package com.priredor.b2b.abb.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priredor.b2b.abb.R;

public class Paginator extends LinearLayout {
	private int pageCount;
	private int selectedIndex = 0;
	private Context mContext;
	private Bitmap sel;
	private Bitmap unsel;
	private FrameLayout[] dotList;
	private FrameLayout currentDotImage;
	
	public Paginator(Context context) {
		this(context, null);
	}

	public Paginator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setGravity(Gravity.CENTER);
		sel = BitmapFactory.decodeResource(context.getResources(), R.drawable.dot_on);
		unsel = BitmapFactory.decodeResource(context.getResources(), R.drawable.dot_off);
	}
	
	private void createPaginator(){
		removeAllViews();
		// The count must be at least one, because the rebuild ends by selecting index 0 in this
		// array.
		dotList = new FrameLayout[pageCount];
		for(int i=0;i<pageCount;i++){
			FrameLayout dotBox = new FrameLayout(mContext);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT
					, ViewGroup.LayoutParams.WRAP_CONTENT);
			dotBox.setLayoutParams(lp);
			addView(dotBox);
			
			ImageView selDot = new ImageView(mContext);
			selDot.setImageBitmap(sel);
			selDot.setVisibility(View.INVISIBLE);
			dotBox.addView(selDot);
			
			ImageView unselDot = new ImageView(mContext);
			unselDot.setImageBitmap(unsel);
			unselDot.setVisibility(View.VISIBLE);
			dotBox.addView(unselDot);
			
			dotList[i] = dotBox;
		}
		setSelectedIndex(0);
	}
	
	public void setPageCount(int pageCount){
		this.pageCount = pageCount;
		
		createPaginator();
	}
	
	public int getPageCount(){
		return this.pageCount;
	}
	
	/**
	 * index must lie between 0 and pageCount - 1, and setPageCount must have run first, because
	 * the dot is read from dotList.
	 */
	public void setSelectedIndex(int index){
		selectedIndex = index;
		
		// Resets the previously selected dot to its unselected image. After a rebuild this can be
		// a dot from the old row.
		if(currentDotImage != null){			
			currentDotImage.getChildAt(0).setVisibility(View.INVISIBLE);
			currentDotImage.getChildAt(1).setVisibility(View.VISIBLE);
		}
		
		FrameLayout dot = dotList[index];
		
		dot.getChildAt(0).setVisibility(View.VISIBLE);
		dot.getChildAt(1).setVisibility(View.INVISIBLE);
		
		currentDotImage = dot;
	}
	
	public int getSelectedIndex(){
		return selectedIndex;
	}
}
