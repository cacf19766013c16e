/*
 * Covers the notice popup, which the library starts for a result as NotificationDialogActivity
 * when LibraryActivity.sIsNoticeDialogActivity is set before launch. Each test catches that start
 * request, starts the dialog itself through Host.start, acts in it, and hands the dialog's result
 * back to the library with receiveResult; that is how close selects a volume and a download link
 * starts a download. The helpers expect this order: popupOf after launch, then returnResult only
 * once the dialog is finishing.
 */
package com.priredor.b2b.abb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.priredor.b2b.abb.components.PageCoverFlow;
import com.priredor.b2b.abb.utils.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/**
 * J7: the notice popup from the library, its close, "don't show again" and its page links.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	/** The popup's request once the library has made it; other starts on record are passed over. */
	private static ShadowActivity.IntentForResult popupOf(final LibraryActivity library) throws Exception {
		// Polls the started-for-result queue and discards any entry before the popup's, because
		// the library may record other starts first.
		final ShadowActivity.IntentForResult[] popup = new ShadowActivity.IntentForResult[1];
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				for (ShadowActivity.IntentForResult next = shadowOf(library).getNextStartedActivityForResult(); next != null;
						next = shadowOf(library).getNextStartedActivityForResult()) {
					if (next.intent.getComponent().getClassName().equals(NotificationDialogActivity.class.getName())) {
						popup[0] = next;
						return true;
					}
				}
				return false;
			}
		}, 5000);
		// Drains the plain started-activity queue so that later nextStarted checks begin empty.
		while (Host.nextStarted(library) != null) {
		}
		return popup[0];
	}

	private static void returnResult(LibraryActivity library, ShadowActivity.IntentForResult popup, Activity dialog) {
		// The dialog must already be finishing; its result code and intent are delivered to the
		// library as if the popup had returned, and the advance runs the library's handling.
		assertTrue(dialog.isFinishing());
		shadowOf(library).receiveResult(popup.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		Host.advance(10);
	}

	private static void touchLink(Activity dialog, String url) {
		WebView page = (WebView) dialog.findViewById(R.id.wv_event);
		// Links are driven through the WebViewClient's shouldOverrideUrlLoading, where the dialog
		// reads the function code.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	@Test
	public void popupShowsOnceCloseJumpsToTheNewestAndNotAgainIsKept() throws Exception {
		LibraryActivity.sIsNoticeDialogActivity = true;
		LibraryActivity library = Host.launchLibrary();
		ShadowActivity.IntentForResult popup = popupOf(library);
		// With nothing downloaded the type extra is empty, and the popup's volume 105 is selected
		// while it shows.
		assertEquals("", popup.intent.getStringExtra("type"));
		assertEquals("the popup's volume is selected", 105, LibraryActivity.sVolume.getVolumeId());
		PageCoverFlow flow = LibraryPhoneTest.pager(library, R.id.coverFlowLayout);

		NotificationDialogActivity dialog = Host.start(popup.intent);
		assertEquals("http://infolink.example/notice/phone.html", shadowOf((WebView) dialog.findViewById(R.id.wv_event)).getLastLoadedUrl());
		((CheckBox) dialog.findViewById(R.id.chk_not_look)).performClick();
		dialog.findViewById(R.id.btn_confim).performClick();
		returnResult(library, popup, dialog);
		assertEquals(5, flow.getCurrentItem());
		assertEquals(106, LibraryActivity.sVolume.getVolumeId());
		assertEquals("3", SharedPreference.getSharedPreference(library, LibraryActivity.PREFS_KEY_NOTICE_POPUP));

		LibraryActivity.sIsNoticeDialogActivity = true;
		library = Host.launchLibrary();
		// The sleep and advance give the new library time to start a popup if it were going to;
		// the loop then checks every recorded start.
		Thread.sleep(300);
		Host.advance(100);
		for (Intent next = Host.nextStarted(library); next != null; next = Host.nextStarted(library)) {
			assertTrue(!next.getComponent().getClassName().equals(NotificationDialogActivity.class.getName()));
		}
	}

	@Test
	public void pageLinksOfADownloadedVolume() throws Exception {
		// With the popup off, volume 105 is downloaded from the grid, so the next launch passes
		// type ?type=2, which the dialog appends to the notice URL.
		LibraryActivity.sIsNoticeDialogActivity = false;
		LibraryActivity library = Host.launchLibrary();
		library.findViewById(R.id.btnGrid).performClick();
		Host.tap(LibraryPhoneTest.onPage(LibraryPhoneTest.pager(library, R.id.libraryLayout), R.id.btnDownload1));
		LibraryPhoneTest.idleUntilDownloaded(library, 4);

		LibraryActivity.sIsNoticeDialogActivity = true;
		library = Host.launchLibrary();
		ShadowActivity.IntentForResult popup = popupOf(library);
		assertEquals("?type=2", popup.intent.getStringExtra("type"));
		NotificationDialogActivity dialog = Host.start(popup.intent);
		assertEquals("http://infolink.example/notice/phone.html?type=2", shadowOf((WebView) dialog.findViewById(R.id.wv_event)).getLastLoadedUrl());

		String link = "http://infolink.example/link?functioncode=";
		// Function code 4 builds a SENDTO mailto intent with title as the subject and the share
		// text as the body, and logs a function.asp hit.
		touchLink(dialog, link + "4&title=%EC%82%AC%EB%B3%B4&text=share.txt&link=editor@infolink.example");
		Intent email = Host.nextStarted(dialog);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:editor@infolink.example", email.getDataString());
		assertEquals("사보", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("2026년 9월호 사보가 나왔습니다.", email.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl().startsWith("http://infolink.example/log/function.asp?articleid=0&functioncode=4&"));

		// Code 11 starts KaKaoDialogActivity with the same share text in msg.
		touchLink(dialog, link + "11&text=share.txt&link=share");
		Intent kakao = Host.nextStarted(dialog);
		assertEquals(KaKaoDialogActivity.class.getName(), kakao.getComponent().getClassName());
		assertEquals("2026년 9월호 사보가 나왔습니다.", kakao.getStringExtra("msg"));

		// Code 12 opens the link in an OpenSiteLayout inside the dialog, with a 32-hex-digit
		// deviceid appended; back then detaches only that overlay.
		touchLink(dialog, link + "12&link=http://infolink.example/site/event.html");
		ViewGroup container = (ViewGroup) dialog.findViewById(R.id.container_main_event);
		View site = container.getChildAt(container.getChildCount() - 1);
		assertTrue(site instanceof OpenSiteLayout);
		String event = shadowOf((WebView) site.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(event, event.matches("http://infolink\\.example/site/event\\.html\\?deviceid=[0-9A-F]{32}"));
		dialog.onBackPressed();
		assertTrue(site.getParent() == null);
		assertTrue(!dialog.isFinishing());

		touchLink(dialog, "http://infolink.example/site/index.html?page=2");
		assertNull("a link without a function code does nothing", Host.nextStarted(dialog));

		// Code 14 hands the link to an ACTION_VIEW intent.
		touchLink(dialog, link + "14&link=http://infolink.example/site/facebook.html");
		Intent facebook = Host.nextStarted(dialog);
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals("http://infolink.example/site/facebook.html", facebook.getDataString());

		// Code 13 asks before downloading; accepting finishes the dialog, and once the result
		// reaches the library, volume 105 is downloaded, as the down.asp log shows.
		touchLink(dialog, link + "13&link=download");
		assertEquals(dialog.getString(R.string.dialog_msg_download_induce), LibraryPhoneTest.latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.advance(10);
		returnResult(library, popup, dialog);
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				String url = shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl();
				return url != null && url.startsWith("http://infolink.example/log/down.asp?volumeid=105&");
			}
		}, 10000);
	}

	@Test
	@Config(qualifiers = "w640dp-h1000dp-mdpi")
	public void miniTabletHasThePhoneViewsForThePopupAndItsDownload() throws Exception {
		LibraryActivity.sIsNoticeDialogActivity = true;
		LibraryActivity library = Host.launchLibrary();
		assertTrue(BaseWindowActivity.isMiniTab);
		ShadowActivity.IntentForResult popup = popupOf(library);
		assertEquals(105, LibraryActivity.sVolume.getVolumeId());
		NotificationDialogActivity dialog = Host.start(popup.intent);
		touchLink(dialog, "http://infolink.example/link?functioncode=13&link=download");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.advance(10);
		returnResult(library, popup, dialog);
		LibraryPhoneTest.idleUntilDownloaded(library, 4);
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void tabletDownloadFromThePopupOpensTheVolumeDialog() throws Exception {
		LibraryActivity.sIsNoticeDialogActivity = true;
		LibraryActivity library = Host.launchLibrary();
		ShadowActivity.IntentForResult popup = popupOf(library);
		NotificationDialogActivity dialog = Host.start(popup.intent);
		assertEquals("http://infolink.example/notice/pad.html", shadowOf((WebView) dialog.findViewById(R.id.wv_event)).getLastLoadedUrl());
		touchLink(dialog, "http://infolink.example/link?functioncode=13&link=download");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.advance(10);
		returnResult(library, popup, dialog);
		View volumeDialog = library.findViewById(R.id.volumeDialog);
		assertEquals(View.VISIBLE, volumeDialog.getVisibility());
		LibraryPhoneTest.idleUntilDownloaded(library, 4);
		assertEquals(View.VISIBLE, volumeDialog.findViewById(R.id.btnGroup3).getVisibility());
	}
}
