/*
 * Wraps a Robolectric-built VelvonoActivity so tests can drive it as its page would. The
 * constructor starts the activity, tvs() feeds URLs through the page's WebViewClient and runs the
 * main looper, and engine() reads the engine calls recorded for the current client. The only state
 * kept between calls is engineSeen, so each engine() returns just the calls made since the
 * previous one; tests call it once to drop setup calls before checking a step.
 */
package com.velvono.VideoCall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.velvono.TvsClient;
import com.velvono.stubs.ShadowTvsClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

// The call screen as the tests drive it: the activity started by the host, its page and its engine
class CallScreen {
	final ActivityController<VelvonoActivity> controller;
	final VelvonoActivity activity;
	final WebView web;
	/**
	 * Number of recorded calls already handed out by engine(); it starts at zero, so the first
	 * look returns everything recorded so far.
	 */
	private int engineSeen = 0;

	CallScreen(String data) {
		// A null data string starts the activity with no intent; otherwise it becomes the data of
		// an ACTION_VIEW intent, e.g. "tvcall:call/12".
		Intent launch = data == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(data));
		controller = Robolectric.buildActivity(VelvonoActivity.class, launch).setup();
		activity = controller.get();
		web = activity.findViewById(R.id.webview);
	}

	// The page loading these URLs
	void tvs(String... urls) {
		// Each URL must be claimed by shouldOverrideUrlLoading, so a URL the client lets the
		// WebView load itself fails the test.
		for (String url : urls)
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		// Work the activity posts to the main looper runs only here, so assertions made after
		// tvs() see its effects.
		idle();
	}

	static void idle() {
		// Runs the tasks due now on the paused main looper without moving its clock; delayed tasks
		// stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String lastPage() {
		return shadowOf(web).getLastLoadedUrl();
	}

	TvsClient clnt() {
		return ReflectionHelpers.getField(activity, "clnt");
	}

	// The engine calls of this screen's client since the last look
	List<String> engine() {
		// The sublist is copied because subList is a view of the shadow's list, which keeps
		// growing as later calls are recorded.
		List<String> all = ((ShadowTvsClient) Shadow.extract(clnt())).calls;
		List<String> calls = new ArrayList<String>(all.subList(engineSeen, all.size()));
		engineSeen = all.size();
		return calls;
	}

	/**
	 * Goes through engine(), so every call since the last look is marked seen, including the ones
	 * this filter drops.
	 */
	List<String> engine(String name) {
		List<String> found = new ArrayList<String>();
		for (String call : engine())
			if (call.startsWith(name))
				found.add(call);
		return found;
	}
}
