/*
 * Pages a ViewPager of volumes two to a page, each page a full-size library_item with two slots. A
 * slot holds a small phone cover, the subtitle, and open, delete and download buttons. For each
 * slot, download state picks which of a pair of button groups shows: groups 1 and 2 belong to the
 * first slot, groups 3 and 4 to the second. Touches on a slot's cover or buttons record the view
 * and the volume's index in BaseWindowActivity static fields. destroyItem removes and recycles the
 * page.
 */
package com.priredor.b2b.abb.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.FloatMath;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priredor.b2b.abb.BaseWindowActivity;
import com.priredor.b2b.abb.R;
import com.priredor.b2b.abb.beans.Volume;
import com.priredor.b2b.abb.utils.ViewControl;

import java.util.ArrayList;

/**
 *
 * 获取报纸架上的每一个报纸
 * 
 */
public class PhoneLibraryAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	private ArrayList<Volume> volumes;
	private String serverUrl;
	private ViewControl viewControl;

	public PhoneLibraryAdapter(Context context, ArrayList<Volume> volumes) {
		this.volumes = volumes;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		serverUrl = context.getResources().getString(R.string.server_url);
		viewControl = new ViewControl();
	}

	@Override
	public int getCount() {
		if (volumes.size() == 0) {
			return 0;
		} else {
			// Rounds up, so 5 volumes make 3 pages and the last page holds one volume.
			return (int) FloatMath.ceil(volumes.size()/(float)2);
		}
	}

	@Override
	public Object instantiateItem(View pager, final int position) {
		View v = inflater.inflate(R.layout.library_item, null);
		// Full-size parameters are set here because inflating with a null parent applies no layout
		// parameters from the XML root.
		v.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		LinearLayout[] covers = { (LinearLayout) v.findViewById(R.id.cover1),
				(LinearLayout) v.findViewById(R.id.cover2) };
		TextView[] volumeNames = { (TextView) v.findViewById(R.id.volumeName1),
				(TextView) v.findViewById(R.id.volumeName2) };
		ImageView[] coverImgs = { (ImageView) v.findViewById(R.id.coverImg1),
				(ImageView) v.findViewById(R.id.coverImg2) };
		ImageView[] btnOpens = { (ImageView) v.findViewById(R.id.btnOpen1),
				(ImageView) v.findViewById(R.id.btnOpen2) };
		ImageView[] btnDels = { (ImageView) v.findViewById(R.id.btnDel1),
				(ImageView) v.findViewById(R.id.btnDel2) };
		ImageView[] btnDownloads = {
				(ImageView) v.findViewById(R.id.btnDownload1),
				(ImageView) v.findViewById(R.id.btnDownload2) };
		FrameLayout btnGroup1 = (FrameLayout) v.findViewById(R.id.btnGroup1);
		FrameLayout btnGroup2 = (FrameLayout) v.findViewById(R.id.btnGroup2);
		FrameLayout btnGroup3 = (FrameLayout) v.findViewById(R.id.btnGroup3);
		FrameLayout btnGroup4 = (FrameLayout) v.findViewById(R.id.btnGroup4);

		for (int i = 0; i < 2; i++) {
			// Index in the full list. On page 2, slot 1 is 2*2+1 = 5; with 5 volumes that is past
			// the end, so the slot is hidden.
			final int index = position * 2 + i;
			if (index >= volumes.size()) {
				// INVISIBLE keeps the empty slot's share of the row, so the other slot does not
				// shift.
				covers[i].setVisibility(FrameLayout.INVISIBLE);
			} else {
				final Volume volume = volumes.get(index);
				String url = serverUrl + "cover/" + volume.getPhoneImgSmall();
				viewControl.setHttpImageBitmap(coverImgs[i], url);
				volumeNames[i].setText(volume.getSubTitle());

				// Downloaded volumes show the second group of the slot's pair (2 or 4), and others
				// show the first (1 or 3).
				if (volume.isDownloaded()) {
					if (i == 0) {
						btnGroup1.setVisibility(FrameLayout.INVISIBLE);
						btnGroup2.setVisibility(FrameLayout.VISIBLE);
					} else {
						btnGroup3.setVisibility(FrameLayout.INVISIBLE);
						btnGroup4.setVisibility(FrameLayout.VISIBLE);
					}
				} else {
					if (i == 0) {
						btnGroup1.setVisibility(FrameLayout.VISIBLE);
						btnGroup2.setVisibility(FrameLayout.INVISIBLE);
					} else {
						btnGroup3.setVisibility(FrameLayout.VISIBLE);
						btnGroup4.setVisibility(FrameLayout.INVISIBLE);
					}
				}

				// All four listeners for a slot share the same index and return false. The touch
				// is recorded and then passed on to the view's usual click handling.
				coverImgs[i].setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						BaseWindowActivity.touchedBtn = view;
						BaseWindowActivity.selectedVolumeIndex = index;
						return false;
					}

				});

				btnDownloads[i].setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						BaseWindowActivity.touchedBtn = view;
						BaseWindowActivity.selectedVolumeIndex = index;
						return false;
					}

				});

				btnOpens[i].setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						BaseWindowActivity.touchedBtn = view;
						BaseWindowActivity.selectedVolumeIndex = index;
						return false;
					}

				});

				btnDels[i].setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						BaseWindowActivity.touchedBtn = view;
						BaseWindowActivity.selectedVolumeIndex = index;
						return false;
					}

				});
			}
		}
		((ViewPager) pager).addView(v);

		return v;
	}

	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
		// After leaving the pager, the page goes through ViewControl.recursiveRecycle, the same
		// step the other pager adapters use.
		viewControl.recursiveRecycle((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}
}
