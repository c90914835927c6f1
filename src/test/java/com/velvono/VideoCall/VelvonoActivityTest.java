/*
 * Checks VelvonoActivity as its call page sees it: the page URL it loads, the tvs: commands it
 * accepts, and the engine calls, activities, sounds and javascript those lead to. Each test begins
 * with a fresh device setup, reset engine recordings and a screen started with no intent; most
 * send INIT first because that command creates the engine module the later commands use. Expected
 * engine calls are compared as exact ordered lists after one engine() call has dropped what came
 * before, and containsAll is used where only some of the calls matter.
 */
package com.velvono.VideoCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.webkit.ValueCallback;

import com.velvono.stubs.Device;
import com.velvono.stubs.ShadowPageWebView;
import com.velvono.stubs.ShadowTvsClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VelvonoActivityTest {
	/**
	 * The and= parameter holds a registration id (empty here), the line number and the CPU ABI,
	 * separated by colons; a stored id fills the first slot.
	 */
	static final String PAGE = "http://127.0.0.1:8082/vc.htm?ver=20140211&and=:" + Device.LINE_NUMBER + ":"
			+ Build.CPU_ABI;
	static final String INIT = "tvs:init:1001:127.0.0.1:9000:h:0:0:0:1";
	/**
	 * Tail of a layer call that puts the layer at 0.5, 0.5 with zero size.
	 */
	static final String HIDDEN = ", 0.5, 0.5, 0.0, 0.0, 0.0, 0.0)";

	private CallScreen screen;

	@Before
	public void setUp() {
		Device.setUp();
		ShadowTvsClient.reset();
		screen = new CallScreen(null);
	}

	private void touch() {
		// Down and up at the same time 0 make the quickest possible tap.
		screen.web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		screen.web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private boolean beeped() {
		SoundPool sounds = ReflectionHelpers.getField(screen.activity, "m_soundpool");
		boolean played = shadowOf(sounds).wasResourcePlayed(R.raw.c);
		// Clearing after each check makes the next beeped() see only new plays.
		shadowOf(sounds).clearPlayed();
		return played;
	}

	@Test
	public void startLoadsTheCallPage() {
		assertEquals(PAGE, screen.lastPage());
		screen = new CallScreen("tvcall:call/12");
		// The launch data tvcall:call/12 becomes &call=12 on the page URL.
		assertEquals(PAGE + "&call=12", screen.lastPage());
	}

	@Test
	public void initCreatesTheModuleAndLeaveLogsOut() {
		screen.tvs(INIT);
		assertEquals(Arrays.asList("nCreateModule(, 0, 127.0.0.1, 9000)", "nSetSendMask(1, 0x20004, 0x10008)",
				"nSetGLSurface(1, null)", "nSetAudioMode(1, 1, 8000, 1)", "nSetEchoBuffer(1, 300)",
				"nSetRecordVolume(1, 0.0)", "nSetSendBitrate(1, 512000, 1, 8000)",
				"nSetGLBackgroundColor(1, 0.0, 0.0, 0.0, 1.0)"), screen.engine());
		assertEquals(640, screen.clnt().capWidth);
		assertEquals("javascript:app('wifi:0')", screen.lastPage());

		// init with no arguments hides the local layer and the four remote layers, logs out and
		// resets the bitrate, creating no new module.
		screen.tvs("tvs:init");
		assertEquals(Arrays.asList("nSetLocalLayer(1" + HIDDEN, "nSetRemoteLayer(1, 0" + HIDDEN,
				"nSetRemoteLayer(1, 1" + HIDDEN, "nSetRemoteLayer(1, 2" + HIDDEN, "nSetRemoteLayer(1, 3" + HIDDEN,
				"nLogout(1)", "nSetSendBitrate(1, 512000, 1, 8000)"), screen.engine());

		screen = new CallScreen(null);
		screen.tvs("tvs:init:1001:127.0.0.1:9000:n:0:0:0:0");
		// The second screen's calls carry 2, and its quality field n gives the lower bitrate and
		// width.
		assertTrue(screen.engine().containsAll(Arrays.asList("nSetAudioMode(2, 1, 8000, 0)", "nSetSendBitrate(2, 256000, 1, 8000)")));
		assertEquals(320, screen.clnt().capWidth);
	}

	@Test
	public void layoutPlacesLayersStartsTheCameraAndJoinsTheRoom() {
		screen.tvs(INIT);
		screen.engine();
		// Room 12, rotation 90, the local camera at 0.7, 0.7 sized 0.3 by 0.3, and remote a
		// filling the screen; remote slots 1 to 3 are hidden before login and join.
		screen.tvs("tvs:layout:12:90:_cam1001:0.7:0.7:0:0.3:0.3:a:0:0:1:1:1");
		assertEquals(Arrays.asList("nStopCapture(1)", "nDoSend(1, 3)", "nSetLocalLayer(1, 0.7, 0.7, 0.0, 0.3, 0.3, 0.0)",
				"nSetStretchMode(1, -1, 0)", "nAssignChannelMask(1, 97, 0x30000, 0)",
				"nSetRemoteLayer(1, 0, 0.0, 0.0, 1.0, 1.0, 1.0, 0.0)", "nSetStretchMode(1, 0, 1)",
				"nSetRemoteLayer(1, 1" + HIDDEN, "nSetRemoteLayer(1, 2" + HIDDEN, "nSetRemoteLayer(1, 3" + HIDDEN,
				"nLogin(1, 1001)", "nJoin(1, 12, 0x3000f, null, null)", "nResumeGL(1)"), screen.engine());
		assertEquals(90, screen.clnt().rotationdgree);
		// The hidden preview surface is sized to width 1.
		assertEquals(1, ((SurfaceView) screen.activity.findViewById(R.id.hiddenPreview)).getLayoutParams().width);
	}

	@Test
	public void layoutReusesAFreedChannel() {
		screen.tvs(INIT);
		screen.engine();
		// a takes position 0 and ab position 1.
		screen.tvs("tvs:layout:0:0:a:0:0:0:1:1:ab:0:0:0:1:1");
		assertEquals(Arrays.asList("nAssignChannelMask(1, 97, 0x30000, 0)", "nAssignChannelMask(1, 1941, 0x30000, 1)"),
				screen.engine("nAssignChannelMask"));
		// layout:-1:a removes a: its position 0 is cleared and its layer hidden.
		screen.tvs("tvs:layout:-1:a");
		assertEquals(Arrays.asList("nClearChannelPos(1, 0)", "nSetRemoteLayer(1, 0" + HIDDEN), screen.engine());
		// c takes the freed position 0, while ab keeps position 1 with no new assign.
		screen.tvs("tvs:layout:0:0:c:0:0:0:1:1:ab:0:0:0:1:1");
		assertEquals(Arrays.asList("nAssignChannelMask(1, 99, 0x30000, 0)"), screen.engine("nAssignChannelMask"));
		// c leaves and comes back, then d joins: c gets its channel again and d a new one
		screen.tvs("tvs:layout:-1:c", "tvs:layout:0:0:c:0:0:0:1:1:ab:0:0:0:1:1");
		assertEquals(Arrays.asList("nAssignChannelMask(1, 99, 0x30000, 0)"), screen.engine("nAssignChannelMask"));
		screen.tvs("tvs:layout:0:0:c:0:0:0:1:1:ab:0:0:0:1:1:d:0:0:0:1:1");
		// d gets the next free position, 2.
		assertEquals(Arrays.asList("nAssignChannelMask(1, 100, 0x30000, 2)"), screen.engine("nAssignChannelMask"));
	}

	@Test
	public void layoutStepsTheSendQualityDownWithMoreRemotes() {
		screen.tvs(INIT);
		screen.engine();
		screen.tvs("tvs:layout:0:0:a:0:0:0:1:1");
		// One remote keeps INIT's 512000; two step down to 256000 and three to 192000.
		assertEquals(Arrays.asList(), screen.engine("nSetSendBitrate"));
		screen.tvs("tvs:layout:0:0:a:0:0:0:1:1:b:0:0:0:1:1");
		assertEquals(Arrays.asList("nSetSendBitrate(1, 256000, 1, 8000)"), screen.engine("nSetSendBitrate"));
		screen.tvs("tvs:layout:0:0:a:0:0:0:1:1:b:0:0:0:1:1:c:0:0:0:1:1");
		assertEquals(Arrays.asList("nSetSendBitrate(1, 192000, 1, 8000)"), screen.engine("nSetSendBitrate"));
	}

	@Test
	public void deviceCommandsReachTheEngine() {
		screen.tvs(INIT, "tvs:layout:0:0:_cam1001:0:0:0:1:1");
		screen.engine();
		screen.tvs("tvs:device:mic:1");
		// mic:1 sets the record volume to 0.6.
		assertEquals(Arrays.asList("nSetRecordVolume(1, 0.6)"), screen.engine());
		screen.tvs("tvs:device:vol:0.5");
		AudioManager audio = (AudioManager) screen.activity.getSystemService(Context.AUDIO_SERVICE);
		// vol:0.5 sets the music stream to half its maximum, rounded down by integer division.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// vq:x:900 gives a bitrate of 900000 and width 1024 and restarts capture.
		screen.tvs("tvs:device:vq:x:900");
		assertEquals(1024, screen.clnt().capWidth);
		assertTrue(screen.engine().containsAll(Arrays.asList("nSetSendBitrate(1, 900000, 1, 8000)", "nStartCapture(1, 0)")));
		// The target -1 here is the same one layout uses for the local layer.
		screen.tvs("tvs:device:stretch:2");
		assertEquals(Arrays.asList("nSetStretchMode(1, -1, 2)"), screen.engine());
		// full:1 hides every layer, then shows remote 1 over the whole screen.
		screen.tvs("tvs:device:full:1");
		assertEquals(Arrays.asList("nSetRemoteLayer(1, 0" + HIDDEN, "nSetRemoteLayer(1, 1" + HIDDEN,
				"nSetRemoteLayer(1, 2" + HIDDEN, "nSetRemoteLayer(1, 3" + HIDDEN, "nSetLocalLayer(1" + HIDDEN,
				"nSetRemoteLayer(1, 1, 0.0, 0.0, 0.0, 1.0, 1.0, 0.0)", "nSetStretchMode(1, 1, 1)"), screen.engine());
		// full:-1 followed by four numbers places the local layer at 0.1, 0.2 with size 0.3 by
		// 0.4.
		screen.tvs("tvs:device:full:-1:0.1:0.2:0.3:0.4");
		assertEquals(Arrays.asList("nSetLocalLayer(1, 0.1, 0.2, 0.0, 0.3, 0.4, 0.0)"), screen.engine());
	}

	@Test
	public void exitReleasesTheEngineAndFinishes() {
		screen.tvs(INIT, "tvs:sys:exit");
		assertTrue(screen.engine().contains("nDestroyModule(1)"));
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void onlyTheCallPageAndTheOfflinePageGiveCommands() {
		// Commands from a page of another origin are ignored, but exit still finishes the
		// activity.
		screen.web.loadUrl("http://example.com/news.htm");
		screen.tvs("tvs:sys:contacts", "tvs:sys:sms:0101234:hi");
		assertEquals("http://example.com/news.htm", screen.lastPage());
		assertNull(shadowOf(screen.activity).getNextStartedActivity());
		screen.tvs("tvs:sys:exit");
		assertTrue(screen.activity.isFinishing());
	}

	@Test
	public void tryconReloadsTheCallPage() {
		screen = new CallScreen("tvcall:call/12");
		screen.tvs(INIT);
		// trycon destroys the module and reloads the page, keeping call=12 from the launch intent.
		screen.tvs("tvs:sys:trycon");
		assertTrue(screen.engine().contains("nDestroyModule(1)"));
		assertEquals(PAGE + "&call=12", screen.lastPage());
	}

	@Test
	public void ringPlaysAndStops() {
		// Read before ring:1 so the same Ringtone is checked to start and then stop.
		Ringtone ring = ReflectionHelpers.getField(screen.activity, "ring");
		screen.tvs("tvs:sys:ring:1");
		assertTrue(ring.isPlaying());
		screen.tvs("tvs:sys:ring:0");
		assertFalse(ring.isPlaying());
	}

	@Test
	public void contactsListsKoreanMobilesByName() {
		// Only +82 numbers are listed, e.g. +821011112222 as 01011112222; the list is sorted by
		// name, a comma becomes an underscore, the quote is escaped, and the foreign number and
		// the contact without a number are left out.
		addContact("O'Brien", "+821033334444");
		addContact("Kim, Min", "+821011112222");
		addContact("Abroad", "+15551234");
		addContact("No number", null);
		screen.tvs("tvs:sys:contacts");
		assertEquals("javascript:app('contacts:<li>Kim_ Min: 01011112222</li><li>O\\'Brien: 01033334444</li>')",
				screen.lastPage());
	}

	private void addContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
		values.put(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, number);
		screen.activity.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
	}

	@Test
	public void escapeJsQuotesForASingleQuotedString() {
		// A backslash is doubled, a quote gets a backslash, % becomes \x25, and CR and LF become
		// \r and \n.
		assertEquals("a\\\\b\\'c\\x25d\\r\\n", VelvonoActivity.escapeJs("a\\b'c%d\r\n"));
	}

	@Test
	public void smsShareAndLinksStartActivities() {
		// The body is URL-decoded, so %20 arrives as a space.
		screen.tvs("tvs:sys:sms:0101234:hi%20there");
		Intent sms = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:0101234", sms.getDataString());
		assertEquals("hi there", sms.getStringExtra("sms_body"));

		screen.tvs("tvs:sys:share:see%20you:Call");
		// The share intent is wrapped as EXTRA_INTENT of the started activity, as a chooser is.
		Intent share = shadowOf(screen.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("see you", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Call", share.getStringExtra(Intent.EXTRA_SUBJECT));

		// Any other sys: argument is URL-decoded and opened with ACTION_VIEW.
		screen.tvs("tvs:sys:http%3A%2F%2Fexample.com%2Fhelp");
		Intent link = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://example.com/help", link.getDataString());
	}

	@Test
	public void backKeyAsksThePage() {
		screen.activity.onBackPressed();
		CallScreen.idle();
		// If the page has no app function, the script falls back to the exit command.
		assertEquals("javascript:if(window.app)app('backbutton');else{location='tvs:sys:exit'}", screen.lastPage());
	}

	@Test
	public void newIntentsGoToThePageOrReconnect() {
		// A call that arrives while the screen runs goes to the page as noti:call/12, and
		// tvcall:noti:hello is passed on as noti:hello.
		screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tvcall:call/12")));
		CallScreen.idle();
		assertEquals("javascript:app('noti:call/12')", screen.lastPage());
		screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tvcall:noti:hello")));
		CallScreen.idle();
		assertEquals("javascript:app('noti:hello')", screen.lastPage());
		// A room intent reloads the page with &room=5; the same intent again adds no load.
		screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tvcall:room=5")));
		assertEquals(PAGE + "&room=5", screen.lastPage());
		List<String> loaded = ((ShadowPageWebView) org.robolectric.shadow.api.Shadow.extract(screen.web)).loaded;
		int loads = loaded.size();
		screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tvcall:room=5")));
		assertEquals(loads, loaded.size());
	}

	@Test
	public void pauseReleasesTheEngineUnlessResumed() {
		screen.tvs(INIT);
		screen.engine();
		// A pause followed by a resume within 500 ms keeps the module.
		screen.controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(screen.engine().contains("nDestroyModule(1)"));
		// A pause held for 500 ms destroys it; the next resume creates it again and tells the page
		// onresume.
		screen.controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Arrays.asList("nDestroyModule(1)"), screen.engine("nDestroyModule"));
		screen.controller.resume();
		CallScreen.idle();
		assertEquals("nCreateModule(, 0, 127.0.0.1, 9000)", screen.engine().get(0));
		assertEquals("javascript:app('onresume')", screen.lastPage());
	}

	@Test
	public void aQuickTapBeepsUnlessMuted() {
		touch();
		assertTrue(beeped());
		// keymute:1 silences the tap sound.
		screen.tvs(INIT, "tvs:device:keymute:1");
		touch();
		assertFalse(beeped());
	}

	@Test
	public void pickedPictureReachesThePage() throws Exception {
		final List<Uri> picked = new ArrayList<Uri>();
		ValueCallback<Uri> callback = new ValueCallback<Uri>() {
			public void onReceiveValue(Uri value) {
				picked.add(value);
			}
		};
		Object chrome = shadowOf(screen.web).getWebChromeClient();
		// Found by reflection on the client's runtime class, then called with the test's callback.
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, callback);
		Intent chooser = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		assertEquals("image/*", chooser.getType());
		shadowOf(screen.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, callback);
		// Both results answer the same chooser intent; the cancelled one delivers null to the
		// callback.
		shadowOf(screen.activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList(Uri.parse("content://media/1"), null), picked);
	}

	@Test
	public void aLoadErrorShowsTheOfflinePage() throws Exception {
		// Error -2 on the call page switches to the offline asset page.
		shadowOf(screen.web).getWebViewClient().onReceivedError(screen.web, -2, "unreachable", PAGE);
		assertEquals("file:///android_asset/index.html", screen.lastPage());
		String offline = new String(screen.activity.getAssets().open("index.html").readAllBytes(), "UTF-8");
		assertTrue(offline.contains("href=\"tvs:sys:trycon\""));
		// The offline page's trycon link must bring back the call page.
		screen.tvs("tvs:sys:trycon");
		assertEquals(PAGE, screen.lastPage());
	}

	@Test
	public void aMalformedCommandIsLoggedAndTheAppGoesOn() {
		// A port that is not a number is logged with its exception under the testnative tag, and
		// the next INIT still creates the module.
		screen.tvs("tvs:init:1001:127.0.0.1:port:h:0:0:0:1");
		assertTrue(ShadowLog.getLogsForTag("testnative").get(0).msg.startsWith("tvsMain java.lang.NumberFormatException"));
		screen.tvs(INIT);
		assertEquals("nCreateModule(, 0, 127.0.0.1, 9000)", screen.engine().get(0));
	}
}
