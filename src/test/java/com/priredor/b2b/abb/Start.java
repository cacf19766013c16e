/*
 * Walks the app from its launcher activity through every activity it starts, writing a PNG of each
 * screen. Each pass advances the scheduler by 100 and sleeps 50 ms so background work can finish.
 * Once a screen has gone 2500 ms of wall time without starting another activity, it is drawn and
 * any intro video on it is marked finished. When the current activity starts another with an
 * explicit component, that one is built, becomes current and restarts the quiet timer; the walk
 * ends after 8000 ms with no new activity.
 */
package com.priredor.b2b.abb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user would, under Robolectric: the launcher activity from the manifest, then
 * every activity the app asks for. The host's part is played here: a device identity, Wi-Fi on,
 * the intro movie's completion. A PNG of each screen goes to target/screens/. A tablet is started
 * with -Dqualifiers=w800dp-h1280dp-mdpi.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		// -Dqualifiers changes the device configuration before any activity is built; an empty
		// value keeps Robolectric's default.
		String qualifiers = System.getProperty("qualifiers", "");
		if (!qualifiers.equals("")) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		Host.server();
		Host.device(ConnectivityManager.TYPE_WIFI);
		File screens = new File("target/screens");
		screens.mkdirs();

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher class is loaded by name from the manifest's launch intent, so the walk
		// begins where a user's tap would.
		Activity current = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		int screen = 1;
		long quietSince = System.currentTimeMillis();
		boolean shot = false;
		while (System.currentTimeMillis() - quietSince < 8000) {
			Host.advance(100);
			Thread.sleep(50);
			if (!shot && System.currentTimeMillis() - quietSince > 2500) {
				// Files are numbered in order of appearance, e.g. 1-ABBActivity.png, then
				// 2-LibraryActivity.png.
				snapshot(current, new File(screens, screen++ + "-" + current.getClass().getSimpleName() + ".png"));
				shot = true;
				VideoView movie = findVideo(current.getWindow().getDecorView());
				if (movie != null) {
					// Firing the completion by hand lets a screen that waits for its movie move
					// on.
					shadowOf(movie).getOnCompletionListener().onCompletion(null);
				}
			}
			Intent next = Host.nextStarted(current);
			// Intents without a component name no activity to build and are skipped.
			if (next != null && next.getComponent() != null) {
				// A screen left before 2500 ms still gets its picture before it is replaced.
				if (!shot) {
					snapshot(current, new File(screens, screen++ + "-" + current.getClass().getSimpleName() + ".png"));
				}
				current = Host.start(next);
				quietSince = System.currentTimeMillis();
				shot = false;
			}
		}
		System.out.println("Screens written to " + screens.getAbsolutePath());
	}

	private static VideoView findVideo(View view) {
		if (view instanceof VideoView) {
			return (VideoView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				VideoView found = findVideo(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void snapshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size; a zero width or height would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + file);
	}
}
