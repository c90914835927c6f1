// Stand-in for the phone the app runs on: Robolectric plus what the app's jobs need of a device,
// set up once for the start and for each test: the permissions the manifest asks for (granted at
// install, as for an app of its target SDK), a line number, a default ringtone heard at half
// volume, a back and a front camera, and a contacts provider.
package com.velvono.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Device {
	public static final String LINE_NUMBER = "+821012345678";

	private Device() {
	}

	public static void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.CAMERA,
				android.Manifest.permission.RECORD_AUDIO);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(LINE_NUMBER);
		// The ringtone is a 3000 ms clip that prepares at once; a real one has its own length and
		// prepare time.
		ShadowMediaPlayer.addMediaInfo(
				DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, 0);
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}
}
