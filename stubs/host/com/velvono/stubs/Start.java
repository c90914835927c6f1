// The start: runs VelvonoActivity under Robolectric (the app's host here) with the stand-ins and
// plays a page script, -Dpage=<file> (stubs/example.page by default). A tvs: line is the page
// loading that URL through the activity's WebViewClient, "back" is the back key and a tvcall: line
// a new intent. After the start and after each line it prints the JavaScript the app sent to the
// page, the activities it started and the engine calls.
package com.velvono.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.velvono.VideoCall.R;
import com.velvono.VideoCall.VelvonoActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class Start {
	private int pageSeen = 0;
	private int engineSeen = 0;

	@Test
	public void run() throws Exception {
		Device.setUp();
		ActivityController<VelvonoActivity> controller = Robolectric.buildActivity(VelvonoActivity.class).setup();
		VelvonoActivity activity = controller.get();
		WebView page = activity.findViewById(R.id.webview);
		report(page);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("page", "stubs/example.page")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			if (line.startsWith("tvs:"))
				shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, line);
			else if (line.equals("back"))
				activity.onBackPressed();
			else if (line.startsWith("tvcall:"))
				controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line)));
			else
				System.out.println("  not a page line");
			report(page);
		}
		// Gives a call-server link that the script turned on a moment to talk to the server.
		Thread.sleep(1000);
		report(page);
	}

	private void report(WebView page) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> loaded = ((ShadowPageWebView) Shadow.extract(page)).loaded;
		for (; pageSeen < loaded.size(); pageSeen++)
			System.out.println("  page: " + loaded.get(pageSeen));
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			System.out.println("  started: " + started + " " + started.getExtras());
		synchronized (ShadowTvsClient.all) {
			for (; engineSeen < ShadowTvsClient.all.size(); engineSeen++)
				System.out.println("  engine: " + ShadowTvsClient.all.get(engineSeen));
		}
		System.out.flush();
	}
}
