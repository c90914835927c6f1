package com.velvono.VideoCall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.velvono.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VelvonoActivityTest {
	private static final String PAGE = "http://127.0.0.1:8082/vc.htm?ver=20140211&and=:" + Device.LINE_NUMBER + ":"
			+ Build.CPU_ABI;

	@Before
	public void setUp() {
		Device.setUp();
	}

	private static String startedUrl(Intent launch) {
		VelvonoActivity activity = Robolectric.buildActivity(VelvonoActivity.class, launch).setup().get();
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void startLoadsTheCallPage() {
		assertEquals(PAGE, startedUrl(null));
		assertEquals(PAGE + "&call=12", startedUrl(new Intent(Intent.ACTION_VIEW, Uri.parse("tvcall:call/12"))));
	}
}
