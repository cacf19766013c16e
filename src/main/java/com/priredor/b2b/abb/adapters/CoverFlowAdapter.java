/*
 * Supplies a ViewPager with one page per volume. Each page is inflated from coverflow_item and
 * shows the volume's large phone cover loaded from the server URL, its subtitle, and one of two
 * button groups picked by download state. instantiateItem adds each page to the pager and returns
 * the page itself as its key, so isViewFromObject compares by identity. destroyItem removes the
 * page and hands it to ViewControl for recycling. Touches on the cover and on the three buttons
 * store the touched view and the page position in static fields of BaseWindowActivity.
 */
package com.priredor.b2b.abb.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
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
 * 报纸架的适配器
 * 
 */
public class CoverFlowAdapter extends PagerAdapter {
	private LayoutInflater inflator;
	private ArrayList<Volume> volumes;
	private String serverUrl;
	private ViewControl viewControl;

	public CoverFlowAdapter(Context context, ArrayList<Volume> volumes) {
		this.volumes = volumes;
		inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// server_url is read once here and put in front of every cover request as serverUrl +
		// "cover/" + image name.
		serverUrl = context.getResources().getString(R.string.server_url);
		viewControl = new ViewControl();
	}

	@Override
	public int getCount() {
		return volumes.size();
	}

	@Override
	public Object instantiateItem(View pager, final int position) {

		final Volume volume = volumes.get(position);
		LinearLayout item = (LinearLayout) inflator.inflate(
				R.layout.coverflow_item, null);
		ImageView coverImg = (ImageView) item.findViewById(R.id.coverImg);
		String url = serverUrl + "cover/" + volume.getPhoneImgBig();
		viewControl.setHttpImageBitmap(coverImg, url);

		TextView volumeName = (TextView) item.findViewById(R.id.volumeName);
		volumeName.setText(volume.getSubTitle());

		FrameLayout btnGroup1 = (FrameLayout) item.findViewById(R.id.btnGroup1);
		FrameLayout btnGroup2 = (FrameLayout) item.findViewById(R.id.btnGroup2);
		// Group 1 shows for volumes not yet downloaded and group 2 for downloaded ones. The other
		// group is set INVISIBLE rather than GONE, so it still takes its space in the layout.
		if (volume.isDownloaded()) {
			btnGroup1.setVisibility(FrameLayout.INVISIBLE);
			btnGroup2.setVisibility(FrameLayout.VISIBLE);
		} else {
			btnGroup1.setVisibility(FrameLayout.VISIBLE);
			btnGroup2.setVisibility(FrameLayout.INVISIBLE);
		}

		ImageView btnDownload = (ImageView) item
				.findViewById(R.id.btnDownload);
		ImageView btnOpen = (ImageView) item.findViewById(R.id.btnOpen);
		ImageView btnDel = (ImageView) item.findViewById(R.id.btnDel);

		// Each listener returns false, so the touch is not consumed and the view's normal click
		// handling still runs after the position is stored.
		coverImg.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				BaseWindowActivity.touchedBtn = view;
				BaseWindowActivity.selectedVolumeIndex = position;
				return false;
			}

		});

		btnDownload.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				BaseWindowActivity.touchedBtn = view;
				BaseWindowActivity.selectedVolumeIndex = position;
				return false;
			}

		});

		btnOpen.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				BaseWindowActivity.touchedBtn = view;
				BaseWindowActivity.selectedVolumeIndex = position;
				return false;
			}

		});

		btnDel.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				BaseWindowActivity.touchedBtn = view;
				BaseWindowActivity.selectedVolumeIndex = position;
				return false;
			}

		});

		((ViewPager) pager).addView(item);

		return item;
	}

	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
		// The page is detached from the pager first and then passed to
		// ViewControl.recursiveRecycle. It is the same view that instantiateItem returned as the
		// key.
		viewControl.recursiveRecycle((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}
}
