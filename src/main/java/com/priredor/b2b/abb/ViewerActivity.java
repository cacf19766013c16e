/*
 * Shows one volume's articles as flippable pages and handles the links, menus, index list and
 * reply panel laid over them. onCreate reads the volume and page indices from the intent and
 * parses the volume list. The parse callback calls init, which picks the volume directory and gets
 * the article list, either retained from a configuration restart or parsed from index.xml.
 * initViewer then binds every view and listener, and setViewer builds the ViewFlipper last. From
 * then on, flipper callbacks keep currentIndex, currentArticle and the header in step with the
 * shown page and send touched links to onTouchProcess. Replies are fetched and posted over HTTP
 * for the current article.
 */
package com.priredor.b2b.abb;

import static java.lang.Math.abs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.flip.ViewFlipper;
import com.priredor.b2b.abb.adapters.ListIndexAdapter;
import com.priredor.b2b.abb.beans.Article;
import com.priredor.b2b.abb.beans.Index;
import com.priredor.b2b.abb.beans.NoticePopup;
import com.priredor.b2b.abb.beans.Reply;
import com.priredor.b2b.abb.beans.Volume;
import com.priredor.b2b.abb.interfaces.OnPageViewer;
import com.priredor.b2b.abb.utils.MLog;
import com.priredor.b2b.abb.utils.ViewControl;
import com.priredor.b2b.abb.utils.XMLParser;
import com.priredor.b2b.abb.utils.XMLParser.OnParse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Serves as the click listener for the top and bottom menu buttons; onClick branches on the view
 * id.
 */
public class ViewerActivity extends BaseWindowActivity implements OnClickListener {

	/**
	 * Static, so once any instance sets it true it stays true for the process; onCreate only ever
	 * switches it on.
	 */
	private static boolean DEBUG_MODE = false;

	/**
	 * Neither flag is reassigned in this class, so while both stay false onClick always sends the
	 * reply-open button to openReply and skips the closeReply branch of the close button.
	 */
	private static boolean FACEBOOK_ON = false;
	private static boolean SITE_ON = false;

	private Context context;
	/**
	 * Index into articles of the page on screen. -1 means the intent's pageIndex has not been read
	 * yet, and onFlipCompleted updates it after each flip.
	 */
	private int currentIndex = -1;
	/**
	 * Number of articles whose indexDisplay is "Y", counted once in initViewer; it is the
	 * denominator of the paging text.
	 */
	private int indexSize = 0;

	/**
	 * Set when a backward fling on the first page starts moveToIndex, and from then on every fling
	 * is ignored.
	 */
	protected boolean willFinish;
	protected Volume volume;
	protected Index indexData;
	protected ArrayList<Article> articles;

	protected Article currentArticle;
	private File volumeDir;
	private ViewFlipper viewFlipper;
	private FrameLayout topMenu;
	private LinearLayout bottomMenu;
	/**
	 * True while the reply panel is open; toggleMenus will not hide the menus while it is set.
	 */
	private boolean isReplyList;

	private Button btnAccept;
	private EditText replyMessage;

	private TextView title, paging;
	private FrameLayout pageTitle;

	private ImageView btnZoomin;
	private ImageView btnZoomout;

	/**
	 * One animation object is shared by the reply button and the reply panel. openReply and
	 * closeReply each replace its listener before starting it, so its end action matches the
	 * latest call.
	 */
	private Animation slideOut;

	protected AlertDialog alertDialog;

	private ImageView btnReplyOpen;
	private ImageView btnReplyClose;

	private TextView wordCount;
	private FrameLayout listReplyLayout;
	private LinearLayout listReply;

	private ImageView btnList;
	private FrameLayout listIndexLayout;
	private ListView listIndex;
	private ListIndexAdapter listIndexAdapter;

	private TextView logText;

	private Handler logHandler = new Handler();

	private Button btnSite;

	private Button btnFacebook;

	private int volumeIndex;

	private LinearLayout pollLayout;
	private LinearLayout pollView;
	private WebView pollWebView;
	private ImageView btnClosePoll;

	public com.priredor.b2b.abb.components.MyProgressDialog progressDialog;

	String volumeName;
	/**
	 * When this is true at initViewer, the menus are toggled, the reply panel is opened and
	 * replyString goes back into the message box.
	 */
	private boolean replyOpened;
	private String replyString;

	private View contentView;

	private ViewGroup mContainer;

	/**
	 * Non-null exactly while an in-app site layout has been made by openSite and not closed;
	 * onKeyUp routes the back key to it.
	 */
	private OpenSiteLayout mOpenSite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 디버그 모드 설정
		if (getResources().getString(R.string.is_debug).equals("Y")) {
			DEBUG_MODE = true;
		}

		// The window stays hidden until setViewer has built the flipper and calls
		// setVisible(true).
		setVisible(false);
		context = this;

		contentView = getLayoutInflater().inflate(R.layout.viewer, null);
		setContentView(contentView);

		// Both extras are read with getInt, which yields 0 for a missing key.
		volumeIndex = getIntent().getExtras().getInt("volumeIndex");
		// Only the first read takes pageIndex; after that the field follows the flipper.
		if (currentIndex == -1) {
			currentIndex = getIntent().getExtras().getInt("pageIndex");
		}

		XMLParser xmlParser;
		xmlParser = new XMLParser(context, new OnParse() {

			@Override
			public void onParseStart() {}

			@Override
			public void onIndexParseCompleted(Index indexData) {}

			@Override
			public void onVolumeParseCompleted(ArrayList<Volume> volumeData) {
				// The volume list is indexed by the position passed in the intent, and an index
				// outside the list throws here.
				volume = volumeData.get(volumeIndex);
				init();
			}

			@Override
			public void onReplyParseCompleted(ArrayList<Reply> replyData) {}

			@Override
			public void onNoticePopupParseCompleted(NoticePopup noticePopup) {}
		});
		xmlParser.getVolumeData("file://" + volumeFile.getAbsolutePath());

		slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_right_out);
	}

	private void init() {

		// Tablets and phones keep their pages in different directories of the same volume, so
		// volumeDir depends on isTab.
		if (isTab) {
			volumeName = volume.getDirectoryPad();
		} else {
			volumeName = volume.getDirectoryPhone();
		}

		volumeDir = new File(contentDir + "/" + volumeName);
		File indexFile = new File(volumeDir, "index.xml");

		// The retained object is the list returned by onRetainNonConfigurationInstance. Reusing it
		// lets a restart after a configuration change skip reparsing index.xml.
		Object lastObj = getLastNonConfigurationInstance();
		if (lastObj instanceof ArrayList) {
			this.articles = (ArrayList<Article>) lastObj;
		}

		if (this.articles == null) {
			XMLParser xmlParser;
			xmlParser = new XMLParser(context, new OnParse() {
				@Override
				public void onParseStart() {}

				@Override
				public void onIndexParseCompleted(Index index) {
					// The index is parsed only when no retained list exists, and initViewer then
					// runs from this callback.
					indexData = index;
					articles = indexData.getArticles();
					initViewer();
				}

				@Override
				public void onVolumeParseCompleted(ArrayList<Volume> volumeData) {}

				@Override
				public void onReplyParseCompleted(ArrayList<Reply> replyData) {}

				@Override
				public void onNoticePopupParseCompleted(NoticePopup noticePopup) {}
			});
			xmlParser.getIndexData("file://" + indexFile.getAbsolutePath());
		} else {
			initViewer();
		}
	}

	/**
	 * Binds all viewer views and listeners and shows the current article's header. It calls
	 * setViewer at the end so the flipper's callbacks find every view already set.
	 */
	protected void initViewer() {

		topMenu = (FrameLayout) findViewById(R.id.topMenu);
		bottomMenu = (LinearLayout) findViewById(R.id.bottomMenu);
		Button btnLibrary = (Button) findViewById(R.id.btnLibrary);
		Button btnIndex = (Button) findViewById(R.id.btnIndex);
		btnList = (ImageView) findViewById(R.id.btnList);

		btnFacebook = (Button) findViewById(R.id.btnFacebook);
		btnSite = (Button) findViewById(R.id.btnSite);
		mFacebookBtn = (Button) findViewById(R.id.btn_facebook);
		mTwitterBtn = (Button) findViewById(R.id.btn_twitter);
		mKakaoBtn = (Button) findViewById(R.id.btn_kakao);

		btnReplyOpen = (ImageView) findViewById(R.id.btnReplyOpen);
		btnReplyClose = (ImageView) findViewById(R.id.btnReplyClose);
		listReplyLayout = (FrameLayout) findViewById(R.id.listReplyLayout);
		listReply = (LinearLayout) findViewById(R.id.listReply);
		wordCount = (TextView) findViewById(R.id.wordCount);
		replyMessage = (EditText) findViewById(R.id.replyMessage);
		btnAccept = (Button) findViewById(R.id.btnAccept);

		btnLibrary.setOnClickListener(this);
		btnIndex.setOnClickListener(this);
		btnList.setOnClickListener(this);

		btnReplyOpen.setOnClickListener(this);
		btnReplyClose.setOnClickListener(this);
		btnFacebook.setOnClickListener(this);
		btnSite.setOnClickListener(this);
		mFacebookBtn.setOnClickListener(onSNSClickListener());
		mTwitterBtn.setOnClickListener(onSNSClickListener());
		mKakaoBtn.setOnClickListener(onSNSClickListener());

		title = (TextView) findViewById(R.id.title);
		paging = (TextView) findViewById(R.id.paging);
		pageTitle = (FrameLayout) findViewById(R.id.pageTitle);
		// Only articles flagged for the index count toward the total; for example, 12 flagged
		// among 15 articles gives a total of 12.
		for (Article a : articles) {
			if (a.getIndexDisplay().equals("Y")) {
				indexSize++;
			}
		}
		// currentIndex must be a valid position in articles, or get throws before anything is
		// shown.
		currentArticle = articles.get(currentIndex);
		title.setText(articles.get(currentIndex).getTitle());
		// Shows, for example, "3/12" for page number 3 of 12. Unlike onFlipCompleted, this first
		// display does not hide the counter for page 0.
		paging.setText(articles.get(currentIndex).getPageNo() + "/" + indexSize);

		String bgColor = articles.get(currentIndex).getTitleBgcolor();
		// A bare hex value such as "FF8800" becomes "#FF8800" for Color.parseColor, which throws
		// IllegalArgumentException on a string it cannot read. An empty value leaves the layout's
		// background, and the value must not be null for equals.
		if (!bgColor.equals("")) {
			if (!bgColor.startsWith("#")) {
				bgColor = "#" + bgColor;
			}
			pageTitle.setBackgroundColor(Color.parseColor(bgColor));
		}

		btnZoomin = (ImageView) findViewById(R.id.btnZoomin);
		btnZoomout = (ImageView) findViewById(R.id.btnZoomout);
		btnZoomin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check comes before the step, so the size can pass 22 by up to 2. For
				// example, 16 goes to 19, then 22, then stops, while 21 goes to 24.
				if (fontSize < 22) {
					fontSize += 3;
					viewFlipper.updateFontSize();
				}
			}
		});
		btnZoomout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors zoom-in: 13 steps down to 10 and stops, while 11 steps down to 8.
				if (fontSize > 10) {
					fontSize -= 3;
					viewFlipper.updateFontSize();
				}
			}
		});

		pollLayout = (LinearLayout) findViewById(R.id.pollLayout);
		pollView = (LinearLayout) findViewById(R.id.pollView);
		btnClosePoll = (ImageView) findViewById(R.id.btnClosePoll);
		// The poll page gets a web view built in code with JavaScript on; it is attached to
		// pollView once and stays there while the poll layout is hidden and shown.
		pollWebView = new WebView(ViewerActivity.this.context);
		pollWebView.getSettings().setJavaScriptEnabled(true);
		pollWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation loads in this same view instead of being handed to another app.
				view.loadUrl(url);
				return true;
			}
		});
		pollWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// alert 창을 확인 버튼을 눌러 'alert' 창을 닫음
				new AlertDialog.Builder(context).setMessage(message).setNeutralButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						}).show();
				return true;
			}
		});
		pollView.addView(pollWebView);
		btnClosePoll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing only hides the layout; the web view and its page remain loaded.
				pollLayout.setVisibility(View.INVISIBLE);
			}
		});

		// The adapter maps list rows to page indices through getPageIndex, so a row position need
		// not equal an article position.
		listIndexAdapter = new ListIndexAdapter(context, articles, volumeDir);
		listIndexLayout = (FrameLayout) findViewById(R.id.listIndexLayout);
		listIndex = (ListView) findViewById(R.id.listIndex);
		listIndex.setDividerHeight(0);
		listIndex.setAdapter(listIndexAdapter);

		listIndex.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideListIndex();
				int pageIndex = listIndexAdapter.getPageIndex(position);
				viewFlipper.moveTo(pageIndex);
				// loadPage is empty in this class; it is called with the chosen page after the
				// flipper is told to move.
				loadPage(pageIndex);
			}
		});

		// Counts a touch as a tap only when the finger lifts within 20 px of where it went down on
		// both axes. For example, down at (100,200) and up at (115,210) closes the list, while up
		// at (130,200) is a drag and leaves it open. Returning true keeps the touches from
		// reaching views beneath.
		listIndexLayout.setOnTouchListener(new OnTouchListener() {
			float downX;
			float downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					downY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					if (abs(downX - event.getRawX()) < 20 && abs(downY - event.getRawY()) < 20) {
						hideListIndex();
					}
					break;
				}
				return true;
			}
		});
		// Same tap rule as the index list, but a tap outside the replies closes the reply panel.
		listReplyLayout.setOnTouchListener(new OnTouchListener() {
			float downX;
			float downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = event.getRawX();
					downY = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					if (abs(downX - event.getRawX()) < 20 && abs(downY - event.getRawY()) < 20) {
						closeReply();
					}
					break;
				}
				return true;
			}
		});
		replyMessage.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(replyMessage);
				}
			}
		});
		btnAccept.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(replyMessage);
				String contents = replyMessage.getText().toString();

				// Encoding comes first so the text can go straight into the form body; empty input
				// stays empty after encoding, so the check below still works.
				contents = URLEncoder.encode(contents);

				if (contents.length() == 0) {
					new AlertDialog.Builder(context).setMessage("내용을 입력해 주세요.").setNeutralButton("확인", null).show();
				} else {
					// The post runs off the main thread, where Android does not allow network
					// access, and the result is shown back on it.
					final String form = contents;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								URL url = new URL("http://infolink.example/board/article_save.asp");
								HttpURLConnection http = (HttpURLConnection) url.openConnection();
								http.setDefaultUseCaches(false);
								http.setDoInput(true);
								http.setDoOutput(true);
								http.setRequestMethod("POST");

								http.setRequestProperty("content-type", "application/x-www-form-urlencoded");

								StringBuffer buffer = new StringBuffer();
								// The body is key=value pairs joined by "&", for example
								// articleid=…&contents=…&devicetype=…&model=…. Only contents was
								// encoded above.
								buffer.append("articleid").append("=").append(articles.get(currentIndex).getArticleId()).append("&");
								buffer.append("contents").append("=").append(form).append("&");
								buffer.append("devicetype").append("=").append(deviceType).append("&");
								buffer.append("model").append("=").append(Build.MODEL);

								// The body is written as UTF-8 and flushed before the response is
								// read.
								OutputStreamWriter outStream = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
								PrintWriter writer = new PrintWriter(outStream);
								writer.write(buffer.toString());
								writer.flush();

								// Reading getInputStream completes the request and waits for the
								// server's reply.
								InputStreamReader tmp = new InputStreamReader(http.getInputStream(), "UTF-8");
								BufferedReader reader = new BufferedReader(tmp);
								StringBuilder builder = new StringBuilder();
								String str;
								while ((str = reader.readLine()) != null) {
									builder.append(str).append("\n");
								}
								writer.close();
								reader.close();
								http.disconnect();
								// Views may only be touched on the main thread. After a successful
								// post, the box is cleared, a confirmation is shown and the
								// replies for the current article are fetched again.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										replyMessage.setText("");
										new AlertDialog.Builder(context).setMessage("등록 되었습니다.").setNeutralButton("확인", null).show();
										getReplies(articles.get(currentIndex));
									}
								});
							} catch (Exception e) {
								// Any network or server failure only prints a stack trace: no
								// dialog appears and the typed text stays in the box.
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		});

		replyMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Shows the raw character count against 100, for example "37/100".
				wordCount.setText(s.length() + "/100");
			}
		});

		if (replyOpened) {
			toggleMenus();
			openReply();
			replyMessage.setText(replyString);
			replyMessage.requestFocus();
		}

		setViewer();
	}

	private void setViewer() {
		LinearLayout viewPagerLayout = (LinearLayout) findViewById(R.id.viewPagerLayout);
		viewPagerLayout.removeAllViews();

		viewFlipper = new ViewFlipper(context, volumeDir, articles);
		viewPagerLayout.addView(viewFlipper);
		viewFlipper.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// A touch that hits a link arrives with its URL and goes to onTouchProcess, while a touch
		// elsewhere toggles the menus.
		viewFlipper.init(new OnPageViewer() {

			@Override
			public void onTouch(String url) {
				onTouchProcess(url);
			}

			@Override
			public void onTouch() {
				toggleMenus();
			}

			@Override
			public void onFling(float x) {
				// willFinish blocks further flings once leaving has started. The edge rules apply
				// only while the flipper waits. A backward fling on the first page leaves for
				// the index. A forward fling on the last page asks before wrapping to page 0, and
				// no second dialog opens while one is showing.
				if (!willFinish) {
					// The edge rules apply only while the flipper is not rendering; otherwise the
					// fling goes straight to the flipper.
					if (viewFlipper.getRenderStatus() == ViewFlipper.STATUS_WAIT) {
						if (viewFlipper.getCurrentPageIndex() == 0 && x < 0) {
							willFinish = true;
							moveToIndex();
							return;
						}
						if (viewFlipper.getCurrentPageIndex() == articles.size() - 1 && x > 0) {
							if (alertDialog != null && alertDialog.isShowing()) {
								return;
							}
							// The positive button moves to page 0, and the negative button only
							// dismisses.
							alertDialog = new Builder(context).setTitle("알림").setMessage("첫 번째 페이지로 이동합니다").setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									viewFlipper.moveTo(0);
								}
							}).setNegativeButton("취소", null).show();
							return;
						}
					}
					viewFlipper.onFling(x);
				}
			}

			@Override
			public void onFlingFinished() {
				viewFlipper.onFlingFinished();
			}

			// Syncs the header with the page that just came into view. Page number 0 hides the
			// counter, and an empty title colour resets the title background to fully transparent
			// 0x00FFFFFF.
			@Override
			public void onFlipCompleted() {
				int position = viewFlipper.getCurrentPageIndex();
				currentArticle = articles.get(position);
				title.setText(currentArticle.getTitle());

				if (currentArticle.getPageNo() == 0) {
					paging.setVisibility(View.INVISIBLE);
				} else {
					paging.setVisibility(View.VISIBLE);
					paging.setText(currentArticle.getPageNo() + "/" + indexSize);
				}
				String bgColor = currentArticle.getTitleBgcolor();
				if (!bgColor.equals("")) {
					if (!bgColor.startsWith("#")) {
						bgColor = "#" + bgColor;
					}
					pageTitle.setBackgroundColor(Color.parseColor(bgColor));
				} else {
					pageTitle.setBackgroundColor(0x00FFFFFF);
				}
				// loadPage runs before currentIndex is updated, so during it the field still holds
				// the previous page.
				loadPage(position);
				currentIndex = position;

				sendArticleViewLog(currentArticle.getArticleId());
			}
		});
		// The window is revealed here, and the flipper is then positioned on the starting page.
		setVisible(true);
		viewFlipper.moveTo(currentIndex);
	}

	/** 터치된 링크의 functioncode에 따라 기능 실행 **/
	private void onTouchProcess(String url) {
		// 파라메터 부분만 제거하여 변수화
		if (url.contains("?")) {
			// Parameters without "=" are passed over. A link without a numeric functioncode does
			// nothing, like a link without a query.
			final String params = url.substring(url.indexOf("?") + 1, url.length());
			// Example: "page.html?functioncode=5&link=img/a.jpg" gives params
			// "functioncode=5&link=img/a.jpg", split into two pairs.
			final String[] paramList = params.split("\\&");
			String functionCode = "";
			// 파라메터 중에서 functionCode값만 추출하는 작업
			/* # 파라메터를 상세하게 변수화 작업을 할수 도 잇지만 현재 프로젝트에서 필요한 부분은 function값 뿐임 */
			for (String p : paramList) {
				if (!p.contains("=")) {
					continue;
				}
				// Splits at the first "=", so "a=b=c" gives name "a" and value "b=c". The name
				// match below is case-sensitive, and the last functioncode wins.
				String paramName = p.substring(0, p.indexOf("="));
				String paramValue = p.substring(p.indexOf("=") + 1, p.length());
				if (paramName.equals("functioncode")) {
					functionCode = paramValue;
				}
			}
			// At most nine digits keeps parseInt within int range, since 999,999,999 is below
			// 2,147,483,647.
			if (!functionCode.matches("[0-9]{1,9}")) {
				return;
			}
			// 해당함수에 맞는 로그 보내기 (서버로 로그 보내기)
			sendFunctionLog(currentArticle.getArticleId(), Integer.parseInt(functionCode));

			// link is the rest of the URL after "link=", so link must be the last parameter. For
			// "…&link=img/a.jpg" it is "img/a.jpg". Cases 4, 7, 14 and 15 read their values
			// through getUrlParam instead.
			String link = url.substring(url.indexOf("link=") + 5, url.length());

			// Resolved against the volume directory; only cases 1 and 5 use the file.
			File file = new File(volumeDir, link);
			MLog.i("functionCode = " + functionCode);
			
			// Codes 2, 3 and 6 all open the link in the in-app site layout, and 9 and 10 both pass
			// it to openUri. 13, and any number not listed, reaches default and does nothing.
			switch (Integer.parseInt(functionCode)) {
			case 1:
				// 동영상 플레이
				Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "video/*");
				startActivity(intent);
				break;
			case 2: // 광고
				openSite(link);
				break;
			case 3: // 외부페이지
				openSite(link);
				break;
			case 4: // 메일 보내기
				MLog.i("url = " + url);
				// Case 4 reads three parameters: link is the recipient, title the subject, and
				// text a file under volumeDir whose contents become the body.
				String emailAddress = getUrlParam(url, "link");
				String subject = getUrlParam(url, "title");
				String textFileName = getUrlParam(url, "text");
				sendEmail(emailAddress, subject, textFileName);
				break;
			case 5:
				// The image viewer opens only if the file exists, so a link to a missing image is
				// ignored.
				if (file.exists()) {

					Intent i = new Intent(context, ImageViewActivity.class);
					i.putExtra("path", file.getAbsolutePath());
					startActivity(i);
					overridePendingTransition(R.anim.fadein, R.anim.fadein);
				}
				break;
			case 6: // 외부페이지
				openSite(link);
				break;
			case 7:
				String toEmailAddress = getUrlParam(url, "link");
				String tiltle = getUrlParam(url, "title");
				// new File(volumeDir, "/survey.txt") resolves as a child of volumeDir, so the
				// survey body comes from survey.txt in the volume.
				sendEmail(toEmailAddress, tiltle, "/survey.txt");
				break;
			case 8:
				link = "file://" + volumeDir + "/" + link;
				openSite(link);
				break;
			case 9:
				openUri(link);
				break;
			case 10:
				openUri(link);
				break;
			case 11:
				moveToKakao(url);
				break;
			case 12:
				// The device id is added as the only query parameter; for example, "s.html"
				// becomes "s.html?deviceid=" followed by the id.
				link += "?deviceid=" + deviceId;
				openSite(link);
				break;
			case 14:
				openFacebook(url);
				break;

			case 15:
				openTwitter(url);
				break;

			default:
				break;
			}
		}

	}
	
	/**트위터 열기**/
	private void openTwitter(String url){
		// With a touched link, the tweet text comes from the file named by its text parameter. The
		// share button passes null and gets the default message plus the install address from
		// string resources.
		String twFileName = null;
		String twDescription;
		
		if (url != null && !url.equals("")) {
			twFileName = getUrlParam(url, "text");
			twDescription = getFileText(twFileName);
		} else {
			twDescription = getString(R.string.kakao_contents) + getString(R.string.infomation_app_intall_url);
		}
		
		try {
			// The text is URL-encoded as UTF-8 into the tweet intent address, which is opened with
			// ACTION_VIEW.
			String strLink =String.format("http://twitter.com/intent/tweet?text=%s",URLEncoder.encode(twDescription, "utf-8"));
			MLog.i("strLink = "+strLink);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLink));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this catch is not reached in
			// practice.
			e.printStackTrace();
		}
	}
	/**파일 내용을 문자로 리턴함 - 링크text파일 전용.**/
	private String getFileText(String twFileName){
		
		// This default is returned when the name is empty, when the file resolves outside
		// volumeDir, or when reading fails.
		String strText =getResources().getString(R.string.kakao_contents);
		if (twFileName != null && !twFileName.equals("")) {
			File file = new File(volumeDir, twFileName);
			if (!isInVolumeDir(file)) {
				return strText;
			}
			byte[] buffer;
			try {
				// The buffer is sized to the file length, filled by one read, decoded with the
				// platform default charset and trimmed.
				buffer = new byte[(int) file.length()];
				FileInputStream fis = new FileInputStream(file);
				fis.read(buffer);
				fis.close();
				strText = new String(buffer).trim();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return strText;
	}
	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
	 * separator stops a sibling such as "vol10" from matching "vol1". For example, vol/../other/x
	 * resolves to other/x and returns false. volumeDir itself also returns false, and an
	 * IOException returns false.
	 */
	private boolean isInVolumeDir(File file) {
		try {
			String base = volumeDir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**페이스북 열기**/
	private void openFacebook(String url) {
		// The network check comes first, so with no connection only the dialog appears and nothing
		// is opened.
		if (networkCheck() == NOT_CONNECTED) {
			new AlertDialog.Builder(context).setMessage("네트워크에 연결되어 있지 않습니다.\n페이스북 사용은 네트워크 연결이 필요합니다").setNeutralButton("확인", null).show();
			return;
		}
		
		String fbLink = null;
		
		if (url != null && !url.equals("")) {
			// A touched link supplies its link parameter; the share button's null URL falls back
			// to the string resource.
			fbLink = getUrlParam(url, "link");	
		} else {
			fbLink = getString(R.string.sns_facebook_connect);	
		}
		
		MLog.i("fbLink = " + fbLink);
		openUri(fbLink);
	}

	/**
	 * 이메일 보내기(cc 지원 안함)
	 */
	public void sendEmail(String toEmailAddress, String subject, String textFileName) {

		MLog.i("sendEmail(" + toEmailAddress + ", " + subject + " ," + textFileName + " )");

		// 제목
		if (subject != null && !subject.equals("")) {
			// The subject arrives URL-encoded in the link and is decoded before it is put on the
			// intent.
			subject = URLDecoder.decode(subject);
		}

		// text//
		String text = "";
		// The body is read only from a file that resolves inside volumeDir; otherwise it stays
		// empty.
		if (textFileName != null && !textFileName.equals("") && isInVolumeDir(new File(volumeDir, textFileName))) {
			File file = new File(volumeDir, textFileName);
			byte[] buffer;
			try {
				buffer = new byte[(int) file.length()];
				FileInputStream fis = new FileInputStream(file);
				fis.read(buffer);
				fis.close();
				text = new String(buffer).trim();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A bare address gets the mailto: scheme so ACTION_SENDTO can route it to an email app.
		if (!toEmailAddress.startsWith("mailto:")) {
			toEmailAddress = "mailto:" + toEmailAddress;
		}

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(toEmailAddress));

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);

		startActivity(emailIntent);
	}

	/**
	 * Same source rules as openTwitter: a touched link's text file, or the default message for a
	 * null URL. The result is passed to KaKaoDialogActivity as "msg".
	 */
	public void moveToKakao(String url) {
		String msg = null;

		if (url != null && !url.equals("")) {
			String fileName = getUrlParam(url, "text");
			msg = getFileText(fileName);
		} else {
			msg = getResources().getString(R.string.kakao_contents);
		}

		Intent i = new Intent(context, KaKaoDialogActivity.class);
		i.putExtra("msg", msg);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.fadein, R.anim.fadein);
	}

	/**
	 * Menus hide only when they are showing and the reply panel is closed. In every other case
	 * both are set visible and the slide-in plays, even if they were already showing.
	 */
	protected void toggleMenus() {
		if (topMenu.getVisibility() == View.VISIBLE && !isReplyList) {
			topMenu.setVisibility(View.INVISIBLE);
			bottomMenu.setVisibility(View.INVISIBLE);
			topMenu.startAnimation(slideUpOut);
			bottomMenu.startAnimation(slideDownOut);
		} else {
			topMenu.setVisibility(View.VISIBLE);
			bottomMenu.setVisibility(View.VISIBLE);
			topMenu.startAnimation(slideDownIn);
			bottomMenu.startAnimation(slideUpIn);
		}
	}

	/**
	 * Empty in this class; it is called with the new page index after index-list jumps and
	 * completed flips.
	 */
	protected void loadPage(int position) {

	}

	private void toast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reuses the existing site layout or makes one, points it at the URL, and attaches it full
	 * size over the viewer container.
	 */
	private void openSite(String url) {
		android.view.ViewGroup.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (mOpenSite == null) {
			mOpenSite = new OpenSiteLayout(this);
		}
		if (mContainer == null) {
			mContainer = (ViewGroup) findViewById(R.id.viewer_container);
		}

		mOpenSite.setUrl(url);
		mOpenSite.setOnExternalClickListener(onOpenSiteClickListener());
		mOpenSite.initialize();
		mContainer.addView(mOpenSite, lp);
	}

	private OnClickListener onOpenSiteClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// The navigation buttons are taken with no action here. Only close acts: it
				// detaches the layout and clears mOpenSite, so the next openSite builds a fresh
				// one and the back key stops routing to it.
				if (id == R.id.btn_left || id == R.id.btn_right || id == R.id.btn_refresh || id == R.id.btn_home) {

				} else if (id == R.id.btn_close) {
					mContainer.removeView(mOpenSite);
					mOpenSite = null;
				}
			}
		};
	}

	private void openReply() {
		// The listener is set before the animation starts. Once the reply button has slid out, the
		// menus are shown if hidden, and the panel slides in.
		slideOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (topMenu.getVisibility() != View.VISIBLE) {
					toggleMenus();
				}
				listReplyLayout.setVisibility(View.VISIBLE);
				listReplyLayout.startAnimation(slideLeftIn);
			}
		});

		isReplyList = true;
		// The list button is disabled while replies are open, so the index list cannot open over
		// them.
		btnList.setClickable(false);
		btnList.setImageResource(R.drawable.btn_list_disabled);
		btnReplyOpen.setVisibility(View.INVISIBLE);
		btnReplyOpen.startAnimation(slideOut);

		replyMessage.setText("");
		getReplies(articles.get(currentIndex));
	}

	private void getReplies(Article article) {
		// Old rows are cleared before the fetch, and the callback adds one inflated row per reply.
		listReply.removeAllViews();

		XMLParser xmlParser;
		xmlParser = new XMLParser(context, new OnParse() {
			@Override
			public void onParseStart() {}

			@Override
			public void onReplyParseCompleted(ArrayList<Reply> replyData) {
				for (Reply reply : replyData) {
					LinearLayout replyItem = (LinearLayout) getLayoutInflater().inflate(R.layout.reply_item, null);
					TextView contents = (TextView) replyItem.findViewById(R.id.contents);
					TextView regdate = (TextView) replyItem.findViewById(R.id.regdate);

					contents.setText(reply.getContents());
					// The space in the date is turned into a line break, so a "date time" value
					// shows on two lines.
					String regdateTxt = reply.getRegdatePad().replace(" ", "\n");
					regdate.setText(regdateTxt);

					listReply.addView(replyItem);
				}
			}

			@Override
			public void onIndexParseCompleted(Index indexData) {}

			@Override
			public void onVolumeParseCompleted(ArrayList<Volume> volumeData) {}

			@Override
			public void onNoticePopupParseCompleted(NoticePopup noticePopup) {}
		});
		// The reply list is fetched as XML from the board server, using the article id as the
		// query.
		xmlParser.getReplyData("http://infolink.example/board/article_list.asp?articleid=" + article.getArticleId());
	}

	private void closeReply() {
		slideOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The reply button slides back only after the panel's slide-out ends.
				btnReplyOpen.setVisibility(View.VISIBLE);
				btnReplyOpen.startAnimation(slideLeftIn);
			}
		});

		isReplyList = false;
		btnList.setClickable(true);
		btnList.setImageResource(R.drawable.btn_list);
		listReplyLayout.setVisibility(View.INVISIBLE);
		listReplyLayout.startAnimation(slideOut);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// hideDialogIfOpened returns false when it has just closed something, so each back
			// press closes one layer: the index list, the replies, the menus, then the site
			// layout. Only when none is open does the viewer leave for the index.
			if (!hideDialogIfOpened()) {
				return false;
			}
			if (mOpenSite != null) {
				mOpenSite.onClick(mOpenSite.findViewById(R.id.btn_close));
				return false;
			}

			moveToIndex();
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// With a panel open, the loop closes the index list, the replies and the menus in turn
			// until nothing is left. toggleMenus then shows the menus again.
			if (listReplyLayout.getVisibility() == View.VISIBLE || listIndexLayout.getVisibility() == View.VISIBLE) {
				while (!hideDialogIfOpened())
					;
			}
			toggleMenus();
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Closes the first open layer in a fixed order and returns true only when nothing was open.
	 */
	private boolean hideDialogIfOpened() {
		boolean close = false;

		if (listIndexLayout.getVisibility() == View.VISIBLE) {
			hideListIndex();
		} else if (listReplyLayout.getVisibility() == View.VISIBLE) {
			closeReply();
		} else if (topMenu.getVisibility() == View.VISIBLE) {
			toggleMenus();
		} else {
			close = true;
		}

		return close;
	}

	private void moveToLibrary() {

		Intent intent = new Intent(context, LibraryActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);

		// The views are recycled and the activity finished 600 ms after the library starts, once
		// the slide transition has had time to play.
		contentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				new ViewControl().recursiveRecycle(contentView);
				finish();
			}
		}, 600);
	}

	private void moveToIndex() {

		Intent intent = new Intent(context, IndexActivity.class);
		// The index screen gets the same volume position this viewer was opened with.
		intent.putExtra("volumeIndex", volumeIndex);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);

		contentView.postDelayed(new Runnable() {
			@Override
			public void run() {
				new ViewControl().recursiveRecycle(contentView);
				finish();
			}
		}, 600);
	}

	@Override
	public void onClick(View v) {
		// Each menu button logs its own menu code for the current article before acting.
		switch (v.getId()) {
		case R.id.btnSite:
			sendMenuLog(currentArticle.getArticleId(), 5);
			openSite(getResources().getString(R.string.site_abb));
			break;
		case R.id.btnLibrary:
			sendMenuLog(currentArticle.getArticleId(), 1);
			moveToLibrary();
			break;
		case R.id.btnFacebook:
			sendMenuLog(currentArticle.getArticleId(), 6);
			String addr = getResources().getString(R.string.facebook_addr);
			openSite(addr);
			break;
		case R.id.btnIndex:
			sendMenuLog(currentArticle.getArticleId(), 2);
			moveToIndex();
			break;
		case R.id.btnList:
			sendMenuLog(currentArticle.getArticleId(), 3);
			// The list button toggles the index list.
			if (listIndexLayout.getVisibility() != View.VISIBLE) {
				showListIndex();
			} else {
				hideListIndex();
			}
			break;
		case R.id.btnReplyOpen:
			sendMenuLog(currentArticle.getArticleId(), 4);
			if (FACEBOOK_ON && SITE_ON) {
			} else {
				openReply();
			}
			break;
		case R.id.btnReplyClose:
			if (FACEBOOK_ON || SITE_ON) {
				closeReply();
			}
			break;
		}
	}

	/**
	 * Share buttons in the menu; their handlers pass null so each uses its default text or link.
	 */
	private Button mFacebookBtn = null;
	private Button mTwitterBtn = null;
	private Button mKakaoBtn = null;

	/**
	 * Passing null selects the resource defaults in openFacebook, openTwitter and moveToKakao.
	 */
	private OnClickListener onSNSClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.btn_facebook) {
					openFacebook(null);
				} else if (id == R.id.btn_twitter) {
					openTwitter(null);
				} else if (id == R.id.btn_kakao) {
					moveToKakao(null);
				}
			}
		};
	}

	private void showListIndex() {
		// Any open reply panel is closed first, so only one panel shows at a time.
		if (listReplyLayout.getVisibility() == View.VISIBLE) {
			closeReply();
		}
		listIndexLayout.setVisibility(View.VISIBLE);
		listIndexLayout.startAnimation(fadeIn);
	}

	private void hideListIndex() {
		listIndexLayout.setVisibility(View.INVISIBLE);
		listIndexLayout.startAnimation(fadeOut);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only tablets refresh the density and screen size here, then put the flipper back on the
		// current page and call setWillTextureDestroy.
		if (isLgTab || isTab) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			dpi = getResources().getDisplayMetrics().densityDpi;
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();

			viewFlipper.moveTo(currentIndex);
			viewFlipper.setWillTextureDestroy();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the parsed article list to the next instance, which picks it up in init through
		// getLastNonConfigurationInstance.
		return articles;
	}

}
