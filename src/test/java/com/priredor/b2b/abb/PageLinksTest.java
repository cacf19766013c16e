/*
 * Drives the viewer's first page through link taps, the toolbar share buttons, the image viewer
 * and the Kakao share popup under Robolectric, checking which intent or overlay each one produces.
 * Every test starts from Host.prepare and an index opened on entry 0, and expects the page's files
 * in folder 106 under the content directory. touchLink hands a URL to the page's WebViewClient as
 * a tap would, checks that the function code reached the shared log WebView, and returns the next
 * started intent. overlayUrl reads the overlay a link placed on top of the viewer container and
 * closes it through its own button.
 */
package com.priredor.b2b.abb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.priredor.b2b.abb.components.WebPageViewer;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URLEncoder;

/**
 * J15 to J18: a page's links by functioncode, the share buttons, the image viewer and the
 * KakaoTalk share.
 */
@RunWith(RobolectricTestRunner.class)
public class PageLinksTest {
	/**
	 * Every tapped URL is this prefix plus a function code and further query parameters; the code
	 * chooses what the viewer does with the link.
	 */
	private static final String LINK = "http://infolink.example/link?functioncode=";
	private ViewerActivity viewer;
	private File volumeDir;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		// The page opened here logs as articleid=10602, and its relative links resolve against
		// folder 106.
		viewer = IndexViewerTest.openViewer(IndexViewerTest.openIndex(), 0);
		volumeDir = new File(BaseWindowActivity.contentDir, "106");
	}

	/** The engine reports a tapped link to the page's client. */
	private Intent touchLink(String url) {
		WebPageViewer page = IndexViewerTest.currentPage(viewer);
		// Feeding the URL straight to the client's shouldOverrideUrlLoading acts as the tap; its
		// return value is ignored and only the side effects are checked.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		// The log URL must carry the same function code followed by &, so a tapped code of 1
		// cannot be satisfied by a log of functioncode=10& or 11&.
		assertTrue(shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl().startsWith(
				"http://infolink.example/log/function.asp?articleid=10602&functioncode=" + functionCode(url) + "&"));
		// The result can be null; the plain-link check in linksByFunctionCode asserts exactly
		// that.
		return Host.nextStarted(viewer);
	}

	private static String functionCode(String url) {
		// Gives the decoded functioncode parameter, e.g. "4" for LINK + "4&title=...", and null
		// when the URL has none.
		return android.net.Uri.parse(url).getQueryParameter("functioncode");
	}

	/** The overlay's page after a link opened it; the overlay is closed again. */
	private String overlayUrl() {
		ViewGroup container = (ViewGroup) viewer.findViewById(R.id.viewer_container);
		// The overlay is expected as the container's last child, above the page views.
		View site = container.getChildAt(container.getChildCount() - 1);
		assertTrue(site instanceof OpenSiteLayout);
		String url = shadowOf((WebView) site.findViewById(R.id.webview)).getLastLoadedUrl();
		// The overlay is closed through its own button before returning, so every overlay this
		// test opens is also closed by it.
		site.findViewById(R.id.btn_close).performClick();
		return url;
	}

	@Test
	public void linksByFunctionCode() throws Exception {
		// Code 1 plays a volume file: the relative link is resolved against folder 106 and sent
		// out as a file URL with a video MIME type.
		Intent video = touchLink(LINK + "1&link=movie.mp4");
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/*", video.getType());
		assertEquals("file://" + new File(volumeDir, "movie.mp4").getAbsolutePath(), video.getDataString());

		// Codes 2, 3 and 6 all show an absolute web address in the in-app overlay rather than in
		// an outside app.
		for (String code : new String[] { "2", "3", "6" }) {
			touchLink(LINK + code + "&link=http://infolink.example/site/index.html");
			assertEquals("http://infolink.example/site/index.html", overlayUrl());
		}

		// Code 4 composes an email: link becomes the mailto address, the percent-encoded title
		// arrives decoded as the subject, and text names a file in the volume folder whose
		// contents become the body.
		Intent email = touchLink(LINK + "4&title=%EC%82%AC%EB%B3%B4&text=share.txt&link=editor@infolink.example");
		assertEquals("mailto:editor@infolink.example", email.getDataString());
		assertEquals("사보", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("2026년 11월호 사보가 나왔습니다.", email.getStringExtra(Intent.EXTRA_TEXT));
		// A path that climbs out of folder 106 into 105 must give an empty body instead of that
		// file's text.
		email = touchLink(LINK + "4&text=../105/share.txt&link=editor@infolink.example");
		assertEquals("a file outside the volume is not read", "", email.getStringExtra(Intent.EXTRA_TEXT));

		// Code 5 hands the image's absolute path, as the path extra, to ImageViewActivity.
		Intent image = touchLink(LINK + "5&link=images/photo.png");
		assertEquals(ImageViewActivity.class.getName(), image.getComponent().getClassName());
		assertEquals(new File(volumeDir, "images/photo.png").getAbsolutePath(), image.getStringExtra("path"));

		// Code 7 takes a link already written as mailto, and although no text file is named, a
		// body is still set.
		Intent survey = touchLink(LINK + "7&title=%EC%84%A4%EB%AC%B8&link=mailto:survey@infolink.example");
		assertEquals("mailto:survey@infolink.example", survey.getDataString());
		assertEquals("2026년 11월호 설문에 답해 주세요.", survey.getStringExtra(Intent.EXTRA_TEXT));

		// Code 8 opens a relative page of the volume in the overlay as a file URL.
		touchLink(LINK + "8&link=extra.html");
		assertEquals("file://" + volumeDir + "/extra.html", overlayUrl());

		// Codes 9 and 10 both hand the address unchanged to an outside viewer through ACTION_VIEW.
		for (String code : new String[] { "9", "10" }) {
			Intent browser = touchLink(LINK + code + "&link=http://infolink.example/site/index.html");
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("http://infolink.example/site/index.html", browser.getDataString());
		}

		// Code 11 reads share.txt and passes its text as the msg extra to KaKaoDialogActivity.
		Intent kakao = touchLink(LINK + "11&text=share.txt&link=share");
		assertEquals(KaKaoDialogActivity.class.getName(), kakao.getComponent().getClassName());
		assertEquals("2026년 11월호 사보가 나왔습니다.", kakao.getStringExtra("msg"));

		touchLink(LINK + "12&link=http://infolink.example/site/event.html");
		// Code 12 appends a deviceid of exactly 32 uppercase hex digits to the overlay page's
		// address.
		assertTrue(overlayUrl().matches("http://infolink\\.example/site/event\\.html\\?deviceid=[0-9A-F]{32}"));

		Intent facebook = touchLink(LINK + "14&link=http://infolink.example/site/facebook.html");
		assertEquals("http://infolink.example/site/facebook.html", facebook.getDataString());

		// Code 15 puts the text of share.txt, URL-encoded as UTF-8, into the tweet intent's text
		// parameter.
		Intent twitter = touchLink(LINK + "15&text=share.txt&link=share");
		assertEquals("http://twitter.com/intent/tweet?text=" + URLEncoder.encode("2026년 11월호 사보가 나왔습니다.", "utf-8"), twitter.getDataString());

		WebPageViewer page = IndexViewerTest.currentPage(viewer);
		for (String plain : new String[] { "http://infolink.example/site/index.html?page=2", "http://infolink.example/site/index.html?print" }) {
			// The client is called directly rather than through touchLink, whose log assertion
			// expects a function code that these links lack.
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, plain);
			assertNull("a link without a function code does nothing", Host.nextStarted(viewer));
		}
	}

	@Test
	public void shareButtons() throws Exception {
		// The toolbar Facebook button opens a fixed share page in an outside viewer.
		viewer.findViewById(R.id.btn_facebook).performClick();
		assertEquals("http://infolink.example/site/facebook_share.html", Host.nextStarted(viewer).getDataString());
		// After Host.network(-1) the same button shows the not-connected message and starts
		// nothing.
		Host.network(-1);
		viewer.findViewById(R.id.btn_facebook).performClick();
		assertTrue(LibraryPhoneTest.latestMessage().startsWith("네트워크에 연결되어 있지 않습니다."));
		assertEquals(null, Host.nextStarted(viewer));

		// With network(-1) still in force, the Twitter button starts its intent anyway; its text
		// is a fixed phrase plus the install URL string resource.
		viewer.findViewById(R.id.btn_twitter).performClick();
		String text = "사보를 앱에서 만나보세요. " + viewer.getString(R.string.infomation_app_intall_url);
		assertEquals("http://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "utf-8"), Host.nextStarted(viewer).getDataString());

		viewer.findViewById(R.id.btn_kakao).performClick();
		// The Kakao button sends the kakao_contents string as msg, not the text of share.txt.
		assertEquals(viewer.getString(R.string.kakao_contents), Host.nextStarted(viewer).getStringExtra("msg"));

		// btnFacebook, unlike btn_facebook, logs menucode 6 and shows the Facebook page in the
		// overlay instead of an outside app.
		viewer.findViewById(R.id.btnFacebook).performClick();
		assertTrue(shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl().contains("menucode=6&"));
		assertEquals("http://infolink.example/site/facebook.html", overlayUrl());
	}

	@Test
	public void imageViewerShowsTheFileAndCloses() throws Exception {
		Intent open = touchLink(LINK + "5&link=images/photo.png");
		// The intent from code 5 is given to a freshly built ImageViewActivity, so the path extra
		// is read as the app would read it.
		ImageViewActivity images = Robolectric.buildActivity(ImageViewActivity.class, open).setup().get();
		FrameLayout layout = (FrameLayout) images.findViewById(R.id.imageViewerLayout);
		// The zoom view is taken as the layout's last child.
		ImageViewTouch image = (ImageViewTouch) layout.getChildAt(layout.getChildCount() - 1);
		// The loaded bitmap must be 400 pixels wide; a drawable that never loaded fails here
		// instead.
		assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		images.findViewById(R.id.btnClose).performClick();
		assertTrue(images.isFinishing());
	}

	@Test
	public void kakaoShareSendsTheMessageWithTheAppButton() throws Exception {
		Intent open = touchLink(LINK + "11&text=share.txt&link=share");
		KaKaoDialogActivity kakao = Robolectric.buildActivity(KaKaoDialogActivity.class, open).setup().get();
		assertEquals("2026년 11월호 사보가 나왔습니다.", ((TextView) kakao.findViewById(R.id.kakao_message)).getText().toString());
		// The popup width must equal 300 dp converted at the current density, e.g. 300 pixels at
		// density 1.0 or 600 at 2.0.
		assertEquals("the popup keeps its width", (int) (300 * kakao.getResources().getDisplayMetrics().density), kakao.findViewById(R.id.kakao_popup).getWidth());
		// btnKaKao builds the message and starts a view intent with the kakaolink scheme, whose
		// query carries text and appbutton.
		kakao.findViewById(R.id.btnKaKao).performClick();
		Intent sent = Host.nextStarted(kakao);
		assertNotNull(sent);
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("kakaolink", sent.getData().getScheme());
		assertEquals("2026년 11월호 사보가 나왔습니다.", sent.getData().getQueryParameter("text"));
		assertEquals(kakao.getString(R.string.kakao_btn_applink), sent.getData().getQueryParameter("appbutton"));
		// A second press must send an identical message, so the button stays usable after one
		// send.
		kakao.findViewById(R.id.btnKaKao).performClick();
		Intent again = Host.nextStarted(kakao);
		assertNotNull("a second send goes out too", again);
		assertEquals(sent.getData(), again.getData());
		kakao.findViewById(R.id.btnClose).performClick();
		assertTrue(kakao.isFinishing());
	}
}
