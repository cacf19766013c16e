/*
 * Checks push handling under Robolectric: registration when the library starts, and the handling
 * of an incoming push message. Registration is followed from the service intent the library's
 * start produces, through GCMIntentService, to the backend request that carries the token; the
 * next start is expected to send the stored id again while a progress dialog is shown. A message
 * is delivered by starting GCMIntentService with a RECEIVE intent, after which the test follows
 * the notification, the wake locks, the CustomDialog popup with its keyguard handling, and both of
 * its buttons.
 */
package com.priredor.b2b.abb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.Callable;

/**
 * J8 push registration from the library's start, and J19 a push message.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.prepare();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Waits for exactly the given number of registration requests for token; because the test is
	 * for equality, an extra request does not satisfy the wait either.
	 */
	private static void waitForRegistration(final String token, final int times) throws Exception {
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Host.count("POST /push/register.asp appID=abb&tokenID=" + token + "&") == times;
			}
		}, 5000);
	}

	@Test
	public void registersThroughTheServiceThenSendsTheKnownIdOnTheNextStart() throws Exception {
		Host.launchLibrary();
		// Starting the library leads to registration; the next started service is the REGISTRATION
		// intent addressed to the app's GCMIntentService, already carrying the new id.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		String token = registration.getStringExtra("registration_id");
		// Until the service has handled that intent, the stored id is still empty.
		assertEquals("", GCMRegistrar.getRegistrationId(app));

		// startCommand runs onHandleIntent, which stores the id and calls onRegistered; the first
		// registration request for the token must then reach the backend.
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		waitForRegistration(token, 1);
		assertEquals(token, GCMRegistrar.getRegistrationId(app));

		// On the second start the id is already stored; the token is posted a second time while a
		// ProgressDialog is shown.
		Host.launchLibrary();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		waitForRegistration(token, 2);
		// The progress dialog must close by itself after that second registration.
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		}, 5000);
	}

	@Test
	public void messageNotifiesAndShowsTheDialog() throws Exception {
		// Only message reaches the notification text; despite the ticker extra, the ticker and the
		// title both come out as InfoLink.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.putExtra("message", "새 사보가 나왔습니다.");
		message.putExtra("ticker", "사보");
		Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.idleUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(manager).getNotification(1) != null;
			}
		}, 5000);
		// The latest wake lock after the notification appears is taken as the one held for the
		// message.
		PowerManager.WakeLock messageLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(messageLock.isHeld());
		// After the clock is advanced by 6000 that lock must be released, so it is held for a
		// limited time only.
		Host.advance(6000);
		assertFalse("the message's wake lock lets go", messageLock.isHeld());
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("InfoLink", notification.tickerText.toString());
		assertEquals("InfoLink", shadowOf(notification).getContentTitle().toString());
		assertEquals("새 사보가 나왔습니다.", shadowOf(notification).getContentText().toString());

		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(CustomDialog.class.getName(), popup.getComponent().getClassName());
		ActivityController<CustomDialog> shown = Robolectric.buildActivity(CustomDialog.class, popup).setup();
		CustomDialog dialog = shown.get();
		// The shadow of a keyguard lock exposes its enabled state, which the popup is expected to
		// switch off while it shows.
		ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(keyguard.isEnabled());
		assertEquals("InfoLink", ((TextView) dialog.findViewById(R.id.msgTitle)).getText().toString());
		assertEquals("새 사보가 나왔습니다.", ((TextView) dialog.findViewById(R.id.msgText)).getText().toString());
		// The popup width must equal 280 dp converted at the current density, e.g. 280 pixels at
		// density 1.0 or 420 at 1.5.
		assertEquals("the popup keeps its width", (int) (280 * dialog.getResources().getDisplayMetrics().density), ((View) dialog.findViewById(R.id.msgText).getParent()).getWidth());
		// Confirm must start ABBActivity and finish the popup.
		dialog.findViewById(R.id.BtnConfirm).performClick();
		assertEquals(ABBActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dialog.isFinishing());
		// The wake lock and keyguard are checked only after destroy, since that is where the popup
		// must release the one and re-enable the other.
		shown.pause().stop().destroy();
		assertFalse("the popup's wake lock is released", ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue("the keyguard is back", keyguard.isEnabled());

		// A second popup built from the same intent tests Cancel, which finishes without starting
		// anything.
		dialog = Robolectric.buildActivity(CustomDialog.class, popup).setup().get();
		dialog.findViewById(R.id.BtnCancel).performClick();
		assertTrue(dialog.isFinishing());
		assertFalse(shadowOf(dialog).getNextStartedActivity() != null);
	}
}
