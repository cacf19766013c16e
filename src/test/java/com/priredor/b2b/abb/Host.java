/*
 * Gives the Robolectric tests one place to set up the device and backend and to drive the app.
 * prepare resets state before each test, while device and network shape the shadow
 * ConnectivityManager. idleUntil, advance, tap and touch push the main looper and input.
 * launchLibrary chains these to go from the splash activity to a filled library. Tests move
 * between screens with nextStarted followed by start, which turns the intent the app asked for
 * into a running activity.
 */
package com.priredor.b2b.abb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

/**
 * Plays the host's part for the tests and the start: a device identity, the network state, the
 * main looper, and starting the activities the app asks for.
 */
public final class Host {
	private Host() {
	}

	/** The replacement backend, started once per JVM. */
	public static BackendServer server() throws IOException {
		return BackendServer.start();
	}

	/**
	 * Before each test: the backend up, a device on Wi-Fi, and the app's static state that
	 * outlives an activity back at its start (no notice popup due unless a test asks for it).
	 */
	public static void prepare() throws IOException {
		// Called for its effect of starting the backend; the returned server is not needed here.
		server();
		device(ConnectivityManager.TYPE_WIFI);
		// These fields are static, so without this reset a value one test leaves would carry into
		// the next test in the same JVM.
		LibraryActivity.sIsNoticeDialogActivity = false;
		BaseWindowActivity.touchedBtn = null;
		// The zoom test counts its steps from this starting size.
		BaseWindowActivity.fontSize = 16;
	}

	/** How many requests so far start with prefix, e.g. "POST /log/install.asp". */
	public static int count(String prefix) throws IOException {
		// Counts every request since the backend started, not just those since the test began.
		// Tests therefore take a count before an action and compare after, as the reply test does
		// with its save count.
		int n = 0;
		for (String request : server().requests()) {
			if (request.startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}

	/** A device with an ANDROID_ID, on Wi-Fi ({@code ConnectivityManager.TYPE_WIFI}) or mobile. */
	public static void device(int networkType) {
		Context context = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID, so anything the app derives from it is the same in every run.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708");
		network(networkType);
	}

	/** networkType -1 disconnects both Wi-Fi and mobile. */
	public static void network(int networkType) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each call sets both types, so it replaces the earlier state instead of adding to it. For
		// example, network(TYPE_MOBILE) after a Wi-Fi device leaves only mobile connected.
		setConnected(cm, ConnectivityManager.TYPE_WIFI, networkType == ConnectivityManager.TYPE_WIFI);
		setConnected(cm, ConnectivityManager.TYPE_MOBILE, networkType == ConnectivityManager.TYPE_MOBILE);
	}

	private static void setConnected(ConnectivityManager cm, int type, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(type, info);
		// Only a connected type is made the active network. Nothing here clears the active
		// network.
		if (connected) {
			shadowOf(cm).setActiveNetworkInfo(info);
		}
	}

	/** Runs the main looper, with pauses for the app's worker threads, until done says so. */
	public static void idleUntil(Callable<Boolean> done, long millis) throws Exception {
		// The condition is checked after each idle pass, so a condition already true returns after
		// one pass. The timeout is checked only after a false result. The 20 ms sleep gives the
		// app's worker threads time to run, because idle runs only the main looper.
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Advances the main looper's clock, running what falls due. */
	public static void advance(long millis) {
		// idleFor moves the looper's clock forward, so posts delayed by up to millis run without
		// real time passing.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** The next activity that from asked for, or null. */
	public static Intent nextStarted(Activity from) {
		// Each call removes the intent it returns, so successive calls give successive starts, and
		// a call with nothing pending returns null. The back test relies on that null.
		return shadowOf(from).getNextStartedActivity();
	}

	/** Creates, starts and resumes the activity that the intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception {
		ComponentName component = intent.getComponent();
		// The class comes from the intent's component, so an intent that names no component fails
		// here with a NullPointerException.
		Class<T> cls = (Class<T>) Class.forName(component.getClassName());
		// setup runs create, start, postCreate, resume and visible in turn, as a real launch
		// would.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Launches the app, lets the intro movie end, and returns the library once its volumes are shown. */
	public static LibraryActivity launchLibrary() throws Exception {
		ABBActivity splash = Robolectric.buildActivity(ABBActivity.class).setup().get();
		VideoView movie = (VideoView) splash.findViewById(R.id.logoMovie);
		// Calling the movie's completion listener ends the intro at once. advance(10) then runs
		// short delayed posts before the started intent is read.
		shadowOf(movie).getOnCompletionListener().onCompletion(null);
		advance(10);
		final LibraryActivity library = start(nextStarted(splash));
		idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the library's volumes field to be set. The extra 100 ms then runs
				// posts that follow it.
				return library.volumes != null;
			}
		}, 5000);
		advance(100);
		return library;
	}

	/** A finger down and up at the middle of view, delivered to its window as the system would. */
	public static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The point is in window coordinates because the events go to the root view and reach the
		// target through normal hit testing. For example, a view at (20, 40) sized 100 by 50 is
		// tapped at (70, 65).
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y);
		touch(view.getRootView(), MotionEvent.ACTION_UP, x, y);
	}

	/** One motion event at window point x, y. */
	public static void touch(View root, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down and up each take the current uptime, so a tap has almost no duration. The obtained
		// event is recycled after dispatch, so it must not be kept.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Waits, without running the main looper, until file has stopped growing. */
	public static void waitForFile(File file) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		long length = -1;
		// Loops until two reads 300 ms apart agree on a length above 0. The first pass always runs
		// because length starts at -1. A file that never appears, or stays empty, throws after 5
		// s.
		while (length != file.length() || length <= 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + file);
			}
			length = file.length();
			Thread.sleep(300);
		}
	}

	/** Plays the draw passes that end a pager's smooth scroll, once its time has passed. */
	public static void settle(View pager) {
		// Scroller reports the scroll as running on the call that reaches its end, so a second
		// call is needed before the pager sees the scroll as finished.
		pager.computeScroll();
		pager.computeScroll();
	}
}
