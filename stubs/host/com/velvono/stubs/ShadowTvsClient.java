// Stand-in for the native media engine (libtestnativegl with speex and gnustl_shared), which is a
// renderer and media client that is not rebuilt here. This Robolectric shadow takes TvsClient's
// native calls: nCreateModule hands out a new non-zero module handle, and every call is recorded as
// one line, its name and arguments: in calls for that client, which tests read, and in all, for
// every client, which runs print.
package com.velvono.stubs;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.Surface;

import com.velvono.TvsClient;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * No media work happens in these native methods: each one passes its arguments to record, and
 * nCreateModule also returns the next counter value as its handle. record writes arrays as their
 * element type and length (a 640-byte frame gives byte[640]), null, strings and numbers as they
 * are, and any other object by its simple class name. Under the lock on all, it adds the finished
 * line to this client's calls and to the shared all.
 */
@Implements(TvsClient.class)
public class ShadowTvsClient {
	public static final List<String> all = new ArrayList<String>();
	private static long lastModule = 0;
	public final List<String> calls = new ArrayList<String>();

	// Starts the handles at 1 again and forgets the calls of earlier clients
	public static void reset() {
		synchronized (all) {
			all.clear();
			lastModule = 0;
		}
	}

	private void record(String name, Object... args) {
		StringBuilder line = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			line.append(i > 0 ? ", " : "");
			if (a != null && a.getClass().isArray())
				line.append(a.getClass().getComponentType().getName()).append('[').append(Array.getLength(a)).append(']');
			else if (a == null || a instanceof String || a instanceof Number)
				line.append(a);
			else
				line.append(a.getClass().getSimpleName());
		}
		synchronized (all) {
			calls.add(line.append(')').toString());
			all.add(calls.get(calls.size() - 1));
		}
	}

	@Implementation
	protected long nCreateModule(AssetManager assetManager, String appIp, int appPort, String streamIp, int streamPort, String temporaryDir) {
		record("nCreateModule", appIp, appPort, streamIp, streamPort);
		return ++lastModule;
	}

	@Implementation
	protected void nDestroyModule(long modulePtr) { record("nDestroyModule", modulePtr); }

	@Implementation
	protected void nSetSendMask(long modulePtr, int videoMask, int audioMask) {
		record("nSetSendMask", modulePtr, "0x" + Integer.toHexString(videoMask), "0x" + Integer.toHexString(audioMask));
	}

	@Implementation
	protected void nSetAudioMode(long modulePtr, int playdevice, int recorddevice, int audiotype) {
		record("nSetAudioMode", modulePtr, playdevice, recorddevice, audiotype);
	}

	@Implementation
	protected void nDoSend(long modulePtr, int doCapture) { record("nDoSend", modulePtr, doCapture); }

	@Implementation
	protected void nSetInVolume(long modulePtr, float volume) { record("nSetInVolume", modulePtr, volume); }

	@Implementation
	protected void nEncodeVideoFrame(long modulePtr, int nType, int nWidth, int nHeight, byte[] buffer) {
		record("nEncodeVideoFrame", modulePtr, nType, nWidth, nHeight, buffer);
	}

	@Implementation
	protected void nStartCapture(long modulePtr, int audiocodec) { record("nStartCapture", modulePtr, audiocodec); }

	@Implementation
	protected void nStopCapture(long modulePtr) { record("nStopCapture", modulePtr); }

	@Implementation
	protected void nSetSendBitrate(long modulePtr, int bitrate, int audiobr, int videobr) {
		record("nSetSendBitrate", modulePtr, bitrate, audiobr, videobr);
	}

	@Implementation
	protected void nAssignChannelMask(long modulePtr, long userid, int mask, int channelpos) {
		record("nAssignChannelMask", modulePtr, userid, "0x" + Integer.toHexString(mask), channelpos);
	}

	@Implementation
	protected void nClearChannelPos(long modulePtr, int channelpos) { record("nClearChannelPos", modulePtr, channelpos); }

	@Implementation
	protected void nClearChannelMask(long modulePtr, long userid, int mask) {
		record("nClearChannelMask", modulePtr, userid, mask);
	}

	@Implementation
	protected void nUrlPlay(long modulePtr, String purl) { record("nUrlPlay", modulePtr, purl); }

	@Implementation
	protected void nUrlStop(long modulePtr) { record("nUrlStop", modulePtr); }

	@Implementation
	protected void nLogin(long modulePtr, String userId) { record("nLogin", modulePtr, userId); }

	@Implementation
	protected void nLogout(long modulePtr) { record("nLogout", modulePtr); }

	@Implementation
	protected void nJoin(long modulePtr, long roomId, int roomMask, long[] pUserIds, int[] pUserMasks) {
		record("nJoin", modulePtr, roomId, "0x" + Integer.toHexString(roomMask), pUserIds, pUserMasks);
	}

	@Implementation
	protected void nSetMirrorMode(long modulePtr, int channel, int mirror) { record("nSetMirrorMode", modulePtr, channel, mirror); }

	@Implementation
	protected void nSetGLSurface(long modulePtr, Surface surf) { record("nSetGLSurface", modulePtr, surf); }

	@Implementation
	protected void nSetLayerMode(long modulePtr, int pos, int mode) { record("nSetLayerMode", modulePtr, pos, mode); }

	@Implementation
	protected void nSetLocalLayer(long modulePtr, float x, float y, float z, float width, float height, float angle) {
		record("nSetLocalLayer", modulePtr, x, y, z, width, height, angle);
	}

	@Implementation
	protected void nSetRemoteLayer(long modulePtr, int screenPos, float x, float y, float z, float width, float height, float angle) {
		record("nSetRemoteLayer", modulePtr, screenPos, x, y, z, width, height, angle);
	}

	@Implementation
	protected void nResumeGL(long modulePtr) { record("nResumeGL", modulePtr); }

	@Implementation
	protected void nPauseGL(long modulePtr) { record("nPauseGL", modulePtr); }

	@Implementation
	protected void nSetGLBackgroundColor(long modulePtr, float r, float g, float b, float a) {
		record("nSetGLBackgroundColor", modulePtr, r, g, b, a);
	}

	@Implementation
	protected void nSetCamRotation(long modulePtr, int ndeg) { record("nSetCamRotation", modulePtr, ndeg); }

	@Implementation
	protected void nEncodeCaptureFrame(long modulePtr, int nType, int nWidth, int nHeight, int[] buffer) {
		record("nEncodeCaptureFrame", modulePtr, nType, nWidth, nHeight, buffer);
	}

	@Implementation
	protected void nSetRecordVolume(long modulePtr, float volume) { record("nSetRecordVolume", modulePtr, volume); }

	@Implementation
	protected void nSetLayerBackgroundBitmap(long modulePtr, Bitmap ppbm, int nLayer) {
		record("nSetLayerBackgroundBitmap", modulePtr, ppbm, nLayer);
	}

	@Implementation
	protected void nSetStretchMode(long modulePtr, int nax, int nay) { record("nSetStretchMode", modulePtr, nax, nay); }

	@Implementation
	protected void nSetEchoBuffer(long modulePtr, int milliseconds) { record("nSetEchoBuffer", modulePtr, milliseconds); }
}
