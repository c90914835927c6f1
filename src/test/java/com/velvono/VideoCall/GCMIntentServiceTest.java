/*
 * Checks how GCMIntentService handles the two intents GCM delivers: a message must start the call
 * activity and post a notification, and a registration id must be stored and handed to the call
 * page, whether the page is already running or starts later. deliver() builds the intent, runs the
 * service on it once, then idles the main looper so anything the service posted has run before the
 * asserts.
 */
package com.velvono.VideoCall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.velvono.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
	private Application app;

	@Before
	public void setUp() {
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	private void deliver(String action, String... extras) {
		Intent intent = new Intent(action);
		// Extras are read as alternating key and value, e.g. "title", "Kim" puts title=Kim; an odd
		// count would read past the array's end.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		// create() then handleIntent() runs onHandleIntent on the test thread, where
		// GCMBaseIntentService routes RECEIVE to onMessage and REGISTRATION to onRegistered.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		CallScreen.idle();
	}

	@Test
	public void aMessageOpensTheCallScreenAndNotifies() {
		deliver("com.google.android.c2dm.intent.RECEIVE", "title", "Kim", "msg", "is calling", "uri", "call/12");
		Intent call = shadowOf(app).getNextStartedActivity();
		// The uri extra gets a tvcall: prefix to become the activity's data: call/12 turns into
		// tvcall:call/12.
		assertEquals("tvcall:call/12", call.getDataString());
		assertEquals(VelvonoActivity.class.getName(), call.getComponent().getClassName());

		// The call notification is looked up under id 0.
		Notification notify = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		assertEquals(R.drawable.icon, notify.icon);
		assertEquals("is calling", notify.tickerText);
		assertEquals("Kim", shadowOf(notify).getContentTitle());
		assertEquals("is calling", shadowOf(notify).getContentText());
		assertTrue((notify.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertTrue((notify.defaults & Notification.DEFAULT_SOUND) != 0);
		assertArrayEquals(new long[] { 0, 1000, 500, 1000 }, notify.vibrate);
		// filterEquals compares action, data, type, class, package and categories but not extras,
		// so the notification must open the same call as the started activity.
		assertTrue(call.filterEquals(shadowOf(notify.contentIntent).getSavedIntent()));
	}

	@Test
	public void aRegistrationReachesTheRunningCallScreen() {
		// The screen is already running when the id arrives, so the id must reach it as a
		// javascript call on the page.
		CallScreen screen = new CallScreen(null);
		deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "REG1");
		assertEquals("REG1", GCMRegistrar.getRegistrationId(app));
		assertEquals("javascript:app('reg:REG1')", screen.lastPage());
		// trycon reloads the call page, whose and= parameter must now begin with the id, e.g.
		// &and=REG1:<line number>:.
		screen.tvs("tvs:sys:trycon");
		assertTrue(screen.lastPage().contains("&and=REG1:" + Device.LINE_NUMBER + ":"));
	}

	@Test
	public void aStoredRegistrationIsUsedAtStart() {
		// No screen exists yet, so the id can only be stored; the screen started next must pick it
		// up at start.
		deliver("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "REG2");
		assertTrue(new CallScreen(null).lastPage().contains("&and=REG2:"));
		assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent("onRegistered from GCM")).size());
	}
}
