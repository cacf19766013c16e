/*
 * Drives the index and viewer screens end to end under Robolectric. openIndex launches the app,
 * downloads the newest volume and opens its index; openViewer clicks an index row and waits for
 * the viewer's pages. Each test checks what a screen shows and which activity it starts next, read
 * through Host.nextStarted. drag, tapPage and finishLoads do what the WebView engine would
 * otherwise do: give pages a frame, finish their loads and feed them finger-like gestures. The
 * flip test therefore calls finishLoads before each drag.
 */
package com.priredor.b2b.abb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priredor.b2b.abb.components.IndexScrollView;
import com.priredor.b2b.abb.components.PageCoverFlow;
import com.priredor.b2b.abb.components.WebPageViewer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * J11 and J12: a downloaded volume's index, and the viewer's pages, menus and layers.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexViewerTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	/** From the launcher: the newest volume downloaded and opened, its index shown. */
	static IndexActivity openIndex() throws Exception {
		LibraryActivity library = Host.launchLibrary();
		PageCoverFlow flow = LibraryPhoneTest.pager(library, R.id.coverFlowLayout);
		// The cover on screen is the newest volume. Tapping its download button starts the
		// download that idleUntilDownloaded waits on for volume 5.
		Host.tap(LibraryPhoneTest.onPage(flow, R.id.btnDownload));
		LibraryPhoneTest.idleUntilDownloaded(library, 5);
		// The pager is fetched again instead of reused, so the open button is found on the pages
		// as they are after the download.
		flow = LibraryPhoneTest.pager(library, R.id.coverFlowLayout);
		Host.tap(LibraryPhoneTest.onPage(flow, R.id.btnOpen));
		// 1500 ms runs the library's delayed steps before the started intent is read.
		Host.advance(1500);
		return showIndex(Host.nextStarted(library));
	}

	/** Starts the index the library asked for and waits until its list is built. */
	static IndexActivity showIndex(Intent intent) throws Exception {
		final IndexActivity index = Host.start(intent);
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A hidden progress bar is taken as the sign that the list is built. The check is
				// for INVISIBLE, not GONE.
				return index.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE;
			}
		}, 5000);
		return index;
	}

	/** The viewer opened from the index at the article in row; its pages' loads finished. */
	static ViewerActivity openViewer(IndexActivity index, int row) throws Exception {
		LinearLayout list = (LinearLayout) index.findViewById(R.id.indexList);
		// performClick runs the row's click listener directly, with no touch needed.
		list.getChildAt(row).performClick();
		final ViewerActivity viewer = Host.start(Host.nextStarted(index));
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The checks run in order: articles loaded, page layout present, and page layout
				// holding a child, which is the flipper that currentPage reads. The && order keeps
				// a later check from running on a null.
				return viewer.articles != null && viewer.findViewById(R.id.viewPagerLayout) != null
						&& ((ViewGroup) viewer.findViewById(R.id.viewPagerLayout)).getChildCount() > 0;
			}
		}, 5000);
		Host.advance(100);
		return viewer;
	}

	@Test
	public void indexListsTheShownArticlesAndOpensThem() throws Exception {
		IndexActivity index = openIndex();
		assertEquals("2026년 11월호", ((TextView) index.findViewById(R.id.volumeName)).getText().toString());
		assertTrue(((ImageView) index.findViewById(R.id.indexTitle)).getDrawable() != null);
		LinearLayout list = (LinearLayout) index.findViewById(R.id.indexList);
		assertEquals("one column in portrait, index_display N left out", 3, list.getChildCount());
		View first = list.getChildAt(0);
		assertEquals("여는 글", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals(View.VISIBLE, first.findViewById(R.id.iconMovie).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.iconMovie).getVisibility());
		assertTrue(((ImageView) first.findViewById(R.id.indexNo)).getDrawable() != null);

		list.getChildAt(1).performClick();
		Intent viewer = Host.nextStarted(index);
		assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// 5 is the volume that openIndex downloaded.
		assertEquals(5, viewer.getIntExtra("volumeIndex", -1));
		assertEquals("the article's place among all articles", 2, viewer.getIntExtra("pageIndex", -1));

		IndexScrollView scroll = (IndexScrollView) index.findViewById(R.id.indexScrollView);
		// A swipe straight to the scroll view: down at x 250, up at x 100, 150 px leftward within
		// 10 ms. It is expected to start the viewer at pageIndex 0 rather than only scroll.
		scroll.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 100, 0));
		scroll.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(0, Host.nextStarted(index).getIntExtra("pageIndex", -1));

		index.findViewById(R.id.btnLibrary).performClick();
		assertEquals(LibraryActivity.class.getName(), Host.nextStarted(index).getComponent().getClassName());
		// Back is delivered to onKeyUp, so the index handles it on key release and goes to the
		// library just as the library button does.
		index.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(LibraryActivity.class.getName(), Host.nextStarted(index).getComponent().getClassName());
	}

	@Test
	public void indexWithoutAVolumeGoesBackToTheLibrary() throws Exception {
		Host.launchLibrary();
		// The intent carries only an unrelated extra, so the index has no volume to read.
		IndexActivity index = Host.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), IndexActivity.class).putExtra("other", 1));
		assertEquals("잡지정보를 읽을 수 없습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(LibraryActivity.class.getName(), Host.nextStarted(index).getComponent().getClassName());
		// 600 ms runs the delayed finish; until then the activity has not started finishing.
		Host.advance(600);
		assertTrue(index.isFinishing());
	}

	@Test
	public void viewerShowsThePageWithItsMenusZoomAndIndexList() throws Exception {
		ViewerActivity viewer = openViewer(openIndex(), 0);
		assertEquals("여는 글", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		assertEquals("1/3", ((TextView) viewer.findViewById(R.id.paging)).getText().toString());
		assertEquals(0xFF2B4C7E, ((ColorDrawable) viewer.findViewById(R.id.pageTitle).getBackground()).getColor());
		// Page views are logged through the shared logWebView, so the test reads the last URL that
		// view loaded.
		assertTrue(shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl().startsWith("http://infolink.example/log/article.asp?articleid=10602&"));

		View top = viewer.findViewById(R.id.topMenu);
		assertEquals(View.VISIBLE, top.getVisibility());
		WebPageViewer page = currentPage(viewer);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/106/a1.html"));
		// A tap toggles both menus, hiding them here and showing them again on the next tap.
		tapPage(page);
		assertEquals(View.INVISIBLE, top.getVisibility());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.bottomMenu).getVisibility());
		tapPage(page);
		assertEquals(View.VISIBLE, top.getVisibility());

		// From the 16 that prepare set, four zoom-ins end at 22 and six zoom-outs from there end
		// at 10. The page's default font size follows the static value.
		for (int i = 0; i < 4; i++) {
			viewer.findViewById(R.id.btnZoomin).performClick();
		}
		assertEquals(22, BaseWindowActivity.fontSize);
		assertEquals(22, page.getSettings().getDefaultFontSize());
		for (int i = 0; i < 6; i++) {
			viewer.findViewById(R.id.btnZoomout).performClick();
		}
		assertEquals(10, BaseWindowActivity.fontSize);

		viewer.findViewById(R.id.btnList).performClick();
		// menucode in the logged URL tells which control was used: 1 library, 2 index, 3 list, 4
		// replies, as these tests check.
		assertTrue(shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl().contains("menucode=3&"));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.listIndexLayout).getVisibility());
		ListView list = (ListView) viewer.findViewById(R.id.listIndex);
		shadowOf(list).populateItems();
		// populateItems makes the shadow build the list's rows so getChildAt(2) exists. Item 2 is
		// the third article.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.listIndexLayout).getVisibility());
		assertEquals("사람들", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		assertEquals("3/3", ((TextView) viewer.findViewById(R.id.paging)).getText().toString());
		assertEquals("no colour clears the last one", 0x00FFFFFF, ((ColorDrawable) viewer.findViewById(R.id.pageTitle).getBackground()).getColor());
	}

	/**
	 * The engine hands the page the whole gesture, as a WebView's own touch handling does: moves
	 * of at most 30 px each, as a finger's, from fromX to toX.
	 */
	static void drag(WebPageViewer page, float fromX, float toX) {
		Host.touch(page, MotionEvent.ACTION_DOWN, fromX, 200);
		float x = fromX;
		do {
			// Steps of 30 px toward toX, clamped so the last move lands on toX exactly. For
			// example, 300 to 50 moves to 270, 240, 210, 180, 150, 120, 90, 60 and then 50. When
			// fromX equals toX, the do-while still sends one move at the same point, which tapPage
			// relies on.
			x = toX > x ? Math.min(x + 30, toX) : Math.max(x - 30, toX);
			Host.touch(page, MotionEvent.ACTION_MOVE, x, 200);
		} while (x != toX);
		Host.touch(page, MotionEvent.ACTION_UP, toX, 200);
	}

	static void tapPage(WebPageViewer page) {
		drag(page, 150, 150);
		// 500 ms lets what the tap posts run before the menus are checked.
		Host.advance(500);
	}

	/** The ViewFlipper that the viewer put in its page layout. */
	private static ViewGroup flipper(ViewerActivity viewer) {
		return (ViewGroup) ((ViewGroup) viewer.findViewById(R.id.viewPagerLayout)).getChildAt(0);
	}

	static WebPageViewer currentPage(ViewerActivity viewer) {
		ViewGroup flipper = flipper(viewer);
		// The last child is taken as the page on show, and currentPage relies on the flipper
		// keeping it last.
		return (WebPageViewer) flipper.getChildAt(flipper.getChildCount() - 1);
	}

	@Test
	public void backClosesTheLayersInOrderThenGoesToTheIndex() throws Exception {
		ViewerActivity viewer = openViewer(openIndex(), 0);
		viewer.findViewById(R.id.btnList).performClick();
		viewer.findViewById(R.id.btnSite).performClick();
		ViewGroup container = (ViewGroup) viewer.findViewById(R.id.viewer_container);
		View site = container.getChildAt(container.getChildCount() - 1);
		assertTrue(site instanceof OpenSiteLayout);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

		// Each back undoes one layer, in the order checked: list, menus, then site layer. None of
		// these starts an activity; only the fourth back leaves for the index.
		viewer.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.listIndexLayout).getVisibility());
		viewer.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.topMenu).getVisibility());
		viewer.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertTrue(site.getParent() == null);
		assertEquals(null, Host.nextStarted(viewer));
		viewer.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertEquals(IndexActivity.class.getName(), Host.nextStarted(viewer).getComponent().getClassName());
	}

	@Test
	public void menuButtonsLeaveForTheLibraryAndTheIndex() throws Exception {
		ViewerActivity viewer = openViewer(openIndex(), 0);
		viewer.findViewById(R.id.btnIndex).performClick();
		assertTrue(shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl().contains("articleid=10602&menucode=2&"));
		assertEquals(IndexActivity.class.getName(), Host.nextStarted(viewer).getComponent().getClassName());
		viewer.findViewById(R.id.btnLibrary).performClick();
		assertTrue(shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl().contains("menucode=1&"));
		assertEquals(LibraryActivity.class.getName(), Host.nextStarted(viewer).getComponent().getClassName());
		// 600 ms runs the delayed finish after the library is started.
		Host.advance(600);
		assertTrue(viewer.isFinishing());
	}

	/**
	 * Plays the engine's part for each page: it gives the page the frame its layout params ask for
	 * (the host's WebView leaves setFrame to the engine, so its frame stays empty) and finishes
	 * its load; the pages are captured 300 ms later.
	 */
	static void finishLoads(ViewerActivity viewer) {
		ViewGroup flipper = flipper(viewer);
		for (int i = 0; i < flipper.getChildCount(); i++) {
			if (flipper.getChildAt(i) instanceof WebPageViewer) {
				WebPageViewer page = (WebPageViewer) flipper.getChildAt(i);
				// Left and top stay 0, so the frame runs from the origin to the width the layout
				// params ask for and to the flipper's height.
				ReflectionHelpers.setField(View.class, page, "mRight", page.getLayoutParams().width);
				ReflectionHelpers.setField(View.class, page, "mBottom", flipper.getHeight());
				String url = shadowOf(page).getLastLoadedUrl();
				// Pages that never loaded have no URL and are skipped.
				if (url != null) {
					shadowOf(page).getWebViewClient().onPageFinished(page, url);
				}
			}
		}
		// 400 ms covers the 300 ms capture delay.
		Host.advance(400);
	}

	private static String title(ViewerActivity viewer) {
		return ((TextView) viewer.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void dragsFlipPagesAndTheEdgesLeaveOrWrap() throws Exception {
		ViewerActivity viewer = openViewer(openIndex(), 0);
		finishLoads(viewer);
		// A 250 px leftward drag on the first article flips to the next one and logs that
		// article's view.
		drag(currentPage(viewer), 300, 50);
		Host.advance(100);
		assertEquals("현장 탐방", title(viewer));
		assertEquals("2/3", ((TextView) viewer.findViewById(R.id.paging)).getText().toString());
		assertTrue(shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl().contains("articleid=10603&"));

		// Loads are finished again before each drag, because the flip brings in pages that have
		// not been through finishLoads.
		finishLoads(viewer);
		// A rightward drag on the second article flips back to the first.
		drag(currentPage(viewer), 20, 270);
		Host.advance(100);
		assertEquals("여는 글", title(viewer));

		viewer.findViewById(R.id.btnList).performClick();
		ListView list = (ListView) viewer.findViewById(R.id.listIndex);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(2), 2, 2);
		Host.advance(100);
		finishLoads(viewer);
		assertEquals("사람들", title(viewer));
		// A leftward drag past the last article is not flipped. It raises an alert asking to go to
		// the first page, and accepting shows the cover page, which hides the page counter.
		drag(currentPage(viewer), 300, 50);
		assertEquals("첫 번째 페이지로 이동합니다", LibraryPhoneTest.latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.advance(10);
		assertEquals("표지", title(viewer));
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.paging).getVisibility());

		finishLoads(viewer);
		// A rightward drag on the cover leaves the viewer for the index.
		drag(currentPage(viewer), 20, 270);
		assertEquals(IndexActivity.class.getName(), Host.nextStarted(viewer).getComponent().getClassName());
	}

	@Test
	public void repliesAreListedPostedAndCounted() throws Exception {
		final ViewerActivity viewer = openViewer(openIndex(), 1);
		final LinearLayout replies = (LinearLayout) viewer.findViewById(R.id.listReply);
		viewer.findViewById(R.id.btnReplyOpen).performClick();
		assertTrue(shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl().contains("articleid=10603&menucode=4&"));
		Host.advance(1000);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.listReplyLayout).getVisibility());
		final int before = replies.getChildCount();

		// A baseline taken before the clicks, since Host.count covers every request since the
		// backend started.
		final int saves = Host.count("POST /board/article_save.asp");
		viewer.findViewById(R.id.btnAccept).performClick();
		assertEquals("내용을 입력해 주세요.", LibraryPhoneTest.latestMessage());
		// An empty message is refused before any request, so the save count stays the same.
		assertEquals(saves, Host.count("POST /board/article_save.asp"));

		EditText message = (EditText) viewer.findViewById(R.id.replyMessage);
		message.setText("좋은 기사입니다 & 감사");
		// The counter counts characters: the message has 13 with its spaces and ampersand, against
		// a limit of 100.
		assertEquals("13/100", ((TextView) viewer.findViewById(R.id.wordCount)).getText().toString());
		viewer.findViewById(R.id.btnAccept).performClick();
		assertEquals("the post leaves the main thread", "좋은 기사입니다 & 감사", message.getText().toString());
		// The wait is on the row count because the post and the list's refresh happen off the main
		// thread.
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return replies.getChildCount() == before + 1;
			}
		}, 5000);
		assertEquals("등록 되었습니다.", LibraryPhoneTest.latestMessage());
		assertEquals("", message.getText().toString());
		// The new reply is the first row, and the ampersand comes back exactly as typed.
		assertEquals("좋은 기사입니다 & 감사", ((TextView) replies.getChildAt(0).findViewById(R.id.contents)).getText().toString());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-mdpi")
	public void tabletIndexInLandscapeHasTwoColumns() throws Exception {
		LibraryActivity library = Host.launchLibrary();
		// On this screen the volume is opened from a gallery dialog, so the download and open
		// buttons are found on that dialog rather than on a pager.
		View dialog = LibraryTabletTest.openNewestInTheGallery(library);
		dialog.findViewById(R.id.btnDownload).performClick();
		LibraryPhoneTest.idleUntilDownloaded(library, 5);
		dialog.findViewById(R.id.btnOpen).performClick();
		Host.advance(1500);
		IndexActivity index = showIndex(Host.nextStarted(library));
		LinearLayout list = (LinearLayout) index.findViewById(R.id.indexList);
		assertEquals("three articles in two rows", 2, list.getChildCount());
		// Three articles fill the columns row by row. The first row holds two, the second only
		// one, so its column2 is empty.
		assertEquals(1, ((ViewGroup) list.getChildAt(0).findViewById(R.id.column2)).getChildCount());
		assertEquals(0, ((ViewGroup) list.getChildAt(1).findViewById(R.id.column2)).getChildCount());
		// At mdpi the drawable is not scaled for density, so 640 is checked directly against the
		// title image's width.
		assertEquals(640, ((ImageView) index.findViewById(R.id.indexTitle)).getDrawable().getIntrinsicWidth());
	}
}
