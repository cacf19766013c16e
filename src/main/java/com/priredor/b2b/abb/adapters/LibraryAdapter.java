/*
 * Lays out a ViewPager shelf of volumes four to a page, filling the four cover slots of
 * library_item. Each slot gets a small cover (pad or phone image, chosen by
 * BaseWindowActivity.isTab), a subtitle, and a download button shown only for volumes not yet
 * downloaded. When there is more than one page and the volume count is not a multiple of four, the
 * short remainder goes on the first page and later pages are shifted to follow it. getCount stores
 * the page count in pageCount for instantiateItem to read, and building page 0 sets firstIndex,
 * which later pages use for their offsets.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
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
public class LibraryAdapter extends PagerAdapter {
	private LayoutInflater inflater;
	private ArrayList<Volume> volumes;
	private String serverUrl;
	private ViewControl viewControl;
	/**
	 * Written by getCount and read by instantiateItem, so it holds 0 until getCount has run.
	 */
	private int pageCount;
	/**
	 * Number of volumes on the first page in the remainder case. It is written while page 0 is
	 * built, read by later pages in that case, and holds 0 until then.
	 */
	private int firstIndex;

	public LibraryAdapter(Context context, ArrayList<Volume> volumes) {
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
			// Rounds up, so 10 volumes give ceil(2.5) = 3 pages.
			pageCount = (int) FloatMath.ceil(volumes.size()/(float)4);
			return pageCount;
		}
	}

	@Override
	public Object instantiateItem(View pager, final int position) {
		View v = inflater.inflate(R.layout.library_item, null);
		FrameLayout[] covers = { (FrameLayout) v.findViewById(R.id.cover1),
				(FrameLayout) v.findViewById(R.id.cover2),
				(FrameLayout) v.findViewById(R.id.cover3),
				(FrameLayout) v.findViewById(R.id.cover4) };
		TextView[] volumeNames = { (TextView) v.findViewById(R.id.volumeName1),
				(TextView) v.findViewById(R.id.volumeName2),
				(TextView) v.findViewById(R.id.volumeName3),
				(TextView) v.findViewById(R.id.volumeName4) };
		ImageView[] coverImgs = { (ImageView) v.findViewById(R.id.coverImg1),
				(ImageView) v.findViewById(R.id.coverImg2),
				(ImageView) v.findViewById(R.id.coverImg3),
				(ImageView) v.findViewById(R.id.coverImg4) };
		ImageView[] downloadBtns = {
				(ImageView) v.findViewById(R.id.btnDownload1),
				(ImageView) v.findViewById(R.id.btnDownload2),
				(ImageView) v.findViewById(R.id.btnDownload3),
				(ImageView) v.findViewById(R.id.btnDownload4) };

		// Volumes left over after whole pages of four; 10 volumes give a mod of 2.
		final int mod = volumes.size() % 4;

		// Remainder case with several pages: page 0 shows only the first mod volumes, and full
		// pages of four follow it.
		if(pageCount > 1 && mod != 0) {
			if(position == 0) {
				for (int i = 0; i < 4; i++) {
					final int index = i;
					// Slots at or past mod stay INVISIBLE and keep their space. For mod 2, slots 2
					// and 3 are hidden and firstIndex becomes 2.
					if(index > mod - 1) {
						covers[i].setVisibility(FrameLayout.INVISIBLE);
						firstIndex = mod;
					} else {
						// Any exception while filling a slot is printed, and the slot keeps what
						// the layout already shows.
						try {
							final Volume volume = volumes.get(index);
							String url;
							if(BaseWindowActivity.isTab) {
								url = serverUrl + "cover/" + volume.getPadImgSmall();
							} else {
								url = serverUrl + "cover/" + volume.getPhoneImgSmall();
							}
							viewControl.setHttpImageBitmap(coverImgs[i], url);
							volumeNames[i].setText(volume.getSubTitle());
							if(volume.isDownloaded()) {
								downloadBtns[i].setVisibility(ImageView.INVISIBLE);
							} else {
								downloadBtns[i].setVisibility(ImageView.VISIBLE);
							}
														
							coverImgs[i].setOnTouchListener(new OnTouchListener() {
						
								@Override
								public boolean onTouch(View view, MotionEvent motionEvent) {
									BaseWindowActivity.touchedBtn = view;
									// Stores the volume's index in the full list, not the slot
									// number, and returns false so the touch is not consumed.
									BaseWindowActivity.selectedVolumeIndex = index;
									return false;
								}
								
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				for (int i = 0; i < 4; i++) {
					// Shifts back by the slots left empty on page 0. With 10 volumes and
					// firstIndex 2, page 1 takes 4+i-2, which is volumes 2 to 5, and page 2 takes
					// volumes 6 to 9.
					final int index = position*4 + i - (4 - firstIndex);
					if(index > volumes.size()-1) {
						covers[i].setVisibility(FrameLayout.INVISIBLE);
					} else {
						try {
							final Volume volume = volumes.get(index);
							String url;
							if(BaseWindowActivity.isTab) {
								url = serverUrl + "cover/" + volume.getPadImgSmall();
							} else {
								url = serverUrl + "cover/" + volume.getPhoneImgSmall();
							}
							viewControl.setHttpImageBitmap(coverImgs[i], url);
							volumeNames[i].setText(volume.getSubTitle());
							if(volume.isDownloaded()) {
								downloadBtns[i].setVisibility(ImageView.INVISIBLE);
							} else {
								downloadBtns[i].setVisibility(ImageView.VISIBLE);
							}
							
							coverImgs[i].setOnTouchListener(new OnTouchListener() {
						
								@Override
								public boolean onTouch(View view, MotionEvent motionEvent) {
									BaseWindowActivity.touchedBtn = view;
									BaseWindowActivity.selectedVolumeIndex = index;
									return false;
								}
								
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else if(pageCount == 1 || mod == 0) {
			for (int i = 0; i < 4; i++) {
				final int index = position*4 + i;
				if(index > volumes.size()-1) {
					covers[i].setVisibility(FrameLayout.INVISIBLE);
				} else {
					try {
						final Volume volume = volumes.get(index);
						String url;
						if(BaseWindowActivity.isTab) {
							url = serverUrl + "cover/" + volume.getPadImgSmall();
						} else {
							url = serverUrl + "cover/" + volume.getPhoneImgSmall();
						}
						viewControl.setHttpImageBitmap(coverImgs[i], url);
						volumeNames[i].setText(volume.getSubTitle());
						if(volume.isDownloaded()) {
							downloadBtns[i].setVisibility(ImageView.INVISIBLE);
						} else {
							downloadBtns[i].setVisibility(ImageView.VISIBLE);
						}
						
						coverImgs[i].setOnTouchListener(new OnTouchListener() {
					
							@Override
							public boolean onTouch(View view, MotionEvent motionEvent) {
								BaseWindowActivity.touchedBtn = view;
								BaseWindowActivity.selectedVolumeIndex = index;
								return false;
							}
							
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		((ViewPager) pager).addView(v);

		return v;
	}

	@Override
	public void destroyItem(View pager, int position, Object view) {
		((ViewPager) pager).removeView((View) view);
		// The whole four-slot page is removed and recycled. Because the returned view is its own
		// key, isViewFromObject uses an identity test.
		viewControl.recursiveRecycle((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}
}
