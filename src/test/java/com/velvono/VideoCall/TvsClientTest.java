/*
 * Drives a TvsClient through a CallScreen that has run INIT, checking camera capture, audio-only
 * capture, view capture and the remaining engine calls through Robolectric shadows and the
 * recorded engine calls. Each test starts from a fresh device setup, reset shadow recordings and a
 * new screen, so expected calls carry 1 as their first argument, or 0 once Destroy has run. The
 * camera path needs a layout command naming the local camera followed by surfaceChanged on the
 * hidden preview; startCamera() does both in that order and returns the camera the client holds.
 */
package com.velvono.VideoCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.velvono.TvsClient;
import com.velvono.stubs.Device;
import com.velvono.stubs.ShadowTvsClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TvsClientTest {
	private CallScreen screen;
	private TvsClient clnt;

	@Before
	public void setUp() {
		Device.setUp();
		// Reset before the screen is built, so the new client's recordings start empty.
		ShadowTvsClient.reset();
		screen = new CallScreen(null);
		// INIT has to come first because it creates the engine module every later call goes to.
		screen.tvs(VelvonoActivityTest.INIT);
		clnt = screen.clnt();
	}

	private SurfaceHolder preview() {
		return ((SurfaceView) screen.activity.findViewById(R.id.hiddenPreview)).getHolder();
	}

	// The layout asks for my camera, and the device changes the resized preview surface
	private Camera startCamera() {
		// Room 0, rotation 90, and the local camera _cam1001 (1001 is the user id in INIT) placed
		// at 0,0 with size 1 by 1.
		screen.tvs("tvs:layout:0:90:_cam1001:0:0:0:1:1");
		// Each registered callback, the client among them, is told of a 1x1 RGBA change, as after
		// the layout resized the preview to width 1.
		for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) screen.activity.findViewById(R.id.hiddenPreview))
				.getFakeSurfaceHolder().getCallbacks())
			callback.surfaceChanged(preview(), PixelFormat.RGBA_8888, 1, 1);
		return camera();
	}

	private Camera camera() {
		// Read by reflection; it is null when no camera was opened, as in the audio-only test.
		return ReflectionHelpers.getField(clnt, "cam");
	}

	@Test
	public void cameraCaptureSendsPreviewFramesAndFollowsRotation() {
		Camera cam = startCamera();
		// The first camera opened is id 1; camtoggle later moves to 0 and then back to 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// 640x480 follows from INIT's quality field h, which gives capWidth 640.
		assertEquals(640, clnt.realCapWidth);
		assertEquals(480, clnt.realCapHeight);
		// The rotation is sent as a code: camera 1 at 90 gives 3, at 180 gives 2, and camera 0 at
		// 90 gives 1, as the later asserts show.
		assertTrue(screen.engine().containsAll(Arrays.asList("nSetCamRotation(1, 3)", "nStartCapture(1, 0)",
				"nSetMirrorMode(1, -1, 1)")));
		assertTrue(shadowOf(cam).isPreviewing());
		assertEquals(90, shadowOf(cam).getDisplayOrientation());

		// Feeding the first added buffer back as a frame yields one nEncodeVideoFrame at 640x480,
		// and the buffer count grows from one to two.
		byte[] buffer = shadowOf(cam).getAddedCallbackBuffers().get(0);
		shadowOf(cam).invokePreviewCallback(buffer);
		assertEquals(Arrays.asList("nEncodeVideoFrame(1, 1, 640, 480, byte[12441600])"), screen.engine());
		assertEquals(2, shadowOf(cam).getAddedCallbackBuffers().size());

		// vq:q:256 lowers the quality, and the capture width drops from 640 to 320.
		screen.tvs("tvs:device:vq:q:256");
		assertEquals(320, clnt.realCapWidth);
		// Drops the calls made by the quality change so only the rotation change is checked next.
		screen.engine();
		screen.tvs("tvs:layout:0:180:_cam1001:0:0:0:1:1");
		assertEquals(Arrays.asList("nSetCamRotation(1, 2)"), screen.engine("nSetCamRotation"));
		assertEquals(180, shadowOf(camera()).getDisplayOrientation());
		assertTrue(shadowOf(camera()).isPreviewing());

		// Taken before surfaceDestroyed so the release is checked on the camera that was in use.
		cam = camera();
		clnt.surfaceDestroyed(preview());
		assertTrue(shadowOf(cam).isReleased());
		assertEquals(Arrays.asList("nStopCapture(1)"), screen.engine());
	}

	@Test
	public void audioOnlyStartsEngineCapture() {
		screen.engine();
		// No camera entry, only remote a: indexOfSubList requires stop, nDoSend(1, 1) and start to
		// come back to back, and no Camera is opened.
		screen.tvs("tvs:layout:0:0:a:0:0:0:1:1");
		assertTrue(Collections.indexOfSubList(screen.engine(),
				Arrays.asList("nStopCapture(1)", "nDoSend(1, 1)", "nStartCapture(1, 0)")) >= 0);
		assertNull(camera());
	}

	@Test
	public void cameraControls() {
		startCamera();
		// camtoggle steps through three states: camera 1 to camera 0, then torch on that camera,
		// then back to camera 1.
		screen.tvs("tvs:device:camtoggle");
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(screen.engine().containsAll(Arrays.asList("nSetCamRotation(1, 1)", "nSetMirrorMode(1, -1, 0)")));
		screen.tvs("tvs:device:camtoggle");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		screen.tvs("tvs:device:camtoggle");
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		// ssToggleLED returns true here and flips the flash between torch and off on each call.
		assertTrue(clnt.ssToggleLED());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
		clnt.ssToggleLED();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());

		// Sets zoom-supported and max-zoom 2 so setCamZoom has a range from 0 to 2.
		Camera.Parameters p = camera().getParameters();
		p.set("zoom-supported", "true");
		p.set("max-zoom", "2");
		camera().setParameters(p);
		clnt.setCamZoom(2);
		assertEquals(2, camera().getParameters().getZoom());
		// After setCamZoom(1) capZoom still reads 2, and after setCamZoom(-5) it reads 0 while the
		// camera keeps zoom 2.
		clnt.setCamZoom(1);
		assertEquals(2, clnt.capZoom);
		clnt.setCamZoom(-5);
		assertEquals(0, clnt.capZoom);
		assertEquals(2, camera().getParameters().getZoom());

		clnt.setCamFocus();
		assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
	}

	@Test
	public void viewCaptureSendsCroppedFramesEveryHalfSecond() {
		View view = new View(screen.activity);
		// A 300x200 view; for this size capturerect comes out as 48, 0, 252, 192.
		view.layout(0, 0, 300, 200);
		screen.engine();
		clnt.ssStartViewCapture(view);
		assertEquals(Arrays.asList("nDoSend(1, 3)"), screen.engine());
		// In 1500 ms of looper time exactly two 320x240 frames are encoded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(Arrays.asList("nEncodeCaptureFrame(1, 9, 320, 240, int[512000])",
				"nEncodeCaptureFrame(1, 9, 320, 240, int[512000])"), screen.engine());
		assertEquals(Arrays.asList(48, 0, 252, 192), Arrays.asList(clnt.capturerect[0], clnt.capturerect[1],
				clnt.capturerect[2], clnt.capturerect[3]));
		clnt.ssStopViewCapture();
		// After ssStopViewCapture another 1500 ms must pass with no engine call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(Arrays.asList(), screen.engine());
	}

	@Test
	public void theOtherCallsReachTheEngine() {
		screen.engine();
		clnt.ssUrlPlay("http://127.0.0.1/live");
		clnt.ssUrlStop();
		clnt.ssAssignChannelMask(7, 0x30000, 1);
		// A second identical assign sends nothing, and neither does the following assign with 4
		// for the same channel; only after ssClearChannel(7) is the same assign sent again.
		clnt.ssAssignChannelMask(7, 0x30000, 1);
		clnt.ssAssignChannelMask(7, 0x30000, 4);
		clnt.ssClearChannel(7);
		clnt.ssAssignChannelMask(7, 0x30000, 1);
		clnt.ssClearChannelMask(8, 1);
		// ssClearChannels clears positions 0 to 3, one nClearChannelPos each.
		clnt.ssClearChannels();
		clnt.ssSetInVolume(0.5f);
		clnt.ssSetMicVolue(0.6f);
		clnt.setAudioMode(1, 8000, 0, 0);
		clnt.ssStopCapture();
		// The first Destroy stops capture and destroys module 1; the second only stops capture
		// with 0, and later calls also carry 0.
		clnt.Destroy();
		clnt.Destroy();
		clnt.ssAssignChannelMask(7, 0x30000, 1);
		assertEquals(Arrays.asList("nUrlPlay(1, http://127.0.0.1/live)", "nUrlStop(1)",
				"nAssignChannelMask(1, 7, 0x30000, 1)", "nClearChannelMask(1, 7, -1)",
				"nAssignChannelMask(1, 7, 0x30000, 1)", "nClearChannelMask(1, 8, 1)", "nClearChannelPos(1, 0)",
				"nClearChannelPos(1, 1)", "nClearChannelPos(1, 2)", "nClearChannelPos(1, 3)", "nSetInVolume(1, 0.5)",
				"nSetRecordVolume(1, 0.6)", "nSetAudioMode(1, 1, 8000, 0)", "nStopCapture(1)", "nStopCapture(1)",
				"nDestroyModule(1)", "nStopCapture(0)", "nAssignChannelMask(0, 7, 0x30000, 1)"), screen.engine());
	}
}
