/*
 * Tests the splash activity ABBActivity as the launcher starts it: which intro movie it picks for
 * a phone or a tablet, when it moves on to LibraryActivity, and which requests it makes on launch.
 * Each test builds the activity through Robolectric after Host.prepare and moves time with
 * Host.advance, so that a movie's completion and the timeout can be told apart. Backend traffic is
 * judged as the change in Host.count from a baseline taken before the launch.
 */
package com.priredor.b2b.abb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import com.priredor.b2b.abb.components.PageCoverFlow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * J1: the splash screen as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Before
	public void setUp() throws Exception {
		Host.prepare();
	}

	private String moviePlayed(ABBActivity splash) {
		MyVideoView movie = (MyVideoView) splash.findViewById(R.id.logoMovie);
		// Reads the URI the splash gave its MyVideoView, through the VideoView shadow.
		return shadowOf(movie).getVideoURIString();
	}

	@Test
	public void phonePlaysPhoneMovieAndOpensLibraryWhenItEnds() throws Exception {
		ABBActivity splash = Robolectric.buildActivity(ABBActivity.class).setup().get();
		// Default qualifiers give a phone, so abb_320_460 is expected, as an android.resource URI
		// built from the package name and the resource id.
		assertEquals(Uri.parse("android.resource://com.priredor.b2b.abb/" + R.raw.abb_320_460).toString(), moviePlayed(splash));
		// The launch must also create a .nomedia file in the content directory.
		assertTrue(new File(BaseWindowActivity.contentDir, ".nomedia").exists());

		MyVideoView movie = (MyVideoView) splash.findViewById(R.id.logoMovie);
		// Firing the completion listener by hand ends the movie; the short advance then lets the
		// library start.
		shadowOf(movie).getOnCompletionListener().onCompletion(null);
		Host.advance(10);
		Intent next = Host.nextStarted(splash);
		assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
		// Advancing past the timeout must not start the library a second time once the movie's end
		// already did.
		Host.advance(6000);
		assertNull("the timeout does not open the library a second time", Host.nextStarted(splash));
		assertTrue(splash.isFinishing());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void tabletPlaysTabletMovieAndOpensLibraryAfterSixSeconds() throws Exception {
		ABBActivity splash = Robolectric.buildActivity(ABBActivity.class).setup().get();
		assertTrue(BaseWindowActivity.isTab);
		// With w800dp-h1280dp the splash sets isTab and plays abb_800_1280; with no completion the
		// library opens on the timeout, not at 5900 but by 6100.
		assertEquals(Uri.parse("android.resource://com.priredor.b2b.abb/" + R.raw.abb_800_1280).toString(), moviePlayed(splash));
		Host.advance(5900);
		assertNull(Host.nextStarted(splash));
		Host.advance(200);
		assertEquals(LibraryActivity.class.getName(), Host.nextStarted(splash).getComponent().getClassName());
	}

	@Test
	public void wifiOnlyDeviceWithWifiDownStartsWithoutTheList() throws Exception {
		// With Host.network(-1) and the mobile network info removed, the phone movie still plays
		// but no magazine list is requested.
		Host.network(-1);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		final int lists = Host.count("GET /content/magazine.xml");
		ABBActivity splash = Robolectric.buildActivity(ABBActivity.class).setup().get();
		assertEquals(Uri.parse("android.resource://com.priredor.b2b.abb/" + R.raw.abb_320_460).toString(), moviePlayed(splash));
		// Equality with the baseline shows the launch made no list request.
		assertEquals(lists, Host.count("GET /content/magazine.xml"));
	}

	/**
	 * Waits until exactly count install logs have reached the backend.
	 */
	private static void waitForInstallLogs(final int count) throws Exception {
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Host.count("POST /log/install.asp") == count;
			}
		}, 5000);
	}

	@Test
	public void onlineLaunchLogsInstallOnceAndShowsTheServersVolumes() throws Exception {
		final int installs = Host.count("POST /log/install.asp");
		final int lists = Host.count("GET /content/magazine.xml");
		ABBActivity splash = Robolectric.buildActivity(ABBActivity.class).setup().get();
		// The open log goes through the shared log WebView with devicetype=4 and the device model.
		assertEquals("http://infolink.example/log/open.asp?devicetype=4&model=" + Build.MODEL,
				shadowOf(BaseWindowActivity.logWebView).getLastLoadedUrl());
		waitForInstallLogs(installs + 1);
		assertTrue(Host.count("GET /content/magazine.xml") > lists);
		// The downloaded list must have been written to volumeFile.
		assertTrue(BaseWindowActivity.volumeFile.length() > 0);
		String install = "";
		// Keeps the last install request recorded, whose body must name a phone and the model.
		for (String request : Host.server().requests()) {
			if (request.startsWith("POST /log/install.asp")) {
				install = request;
			}
		}
		assertTrue(install, install.contains("deviceType=phone") && install.contains("deviceModel=" + Build.MODEL));

		// A second launch must not log the install again; the half-second sleep gives a background
		// request time to appear if one were sent.
		Robolectric.buildActivity(ABBActivity.class).setup();
		Thread.sleep(500);
		assertEquals("no install log on the second launch", installs + 1, Host.count("POST /log/install.asp"));

		MyVideoView movie = (MyVideoView) splash.findViewById(R.id.logoMovie);
		shadowOf(movie).getOnCompletionListener().onCompletion(null);
		Host.advance(10);
		// The completion starts LibraryActivity, which is created here and watched until its
		// volumes list is filled.
		final LibraryActivity library = Host.start(Host.nextStarted(splash));
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return library.volumes != null;
			}
		}, 5000);
		Host.advance(100);
		// Six volumes are served, and the cover flow must open on index 5, the last and newest.
		assertEquals(6, library.volumes.size());
		PageCoverFlow flow = LibraryPhoneTest.pager(library, R.id.coverFlowLayout);
		assertEquals(6, flow.getAdapter().getCount());
		assertEquals("the newest volume first", 5, flow.getCurrentItem());
	}

	@Test
	public void installLogTheServerDidNotAcceptIsSentOnTheNextLaunch() throws Exception {
		final int installs = Host.count("POST /log/install.asp");
		String model = Build.MODEL;
		// With an empty model no install request is sent and no install.txt marker is written, so
		// the next launch, with the model restored, must send the log.
		ShadowBuild.setModel("");
		ABBActivity splash = Robolectric.buildActivity(ABBActivity.class).setup().get();
		Thread.sleep(500);
		assertEquals(installs, Host.count("POST /log/install.asp"));
		assertTrue("no install marker", !new File(splash.getFilesDir(), "install.txt").exists());

		ShadowBuild.setModel(model);
		Robolectric.buildActivity(ABBActivity.class).setup();
		waitForInstallLogs(installs + 1);
	}
}
