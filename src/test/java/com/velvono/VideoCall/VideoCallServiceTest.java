/*
 * Checks the link VideoCallService keeps with a call server: a CallServer built on port 8083
 * collects the id each link sends and can send messages back, which the service turns into call
 * screen starts. Online mode and the id come either from the page's optonline command or from
 * VideoCallService.setId, and connectivity broadcasts start or end links. Links answer
 * asynchronously, so the tests wait with polls and sleeps besides idling the looper, and tearDown
 * turns online off, takes the network away and closes the server so no link lasts into the next
 * test.
 */
package com.velvono.VideoCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvono.stubs.CallServer;
import com.velvono.stubs.Device;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoCallServiceTest {
	private Application app;
	private ConnectivityManager connectivity;
	private CallServer server;

	@Before
	public void setUp() throws Exception {
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		server = new CallServer(8083);
	}

	// Ends the link: online off, the device offline, the server gone
	@After
	public void tearDown() throws Exception {
		// An empty id with online false switches the link off; the broadcast then lets the service
		// see the missing network.
		VideoCallService.setId(app, "", false);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		CallScreen.idle();
		server.close();
	}

	private Intent nextStartedActivity() throws InterruptedException {
		// Up to 100 tries 50 ms apart, about five seconds in all; null if no activity was started.
		for (int i = 0; i < 100; i++) {
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null)
				return started;
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void linkSendsTheIdAndOpensTheCallScreen() throws Exception {
		CallScreen screen = new CallScreen(null);
		// optonline:1 after INIT stores INIT's user id 1001 and the online flag in the tvscall
		// preferences.
		screen.tvs(VelvonoActivityTest.INIT, "tvs:sys:optonline:1");
		SharedPreferences pref = app.getSharedPreferences("tvscall", 0);
		assertEquals("1001", pref.getString("uid", ""));
		assertTrue(pref.getBoolean("optonline", false));

		// A new link first sends the id; a message from the server then starts the call activity.
		assertEquals("1001", server.ids.poll(5, TimeUnit.SECONDS));
		server.send("call/12");
		Intent call = nextStartedActivity();
		assertEquals("tvcall:call/12", call.getDataString());
		screen.controller.newIntent(call);
		CallScreen.idle();
		// Passed to the running screen, the call reaches the page as noti:call/12.
		assertEquals("javascript:app('noti:call/12')", screen.lastPage());
	}

	@Test
	public void goingOnlineLinksWithTheLineNumberWhenNoIdIsStored() throws Exception {
		// With no id in memory and online stored as on, a network broadcast links with the line
		// number in national form: "0" plus the number without its first three characters, e.g.
		// +821099998888 gives 01099998888.
		ReflectionHelpers.setStaticField(VideoCallService.class, "m_uid", "");
		app.getSharedPreferences("tvscall", 0).edit().putBoolean("optonline", true).commit();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		CallScreen.idle();
		assertEquals("0" + Device.LINE_NUMBER.substring(3), server.ids.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void onlineTurnedOnAfterANetworkChangeLinks() throws Exception {
		// Online off plus a broadcast leaves no link, so turning online on afterwards must link by
		// itself without another broadcast.
		VideoCallService.setId(app, "1001", false);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		CallScreen.idle();
		Thread.sleep(1500); // every link has ended, earlier tests' too
		VideoCallService.setId(app, "1001", true);
		assertEquals("1001", server.ids.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void aNetworkThatDropsAndReturnsKeepsOneLink() throws Exception {
		VideoCallService.setId(app, "1001", true);
		assertEquals("1001", server.ids.poll(5, TimeUnit.SECONDS));
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		CallScreen.idle();
		// The returning network makes the service send the id again over a new link.
		shadowOf(connectivity).setActiveNetworkInfo(online);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		CallScreen.idle();
		assertEquals("1001", server.ids.poll(5, TimeUnit.SECONDS));
		// Each link answers a message with the id: only the new one is left to answer
		server.send("noti:hello");
		assertEquals("1001", server.ids.poll(5, TimeUnit.SECONDS));
		assertNull(server.ids.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void connectivityChangesReachThePage() {
		CallScreen screen = new CallScreen(null);
		// With no Wi-Fi network the page is told wifi:0; a connected Wi-Fi network then gives
		// wifi:1.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		CallScreen.idle();
		assertEquals("javascript:app('wifi:0')", screen.lastPage());
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		CallScreen.idle();
		assertEquals("javascript:app('wifi:1')", screen.lastPage());
	}
}
