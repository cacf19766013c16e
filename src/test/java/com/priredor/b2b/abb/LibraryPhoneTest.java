/*
 * Drives LibraryActivity on a phone-sized Robolectric device through Host, which prepares state,
 * launches the library, taps views and advances or idles the looper until a condition holds. The
 * static helpers pager, onPage, latestMessage and idleUntilDownloaded are also used by
 * LibraryTabletTest and NoticeTest, so changing them affects those classes too. The tests cover
 * paging between the cover flow and the grid, dropping cached covers, downloading with network
 * checks, cancel, a failed extraction, parsing feeds with bad ids, delete, re-download on a
 * changed pub date, the app version check and the site overlay. Downloads land under
 * BaseWindowActivity.contentDir and covers under coverDir.
 */
package com.priredor.b2b.abb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.priredor.b2b.abb.components.PageCoverFlow;
import com.priredor.b2b.abb.beans.Index;
import com.priredor.b2b.abb.beans.NoticePopup;
import com.priredor.b2b.abb.beans.Reply;
import com.priredor.b2b.abb.beans.Volume;
import com.priredor.b2b.abb.components.Paginator;
import com.priredor.b2b.abb.utils.SharedPreference;
import com.priredor.b2b.abb.utils.FileControl;
import com.priredor.b2b.abb.utils.ViewControl;
import com.priredor.b2b.abb.utils.XMLParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * J2, J4, J5, J6 on a phone: the cover flow and grid pagers, download, delete and open.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPhoneTest {
	/**
	 * Held as a field so anonymous Callables, such as the poll in deleteAsksThenRemovesTheVolume,
	 * can read the launched activity without needing a final local.
	 */
	private LibraryActivity library;

	@Before
	public void setUp() throws Exception {
		// Only the preparation is shared, because some tests must seed cache files or count server
		// requests before they launch the library themselves.
		Host.prepare();
	}

	/** The pager the library put in the layout with layoutId. */
	static PageCoverFlow pager(LibraryActivity library, int layoutId) {
		// The library adds each pager as child 0 of its container layout, so the container id
		// alone finds it; if that child order changes, every caller breaks, including the tablet
		// and notice tests.
		return (PageCoverFlow) ((ViewGroup) library.findViewById(layoutId)).getChildAt(0);
	}

	/** The view with id on the pager's current page. */
	static View onPage(PageCoverFlow pager, int id) {
		// Child order need not match item order, so the current page is found by position instead.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// Pages sit side by side, one pager width apart, so the current page starts at
			// currentItem times width; for example, item 5 on a 480-pixel pager has left 2400.
			if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return page.findViewById(id);
			}
		}
		// When no child is at that offset, layout has not run or a scroll is still moving; callers
		// advance or settle first.
		throw new AssertionError("no current page");
	}

	static String latestMessage() {
		// Reads the text of the most recently shown AlertDialog through its shadow, so a dialog
		// must already have been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void idleUntilDownloaded(final LibraryActivity library, final int index) throws Exception {
		// Polls the volume's isDownloaded flag with a 10000 limit, then advances 100 more so that
		// UI updates posted after the flag flips, such as button groups and dialog visibility,
		// have run before callers assert.
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return library.volumes.get(index).isDownloaded();
			}
		}, 10000);
		Host.advance(100);
	}

	@Test
	public void coverFlowArrowsGridToggleAndCachedCovers() throws Exception {
		// The cover flow opens on the newest of six volumes, item 5, so the next arrow is gone;
		// prev moves to 4, and the extra advance lets that scroll finish before next is tapped.
		library = Host.launchLibrary();
		PageCoverFlow flow = pager(library, R.id.coverFlowLayout);
		assertEquals(5, flow.getCurrentItem());
		assertEquals(View.GONE, library.findViewById(R.id.btnNext).getVisibility());
		Host.tap(library.findViewById(R.id.btnPrev));
		Host.advance(500);
		assertEquals(4, flow.getCurrentItem());
		Host.advance(500);
		Host.tap(library.findViewById(R.id.btnNext));
		Host.advance(500);
		assertEquals(5, flow.getCurrentItem());

		// In the grid the six volumes fill three pages, two per page, and the grid also opens on
		// its last page.
		library.findViewById(R.id.btnGrid).performClick();
		assertEquals(View.VISIBLE, library.findViewById(R.id.libraryArea).getVisibility());
		assertEquals(View.INVISIBLE, library.findViewById(R.id.coverFlowArea).getVisibility());
		PageCoverFlow grid = pager(library, R.id.libraryLayout);
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals(2, grid.getCurrentItem());
		// The Paginator is child 0 of libraryPaginator, and its selected dot follows the grid's
		// current item, as setCurrentItem(0) shows.
		Paginator dots = (Paginator) ((ViewGroup) library.findViewById(R.id.libraryPaginator)).getChildAt(0);
		assertEquals(3, dots.getPageCount());
		assertEquals(2, dots.getSelectedIndex());
		grid.setCurrentItem(0);
		assertEquals(0, dots.getSelectedIndex());
		library.findViewById(R.id.btnFlow).performClick();
		assertEquals(View.VISIBLE, library.findViewById(R.id.coverFlowArea).getVisibility());

		// Covers are fetched in the background into coverDir; a nonempty 106.png shows that the
		// newest volume's cover was written.
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return new File(BaseWindowActivity.coverDir, "106.png").length() > 0;
			}
		}, 5000);
	}

	@Test
	public void coversAreDroppedWhenTheUpdateStampGrows() throws Exception {
		// Seeds the external cache as an earlier run would leave it: an older update stamp, an old
		// 106.png, and a cover that matches no volume.
		File cache = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "infolink");
		File covers = new File(cache, "cover");
		final File stamp = new File(cache, "coverDate/update.txt");
		covers.mkdirs();
		stamp.getParentFile().mkdirs();
		write(stamp, "20250101");
		write(new File(covers, "106.png"), "old");
		final File stale = new File(covers, "stale.png");
		write(stale, "old");

		library = Host.launchLibrary();
		// The library rewrites the stamp with the server's newer value; once the stamp matches,
		// the stale cover must already be gone.
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "20261201".equals(new ViewControl().loadFile(stamp.getPath()));
			}
		}, 5000);
		assertTrue(!stale.exists());
		// The cover whose check found the old stamp deletes them all; 106.png returns with its own request.
		Host.waitForFile(new File(covers, "106.png"));
		// A length equal to the served file shows that 106.png was downloaded again rather than
		// kept from the seed.
		assertEquals("the fresh cover", new File("stubs/www/content/cover/106.png").length(), new File(covers, "106.png").length());
	}

	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/**
	 * Overwrites the file with UTF-8 text; callers create the parent directories first.
	 */
	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void downloadAlertsOfflineAsksOnMobileThenOpens() throws Exception {
		library = Host.launchLibrary();
		PageCoverFlow flow = pager(library, R.id.coverFlowLayout);
		// With network type -1, tapping download shows the offline alert and starts nothing.
		Host.network(-1);
		Host.tap(onPage(flow, R.id.btnDownload));
		assertTrue(latestMessage().startsWith("네트워크에 연결되어 있지 않습니다."));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// On a mobile connection the download waits for confirmation, and the progress dialog
		// stays invisible until the positive button is pressed.
		Host.network(ConnectivityManager.TYPE_MOBILE);
		Host.tap(onPage(flow, R.id.btnDownload));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(latestMessage().startsWith("3G 및 LTE"));
		assertEquals(View.INVISIBLE, library.findViewById(R.id.downloadDialog).getVisibility());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.advance(10);
		idleUntilDownloaded(library, 5);
		// A positive max shows that the progress bar was given a size during the download.
		assertTrue(((android.widget.ProgressBar) library.findViewById(R.id.downloadProgress)).getMax() > 0);

		// The zip is downloaded into contentDir/106, extracted there, and then deleted.
		File volumeDir = new File(BaseWindowActivity.contentDir, "106");
		assertTrue(new File(volumeDir, "index.xml").exists());
		assertTrue(new File(volumeDir, "images/cover_106.png").exists());
		assertFalse("the zip is removed after extraction", new File(volumeDir, "106.zip").exists());
		assertEquals(View.INVISIBLE, library.findViewById(R.id.downloadDialog).getVisibility());
		// A finished download is logged by loading a down.asp URL into the shared logWebView, and
		// the volume's pub date is stored under volumeId_106 so that a later open can compare
		// against it.
		assertTrue(shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl().startsWith("http://infolink.example/log/down.asp?volumeid=106&"));
		assertEquals("2026-11-05", SharedPreference.getSharedPreference(library, "volumeId_106"));
		// The pager is read again from the layout, so the check sees whichever pager is current
		// after the download.
		flow = pager(library, R.id.coverFlowLayout);
		assertEquals(View.VISIBLE, onPage(flow, R.id.btnGroup2).getVisibility());

		// Open shows the full-screen cover first; IndexActivity starts only after the 1500
		// advance, so nothing has started at 10, and volumeIndex carries position 5.
		Host.tap(onPage(flow, R.id.btnOpen));
		Host.advance(10);
		assertEquals(View.VISIBLE, library.findViewById(R.id.fullscreenCover).getVisibility());
		assertNull(Host.nextStarted(library));
		Host.advance(1500);
		Intent index = Host.nextStarted(library);
		assertEquals(IndexActivity.class.getName(), index.getComponent().getClassName());
		assertEquals(5, index.getIntExtra("volumeIndex", -1));
	}

	@Test
	public void gridDownloadStoresThePubDateSoOpenGoesStraightToTheIndex() throws Exception {
		library = Host.launchLibrary();
		library.findViewById(R.id.btnGrid).performClick();
		PageCoverFlow grid = pager(library, R.id.libraryLayout);
		Host.tap(onPage(grid, R.id.btnDownload1));
		assertEquals(View.VISIBLE, library.findViewById(R.id.downloadDialog).getVisibility());
		idleUntilDownloaded(library, 4);
		assertEquals("2026-09-07", SharedPreference.getSharedPreference(library, "volumeId_105"));

		grid = pager(library, R.id.libraryLayout);
		Host.tap(onPage(grid, R.id.btnOpen1));
		Host.advance(10);
		assertNull("no re-download offered", ShadowAlertDialog.getLatestAlertDialog());
		Host.advance(1500);
		assertEquals(IndexActivity.class.getName(), Host.nextStarted(library).getComponent().getClassName());
	}

	@Test
	public void cancelRemovesTheFilesAndSaysSo() throws Exception {
		library = Host.launchLibrary();
		PageCoverFlow flow = pager(library, R.id.coverFlowLayout);
		Host.tap(onPage(flow, R.id.btnDownload));
		final File zip = new File(BaseWindowActivity.contentDir, "106/106.zip");
		Host.waitForFile(zip);
		library.findViewById(R.id.btnCancel).performClick();
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		}, 5000);
		assertEquals("다운로드가 취소되었습니다.", latestMessage());
		assertFalse(new File(BaseWindowActivity.contentDir, "106").exists());
		assertEquals(View.INVISIBLE, library.findViewById(R.id.downloadDialog).getVisibility());
	}

	@Test
	public void anExtractionThatFailsIsReportedAsCanceled() throws Exception {
		File volumeDir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "infolink/106");
		volumeDir.mkdirs();
		File zip = new File(volumeDir, "106.zip");
		write(zip, "no zip");
		// Cleared first because the task reads this shared static flag, which an earlier cancel
		// may have left set.
		BaseWindowActivity.downloadCancel = false;
		// A one-element array lets the anonymous callback record the outcome that the poll reads.
		final String[] outcome = new String[1];
		new FileControl.ExtractContentsData(new ProgressBar(RuntimeEnvironment.getApplication()), zip, new FileControl.OnDownload() {
			public void onCompleted() {
				outcome[0] = "completed";
			}

			public void onCanceled() {
				outcome[0] = "canceled";
			}
		}).execute();
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return outcome[0] != null;
			}
		}, 5000);
		assertEquals("canceled", outcome[0]);
		assertFalse(volumeDir.exists());
	}

	@Test
	public void feedsWithABadVolumeIdAreReadToTheEnd() throws Exception {
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		File volumes = new File(cache, "magazine.xml");
		write(volumes, read("stubs/www/content/magazine.xml").replace("<volumeid>101</volumeid>", "<volumeid></volumeid>"));
		File notice = new File(cache, "popup.xml");
		write(notice, read("stubs/www/notice/popup.xml").replace("<volumeid>105</volumeid>", "<volumeid>new</volumeid>"));
		final Object[] parsed = new Object[2];
		XMLParser parser = new XMLParser(RuntimeEnvironment.getApplication(), new XMLParser.OnParse() {
			public void onParseStart() {
			}

			public void onVolumeParseCompleted(ArrayList<Volume> volumeData) {
				parsed[0] = volumeData;
			}

			public void onIndexParseCompleted(Index indexData) {
			}

			public void onNoticePopupParseCompleted(NoticePopup noticePopup) {
				parsed[1] = noticePopup;
			}

			public void onReplyParseCompleted(ArrayList<Reply> replyData) {
			}
		});
		parser.getVolumeData("file://" + volumes.getAbsolutePath());
		parser.getNoticePopupData("file://" + notice.getAbsolutePath());
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return parsed[0] != null && parsed[1] != null;
			}
		}, 5000);
		ArrayList<?> list = (ArrayList<?>) parsed[0];
		// All six volumes still parse and the next one keeps id 102; the notice's bad id reads as
		// 0, while later fields such as the phone URL are still read.
		assertEquals(6, list.size());
		assertEquals(102, ((Volume) list.get(1)).getVolumeId());
		assertEquals(0, ((NoticePopup) parsed[1]).getVolume_id());
		assertEquals("http://infolink.example/notice/phone.html", ((NoticePopup) parsed[1]).getUrl_phone());
	}

	@Test
	public void deleteAsksThenRemovesTheVolume() throws Exception {
		library = Host.launchLibrary();
		Host.tap(onPage(pager(library, R.id.coverFlowLayout), R.id.btnDownload));
		idleUntilDownloaded(library, 5);

		// Delete asks first, and confirming removes the folder at once, but isDownloaded flips
		// later; the test polls for that before checking the page is back to btnGroup1.
		Host.tap(onPage(pager(library, R.id.coverFlowLayout), R.id.btnDel));
		assertEquals("사보를 삭제하시겠습니까?", latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.advance(10);
		assertEquals("삭제되었습니다.", latestMessage());
		assertFalse(new File(BaseWindowActivity.contentDir, "106").exists());
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !library.volumes.get(5).isDownloaded();
			}
		}, 5000);
		Host.advance(100);
		assertEquals(View.VISIBLE, onPage(pager(library, R.id.coverFlowLayout), R.id.btnGroup1).getVisibility());
	}

	@Test
	public void openWithAChangedPubDateOffersARedownload() throws Exception {
		library = Host.launchLibrary();
		Host.tap(onPage(pager(library, R.id.coverFlowLayout), R.id.btnDownload));
		idleUntilDownloaded(library, 5);
		// A stored pub date that differs from the feed makes open offer an update instead of going
		// to the index.
		SharedPreference.putSharedPreference(library, "volumeId_106", "2026-10-01");

		Host.tap(onPage(pager(library, R.id.coverFlowLayout), R.id.btnOpen));
		assertEquals(library.getString(R.string.dialog_magazine_update_message), latestMessage());
		// Even after the cover delay nothing has started; accepting downloads again, and the
		// feed's date is stored once more.
		Host.advance(1500);
		assertNull(Host.nextStarted(library));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.advance(10);
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "2026-11-05".equals(SharedPreference.getSharedPreference(library, "volumeId_106"));
			}
		}, 10000);
		assertTrue(new File(BaseWindowActivity.contentDir, "106/index.xml").exists());
	}

	@Test
	public void newerServerVersionOffersTheUpdate() throws Exception {
		// Host counts version POSTs; taking the count before launch and waiting for it to rise
		// shows this launch asked.
		final int asked = Host.count("POST /app/version.asp");
		library = Host.launchLibrary();
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Host.count("POST /app/version.asp") > asked;
			}
		}, 5000);
		// The sleep and advance give the response time to arrive, so the null check means no alert
		// was shown rather than not yet.
		Thread.sleep(300);
		Host.advance(100);
		assertNull("the same version asks nothing", ShadowAlertDialog.getLatestAlertDialog());

		// With a newer server version an update alert appears: the negative button opens the
		// market page for the app's package, and the positive button finishes the library.
		Host.server().setAppVersion("1.0.1");
		try {
			library = Host.launchLibrary();
			Host.idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowAlertDialog.getLatestAlertDialog() != null;
				}
			}, 5000);
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(" 업데이트 알림", shadowOf(update).getTitle().toString());
			update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Host.advance(10);
			assertEquals("market://details?id=com.priredor.b2b.abb", Host.nextStarted(library).getDataString());
			update.show();
			update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.advance(10);
			assertTrue(library.isFinishing());
		} finally {
			// Resets the server version so that later tests see the same version again.
			Host.server().setAppVersion(null);
		}
	}

	@Test
	public void siteOverlayOpensWithItsButtonsAndBackClosesIt() throws Exception {
		library = Host.launchLibrary();
		// btnSite logs a menu.asp hit carrying Build.MODEL and adds an OpenSiteLayout as the last
		// child of viewer_container.
		library.findViewById(R.id.btnSite).performClick();
		assertEquals("http://infolink.example/log/menu.asp?menucode=5&devicetype=4&model=" + Build.MODEL,
				shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl());
		ViewGroup container = (ViewGroup) library.findViewById(R.id.viewer_container);
		View site = container.getChildAt(container.getChildCount() - 1);
		assertTrue(site instanceof OpenSiteLayout);
		WebView web = (WebView) site.findViewById(R.id.webview);
		assertEquals("http://infolink.example/site/index.html", shadowOf(web).getLastLoadedUrl());
		// A link routed through the WebViewClient loads in the same WebView.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://infolink.example/site/facebook.html");
		assertEquals("http://infolink.example/site/facebook.html", shadowOf(web).getLastLoadedUrl());
		// History entries are pushed so that back and forward have targets; the toolbar buttons
		// then map to goBack, goForward, reload and loading the home page.
		shadowOf(web).pushEntryToHistory("http://infolink.example/site/index.html");
		shadowOf(web).pushEntryToHistory("http://infolink.example/site/facebook.html");
		site.findViewById(R.id.btn_left).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		site.findViewById(R.id.btn_right).performClick();
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		site.findViewById(R.id.btn_refresh).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		site.findViewById(R.id.btn_home).performClick();
		assertEquals("http://infolink.example/site/index.html", shadowOf(web).getLastLoadedUrl());

		// Back closes only the overlay: the page is blanked, the layout is detached, and the
		// activity keeps running.
		library.onBackPressed();
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		assertTrue(site.getParent() == null);
		assertTrue(!library.isFinishing());
	}
}
