package com.priredor.b2b.abb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * J1: the splash screen as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Before
	public void setUp() {
		Host.device(ConnectivityManager.TYPE_WIFI);
	}

	private String moviePlayed(ABBActivity splash) {
		MyVideoView movie = (MyVideoView) splash.findViewById(R.id.logoMovie);
		return shadowOf(movie).getVideoURIString();
	}

	@Test
	public void phonePlaysPhoneMovieAndOpensLibraryWhenItEnds() throws Exception {
		ABBActivity splash = Robolectric.buildActivity(ABBActivity.class).setup().get();
		assertEquals(Uri.parse("android.resource://com.priredor.b2b.abb/" + R.raw.abb_320_460).toString(), moviePlayed(splash));
		assertTrue(new File(BaseWindowActivity.contentDir, ".nomedia").exists());

		MyVideoView movie = (MyVideoView) splash.findViewById(R.id.logoMovie);
		shadowOf(movie).getOnCompletionListener().onCompletion(null);
		Host.advance(10);
		Intent next = Host.nextStarted(splash);
		assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
		Host.advance(6000);
		assertNull("the timeout does not open the library a second time", Host.nextStarted(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void tabletPlaysTabletMovieAndOpensLibraryAfterSixSeconds() throws Exception {
		ABBActivity splash = Robolectric.buildActivity(ABBActivity.class).setup().get();
		assertTrue(BaseWindowActivity.isTab);
		assertEquals(Uri.parse("android.resource://com.priredor.b2b.abb/" + R.raw.abb_800_1280).toString(), moviePlayed(splash));
		Host.advance(5900);
		assertNull(Host.nextStarted(splash));
		Host.advance(200);
		assertEquals(LibraryActivity.class.getName(), Host.nextStarted(splash).getComponent().getClassName());
	}
}
