/*
 * Shows the table of contents for one volume and lets the user open a page, return to the library
 * or view a site overlay. onCreate reads the volumeIndex extra and parses the volume list. That
 * callback picks the volume and calls init, which parses the volume's index.xml. The second
 * callback stores indexData and builds the pad or phone list. Each listed article opens
 * ViewerActivity at its position in the full article list. Both ways out start the next activity,
 * then recycle this activity's views and finish 600 ms later.
 */
package com.priredor.b2b.abb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priredor.b2b.abb.beans.Article;
import com.priredor.b2b.abb.beans.Index;
import com.priredor.b2b.abb.beans.NoticePopup;
import com.priredor.b2b.abb.beans.Reply;
import com.priredor.b2b.abb.beans.Volume;
import com.priredor.b2b.abb.components.IndexScrollView;
import com.priredor.b2b.abb.components.MyProgressDialog;
import com.priredor.b2b.abb.interfaces.OnIndexScrollView;
import com.priredor.b2b.abb.utils.ViewControl;
import com.priredor.b2b.abb.utils.XMLParser;
import com.priredor.b2b.abb.utils.XMLParser.OnParse;

import java.io.File;
import java.util.ArrayList;

public class IndexActivity extends BaseWindowActivity implements OnClickListener {

	/*****************************************************************************
	 * 클래스 변수 선언부
	 *****************************************************************************/
	private View contentView;
	/**
	 * Set to this activity at the start of onCreate and used for the toast, the intents and both
	 * parsers.
	 */
	private Context context;
	private ProgressBar progressBar;
	
	/** 목차 정보 클래스 */
	protected Index indexData;
	
	/** 간행물 정보 클래스 */
	protected Volume volume;
	
	/** 간행물 정보 클래스 리스트 */
	protected ArrayList<Volume> volumes;
	
	/** DB 경로 폴더 */
	private File volumeDir;
	
	/** DB 이미지 폴더 */
	private File imageDir;
	
	/** Volume Index */
	private int volumeIndex;
	
	/** 라이브러리로 이동하기 위한 버튼 */
	private Button btnLibrary;
	
	/** 사이트로 이동하기 위한 버튼*/
	private Button btnSite;
	
	/**
	 * Parent of the site overlay; it is looked up on the first openSite call and kept after that.
	 */
	private ViewGroup mContainer;
	/**
	 * Site overlay now on screen, or null when there is none; the back key checks it to close the
	 * overlay before leaving the activity.
	 */
	private OpenSiteLayout mOpenSite;
	public MyProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		context = this;
		
		// On the device flags checked here the screen is locked to portrait, and the request is
		// made before the base class onCreate runs.
		if (isMiniTab || isNote || isOthers || isVega5 || isVega6 || isGPro) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		super.onCreate(savedInstanceState);
		
		// View Set
		contentView = getLayoutInflater().inflate(R.layout.index, null);
		setContentView(contentView);
		
		// Volume Index
		volumeIndex = getIntent().getExtras().getInt("volumeIndex", -1);
		
		// Volume Index Error
		if(volumeIndex == -1) {
			Toast.makeText(context, "잡지정보를 읽을 수 없습니다.", 2000).show();
			moveToLibrary();
			// Returning here skips both parses, so init never runs and volume and indexData stay
			// unset.
			return;
		}
		
		// The progress bar stays visible until one of the index builders has added every row.
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);
		
		// XMLParser
		XMLParser xmlParser = new XMLParser(context, new OnParse() {

			@Override
			public void onParseStart() {
				// XML Parse Start
			}

			@Override
			public void onIndexParseCompleted(Index index) {
				// DO NOTHING..
			}

			@Override
			public void onVolumeParseCompleted(ArrayList<Volume> volumes) {
				// volumeIndex selects from the parsed list; an index past its end makes get throw
				// IndexOutOfBoundsException.
				volume = volumes.get(volumeIndex);
				init();
			}
			
			@Override
			public void onReplyParseCompleted(ArrayList<Reply> replys) {
			}
			
			@Override
			public void onNoticePopupParseCompleted(NoticePopup noticePopup) {
			}
		});

		xmlParser.getVolumeData("file://" + volumeFile.getAbsolutePath());
	}
	
	/**
	 * Builds the volume folder from contentDir and the pad or phone directory name, then parses
	 * that folder's index.xml; every list image is later read from its images subfolder.
	 */
	private void init() {
		
		String volumeName;
		
		if(isTab)
			volumeName = volume.getDirectoryPad();
		else
			volumeName = volume.getDirectoryPhone();
		
		volumeDir = new File(contentDir + "/" + volumeName);
		imageDir = new File(volumeDir, "images");
		
		File indexFile = new File(volumeDir, "index.xml");
		
		/* XMLParser */
		XMLParser xmlParser = new XMLParser(context, new OnParse() {
			
			public void onParseStart() {}

			@Override
			public void onIndexParseCompleted(Index index) {
				// indexData must be set before either builder runs, since both read the title
				// image, articles and video icon from it.
				indexData = index;
				
				// isTab picks the builder; the pad builder also picks the title image by
				// orientation.
				if(isTab)
					initPadIndex();
				else
					initPhoneIndex();
			}
			
			@Override
			public void onVolumeParseCompleted(ArrayList<Volume> volumes) {
				// do nothing
			}
			@Override
			public void onReplyParseCompleted(ArrayList<Reply> replys) {
			}
			
			@Override
			public void onNoticePopupParseCompleted(NoticePopup noticePopup) {
			}
		});
		
		xmlParser.getIndexData("file://" + indexFile.getAbsolutePath());
	}
	
	
	// ################################
	// INDEX INIT @ PHONE 
	// ################################
	protected void initPhoneIndex() {
		// The site button is wired first, but the rest of the build, including hiding the progress
		// bar, runs only when the layout has an indexScrollView.
		initSite();
		
		IndexScrollView indexScrollView = (IndexScrollView)findViewById(R.id.indexScrollView);
		
		if (indexScrollView != null) {
		
			// A left swipe on the list opens the viewer at page 0.
			indexScrollView.setOnIndexScrollView(new OnIndexScrollView() {
				public void onSwipeLeft() {
					moveToViewer();
				}
			});
			
			/********************************************************************************
			 * ------ Index TitleImage Set
			 ********************************************************************************/
			String titleImgName = indexData.getTitleImgVertical();
			
			// The phone layout always uses the vertical title image, whatever the current
			// orientation.
			Bitmap bm = BitmapFactory.decodeFile(new File(imageDir, titleImgName).getAbsolutePath());
			
			btnLibrary = (Button)findViewById(R.id.btnLibrary);
			btnLibrary.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					moveToLibrary();
				}
			});
			
			TextView volumeName = (TextView)findViewById(R.id.volumeName);
			volumeName.setText(volume.getSubTitle());
			
			ImageView indexTitle = (ImageView)findViewById(R.id.indexTitle);
			indexTitle.setImageBitmap(bm);
			
			/********************************************************************************
			 * ------ Index List Set
			 ********************************************************************************/
			ArrayList<Article> articles = indexData.getArticles();
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout indexList = (LinearLayout)findViewById(R.id.indexList);
			LinearLayout indexRow = null; 
			// displayedIndex counts only the shown articles and starts at -1 so the first shown
			// one is 0; it controls column placement, while pageIndex keeps the article's position
			// in the full list.
			int displayedIndex = -1;
			
			for(int i=0; i<articles.size(); i++) {
				// Captured for the click listener, so the page opened is the article's position
				// among all articles, hidden ones included; for articles marked Y, N, Y the second
				// row opens page 2.
				final int pageIndex = i;
				
				Article article = articles.get(i);
				
				// Only articles whose indexDisplay is exactly "Y" get a row; the others still
				// count toward later page positions.
				if(article.getIndexDisplay().equals("Y")) {
					displayedIndex++;
					
					LinearLayout indexItem = (LinearLayout)inflater.inflate(R.layout.index_item, null);
					indexItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					
					TextView title = (TextView)indexItem.findViewById(R.id.title);
					TextView subTitle = (TextView)indexItem.findViewById(R.id.subTitle);
					ImageView indexImg = (ImageView)indexItem.findViewById(R.id.indexImg);
					ImageView indexNo = (ImageView)indexItem.findViewById(R.id.indexNo);
					ImageView iconMovie =  (ImageView)indexItem.findViewById(R.id.iconMovie);
					
					
					title.setText(article.getTitle());
					subTitle.setText(article.getSubTitle());
					
					Bitmap indexImgBitmap = BitmapFactory.decodeFile(new File(imageDir, article.getImg()).getAbsolutePath());
					indexImg.setImageBitmap(indexImgBitmap);
					
					Bitmap indexNoBitmap = BitmapFactory.decodeFile(new File(imageDir, article.getPageImg()).getAbsolutePath());
					indexNo.setImageBitmap(indexNoBitmap);
					
					//Video 가 있을 경우
					if(!article.getVideo().equals("")) {
						// A non-empty video name adds the index-wide video icon to this row and
						// makes it visible.
						Bitmap iconMovieBitmap = BitmapFactory.decodeFile(new File(imageDir, indexData.getVideoIcon()).getAbsolutePath());
						iconMovie.setImageBitmap(iconMovieBitmap);
						iconMovie.setVisibility(View.VISIBLE);
					}
					
					indexItem.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							moveToViewer(pageIndex);
						}
					});
					
					// In portrait (width < height) each item goes straight into indexList as a
					// single column.
					if(screenWidth < screenHeight) {
						indexList.addView(indexItem);
					}
					else if(displayedIndex / 2f == displayedIndex / 2) {
						// In landscape an even displayedIndex starts a new two-column row with the
						// item in column1: for 0, 0 / 2f equals 0 / 2, but for 1, 0.5 is not 0, so
						// item 1 fills column2 of the row made for item 0.
						indexRow = (LinearLayout)inflater.inflate(R.layout.index_row, null);
						indexList.addView(indexRow);
						
						((LinearLayout)indexRow.findViewById(R.id.column1)).addView(indexItem);
					} 
					else {
						((LinearLayout)indexRow.findViewById(R.id.column2)).addView(indexItem);
					}
				}
			}
			// Hidden only after every article has been placed.
			progressBar.setVisibility(View.INVISIBLE);
			
		}
	}
	
	// ################################
	// INDEX INIT @ PAD
	// ################################
	private void initPadIndex() {
		// Builds the same list as initPhoneIndex; only the choice of title image differs.
		initSite();
		
		IndexScrollView indexScrollView = (IndexScrollView)findViewById(R.id.indexScrollView);
		
		if (indexScrollView != null) {
		
			indexScrollView.setOnIndexScrollView(new OnIndexScrollView() {
				public void onSwipeLeft() {
					moveToViewer();
				}
			});
			
			/********************************************************************************
			 * ------ Index TitleImage Set
			 ********************************************************************************/
			String titleImgName;
			
			// Portrait screens (width < height) use the vertical title image and landscape screens
			// the horizontal one.
			if (screenWidth < screenHeight ) {
				titleImgName = indexData.getTitleImgVertical();
			} else {
				titleImgName = indexData.getTitleImgHorizontal();
			}
			
			Bitmap bm = BitmapFactory.decodeFile(new File(imageDir, titleImgName).getAbsolutePath());
			
			btnLibrary = (Button)findViewById(R.id.btnLibrary);
			btnLibrary.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					moveToLibrary();
				}
			});
			
			TextView volumeName = (TextView)findViewById(R.id.volumeName);
			volumeName.setText(volume.getSubTitle());
			
			ImageView indexTitle = (ImageView)findViewById(R.id.indexTitle);
			indexTitle.setImageBitmap(bm);
			
			/********************************************************************************
			 * ------ Index List Set
			 ********************************************************************************/
			ArrayList<Article> articles = indexData.getArticles();
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout indexList = (LinearLayout)findViewById(R.id.indexList);
			LinearLayout indexRow = null; 
			int displayedIndex = -1;
			
			for(int i=0; i<articles.size(); i++) {
				final int pageIndex = i;
				
				Article article = articles.get(i);
				
				if(article.getIndexDisplay().equals("Y")) {
					displayedIndex++;
					
					LinearLayout indexItem = (LinearLayout)inflater.inflate(R.layout.index_item, null);
					indexItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					
					TextView title = (TextView)indexItem.findViewById(R.id.title);
					TextView subTitle = (TextView)indexItem.findViewById(R.id.subTitle);
					ImageView indexImg = (ImageView)indexItem.findViewById(R.id.indexImg);
					ImageView indexNo = (ImageView)indexItem.findViewById(R.id.indexNo);
					ImageView iconMovie =  (ImageView)indexItem.findViewById(R.id.iconMovie);
					
					
					title.setText(article.getTitle());
					subTitle.setText(article.getSubTitle());
					
					Bitmap indexImgBitmap = BitmapFactory.decodeFile(new File(imageDir, article.getImg()).getAbsolutePath());
					indexImg.setImageBitmap(indexImgBitmap);
					
					Bitmap indexNoBitmap = BitmapFactory.decodeFile(new File(imageDir, article.getPageImg()).getAbsolutePath());
					indexNo.setImageBitmap(indexNoBitmap);
					
					//Video 가 있을 경우
					if(!article.getVideo().equals("")) {
						Bitmap iconMovieBitmap = BitmapFactory.decodeFile(new File(imageDir, indexData.getVideoIcon()).getAbsolutePath());
						iconMovie.setImageBitmap(iconMovieBitmap);
						iconMovie.setVisibility(View.VISIBLE);
					}
					
					indexItem.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							moveToViewer(pageIndex);
						}
					});
					
					// Placement follows the same rule as the phone list: one column in portrait,
					// pairs of items per row in landscape.
					if(screenWidth < screenHeight) {
						indexList.addView(indexItem);
					}
					else if(displayedIndex / 2f == displayedIndex / 2) {
						indexRow = (LinearLayout)inflater.inflate(R.layout.index_row, null);
						indexList.addView(indexRow);
						
						((LinearLayout)indexRow.findViewById(R.id.column1)).addView(indexItem);
					} 
					else {
						((LinearLayout)indexRow.findViewById(R.id.column2)).addView(indexItem);
					}
				}
			}
			
			// Hidden only after every article has been placed.
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * IndexActivity to ViewerActivity
	 */
	protected void moveToViewer() {
		// Used by the left swipe, which always opens the first page.
		moveToViewer(0);
	}
	
	/**
	 * IndexActivity to ViewerActivity
	 * @param index
	 */
	protected void moveToViewer(int index) {
		Intent intent = new Intent(context, ViewerActivity.class); 
		
		// ViewerActivity receives the volume position and the page position among all articles.
		intent.putExtra("volumeIndex", volumeIndex);
		intent.putExtra("pageIndex", index);
		
		startActivity(intent);
		
		// Applies the slide-left transition to the activity just started.
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

		// The recycle and finish are posted on contentView to run 600 ms later, after the
		// transition has started, rather than tearing the views down at once.
		contentView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				new ViewControl().recursiveRecycle(contentView);
				finish();
			}
		}, 600);
	}
	
	/**
	 * IndexActivity to LibraryActivity
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			// An open site overlay takes the back key: its close button is passed to the overlay's
			// own click handler and the activity stays.
			if(mOpenSite != null) {
				mOpenSite.onClick(mOpenSite.findViewById(R.id.btn_close));
				return false;
			}
			else {
				// Not passed on either: the library move finishes this activity after its slide.
				moveToLibrary();
				return true;
			}
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	private void moveToLibrary() {
		Intent intent = new Intent(context, LibraryActivity.class);
		// CLEAR_TOP with SINGLE_TOP returns to an existing LibraryActivity and removes the
		// activities above it, instead of stacking a new instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(intent);
		
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		
		// Same delayed recycle and finish as moveToViewer, after the slide-right transition.
		contentView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				new ViewControl().recursiveRecycle(contentView);
				finish();
			}
		}, 600);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1300 together with result code 1400 sends the user to the library;
		// every result is still passed to the base class.
		if(requestCode == 1300 && resultCode == 1400  ){
			moveToLibrary();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSite:
			// The site button logs through sendSiteLog, then opens the site_abb string as the
			// overlay URL.
			sendSiteLog(5);
			openSite(getResources().getString(R.string.site_abb));
			break;
		default:
			break;
		}
		
	}
	
	
private void initSite(){
		
		btnSite = (Button) findViewById(R.id.btnSite);
		// This activity is the button's listener, and onClick routes by view id.
		btnSite.setOnClickListener(this);
		
	}
	
	private void openSite(String url) {
		LayoutParams fl =  new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// A new overlay is made only when none is held; the container lookup is likewise done once
		// and cached.
		if(mOpenSite == null) 
			mOpenSite = new OpenSiteLayout(this);
		
		if(mContainer == null) 
			mContainer = (ViewGroup) findViewById(R.id.viewer_container);
		
		mOpenSite.setUrl(url);
		// The listener set here handles only btn_close; other ids fall through the switch with no
		// effect.
		mOpenSite.setOnExternalClickListener(onOpenSiteClickListener());
		mOpenSite.initialize();
		
		mContainer.addView(mOpenSite, fl);
	}
	
	private View.OnClickListener onOpenSiteClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int id = v.getId();
				
				switch (id) {
				case R.id.btn_close:
					// Clearing mOpenSite lets the back key leave the activity again and makes the
					// next openSite build a fresh overlay.
					mContainer.removeView(mOpenSite);
					mOpenSite = null;
					break;
				}
			}
		};
	}


}
