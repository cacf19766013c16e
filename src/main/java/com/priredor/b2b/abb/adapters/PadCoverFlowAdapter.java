/*
 * Feeds a Gallery with one view per volume, built from coverflow_item and reused through
 * convertView. Each view loads the large cover (pad or phone image, chosen by
 * BaseWindowActivity.isTab) from the server URL, removes the download button for downloaded
 * volumes, and shows the subtitle. A touch on the cover layout stores the touched view and its
 * position in BaseWindowActivity's static fields.
 */
package com.priredor.b2b.abb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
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
public class PadCoverFlowAdapter extends BaseAdapter {
	private ArrayList<Volume> volumes;
	private LayoutInflater inflater;
	private String serverUrl;
	private ViewControl viewControl;

	public PadCoverFlowAdapter(Context context, ArrayList<Volume> volumes) {
		this.volumes = volumes;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		serverUrl = context.getResources().getString(R.string.server_url);
		viewControl = new ViewControl();
	}

	@Override
	public int getCount() {
		return volumes.size();
	}

	@Override
	public Volume getItem(int index) {
		return volumes.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v;
		if (convertView != null)
			v = convertView;
		else {
			v = inflater.inflate(R.layout.coverflow_item, null);
			// Only freshly inflated views get the fixed 400-pixel width and full parent height
			// here. Reused views keep the parameters they were given when first inflated.
			v.setLayoutParams(new Gallery.LayoutParams(400,
					Gallery.LayoutParams.MATCH_PARENT));
		}

		ImageView coverImg = (ImageView) v.findViewById(R.id.coverImg);
		ImageView btnDownload = (ImageView) v.findViewById(R.id.btnDownload);
		TextView volumnName = (TextView) v.findViewById(R.id.volumeName);
		LinearLayout coverLayout = (LinearLayout) v.findViewById(R.id.coverLayout);

		Volume volume = volumes.get(position);
		String url;
		if(BaseWindowActivity.isTab) {
			url = serverUrl + "cover/" + volume.getPadImgBig();
		} else {
			url = serverUrl + "cover/" + volume.getPhoneImgBig();
		}
		viewControl.setHttpImageBitmap(coverImg, url, true);
		if(volume.isDownloaded()) {
			// GONE removes the button and also frees its space in the layout.
			btnDownload.setVisibility(View.GONE);
		} 
		
		coverLayout.setOnTouchListener(new OnTouchListener() {
		
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The listener records the view and position, then returns false so the view's
				// normal touch handling still runs.
				BaseWindowActivity.touchedBtn = view;
				BaseWindowActivity.selectedVolumeIndex = position;
				return false;
			}
			
		});
		
		volumnName.setText(volume.getSubTitle());

		return v;
	}
}
