/*
 * ViewPager that turns taps on known buttons into OnBtnClick calls and, with a ViewerAdapter,
 * treats a drag past either end as navigation. A tap is an ACTION_UP with no 20px move while the
 * static BaseWindowActivity.touchedBtn is set, and every UP clears that field. Coordinates are
 * local to the view.
 */
package com.priredor.b2b.abb.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.priredor.b2b.abb.BaseWindowActivity;
import com.priredor.b2b.abb.R;
import com.priredor.b2b.abb.adapters.ViewerAdapter;

public class PageCoverFlow extends ViewPager {
	
	private float downX;
	private float downY;
	private boolean isSwipe;
	private OnBtnClick onBtnClick;
	public interface OnBtnClick{
		public void open();
		public void download();
		public void showVolumeInfo();
		public void delete();
		public void moveToIndexView();
	}
	
	public void setOnBtnClick(OnBtnClick onBtnClick){
		this.onBtnClick = onBtnClick;
	}
	
	public PageCoverFlow(Context context) {
		super(context);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Tapped buttons are consumed with a false return and never reach the ViewPager.
				// Every branch except the prev and next arrows needs onBtnClick to be set.
				if(!isSwipe && BaseWindowActivity.touchedBtn != null){
					switch (BaseWindowActivity.touchedBtn.getId()) {
					case R.id.btnOpen:
					case R.id.btnOpen1:
					case R.id.btnOpen2:
						onBtnClick.open();
						break;
					case R.id.btnDownload:
					case R.id.btnDownload1:
					case R.id.btnDownload2:
						onBtnClick.download();
						break;
					case R.id.coverImg:
					case R.id.coverImg1:
					case R.id.coverImg2:
					case R.id.coverImg3:
					case R.id.coverImg4:
						onBtnClick.showVolumeInfo();
						break;
					case R.id.btnDel:
					case R.id.btnDel1:
					case R.id.btnDel2:
						onBtnClick.delete();
						break;
					case R.id.btnPrev:
					case R.id.leftArrow:
						// Arrow taps check the 20px bound again themselves, against the UP
						// position.
						if (Math.abs(event.getX() - downX) < 20 && Math.abs(event.getY() - downY) < 20) {
							setCurrentItem(getCurrentItem() - 1);
						}
						break;
					case R.id.btnNext:
					case R.id.rightArrow:
						if (Math.abs(event.getX() - downX) < 20 && Math.abs(event.getY() - downY) < 20) {
							setCurrentItem(getCurrentItem() + 1);
						}
						break;
					}
					isSwipe = false;
					BaseWindowActivity.touchedBtn = null;
					return false;
				}
				isSwipe = false;
				BaseWindowActivity.touchedBtn = null;
				
				if(getAdapter() instanceof ViewerAdapter){
					// A rightward drag of more than 20px on the first page calls moveToIndexView.
					// A leftward one on the last page asks for confirmation before returning to
					// page 0.
					if(event.getX() > downX + 20 && getCurrentItem() == 0){
						if(onBtnClick != null){
							onBtnClick.moveToIndexView();
						}
					}
					if(event.getX() < downX - 20 && getCurrentItem() == getAdapter().getCount() - 1){
						new AlertDialog.Builder(getContext()).setMessage("첫 번째 페이지로 이동합니다").setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Jumps to page 0 without smooth scrolling. Cancelling leaves the
								// current page as it is.
								setCurrentItem(0,false);
							}
						}).setNegativeButton("취소", null).show();
						// Returning true keeps this UP from the ViewPager.
						return true;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// A zero downX is treated as unset, so the first move position becomes the start
				// point.
				if(downX == 0){
					downX = event.getX();
				}
				if (Math.abs(downX - event.getX()) > 20 || Math.abs(downY - event.getY()) > 20) {
					isSwipe = true;
				}
				break;
		}

		return super.onTouchEvent(event);
	}

}
