/*
 * Hosts a web call page in a WebView and drives a native video-call engine (TvsClient) from
 * commands that the page issues as "tvs:" links. shouldOverrideUrlLoading strips the prefix,
 * splits the rest on colons and hands the pieces to tvsMain. tvsMain initialises the engine, lays
 * out local and remote video layers, changes device settings or starts other apps. Results go back
 * to the page through callJS, which runs app(...) calls on the main thread. The full "init"
 * command is kept in m_tvs so onResume can replay it after onPause has torn the engine down. Push
 * registration, incoming intents and the back button also reach the page as app(...) calls.
 */
package com.velvono.VideoCall;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gcm.GCMRegistrar;
import com.velvono.TvsClient;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.TreeMap;

public class VelvonoActivity extends Activity {

	/**
	 * The origin is also the prefix that shouldOverrideUrlLoading checks before it accepts
	 * commands from the loaded page.
	 */
	private String m_origin = "http://" + BuildConfig.SERVER + ":8082/";
	/**
	 * onCreate appends the "&and=" registration, phone and CPU values, and the registration
	 * receiver may later patch that part in place.
	 */
	private String defaulturl = m_origin + "vc.htm?ver=20140211";
	/**
	 * Holds the launch link minus its first seven characters, with "&" in front; a "&call/..."
	 * value is turned into a "call=" parameter when the page loads.
	 */
	private String m_params = "";
	private TvsClient clnt = null;

	/**
	 * Capture flags saved when a call is interrupted and passed again to ssStartCapture; 0 means
	 * none were saved, and 3 is used instead.
	 */
	private int m_pausedsendstate = 0;
	/**
	 * Slot last laid out as the bottom layer (-1 for the local layer); the stretch command applies
	 * m_stretch to it.
	 */
	private int m_bottom = -1;
	private int m_stretch = 1;
	private float m_micvolume = 0;
	private boolean m_ec = false;
	/**
	 * Becomes true once capture has been started and the preview surface shrunk; it is passed to
	 * later ssStartCapture calls.
	 */
	private boolean m_caminit = false;
	/**
	 * Set in onPause and cleared in onResume, so the delayed teardown runs only if no resume came
	 * within 500 ms.
	 */
	private boolean m_pause = false;
	private boolean m_keybeep = true;
	private boolean m_peakmeter = false;
	/**
	 * Static so that the static callJS and calbackWifiConnect can reach the page; each onCreate
	 * replaces it.
	 */
	private static WebView myWeb = null;
	private static Handler mHandler = new Handler();
	private ValueCallback<Uri> mUploadMessage;
	private BroadcastReceiver m_regReceiver = null;
	private SurfaceView captureView = null;

	private Ringtone ring = null;
	private String m_myid;

	/**
	 * Remote user ids by layer slot; a removed user leaves an empty string so that later slots
	 * keep their indexes.
	 */
	private ArrayList<String> m_remotes = new ArrayList<String>();
	/**
	 * Freed slot numbers from m_remotes, each stored as one digit character and reused oldest
	 * first by the layout command.
	 */
	private String m_emptylayers = "";
	/**
	 * Stays '-' until the first full init copies the page's setting; 'h' selects 640x480 at 512
	 * kbps, and any other value selects 320x240 at 256 kbps.
	 */
	private char m_vq = '-';
	/**
	 * Only the "init" key is used: it holds the last full init command array, which onResume
	 * replays.
	 */
	private TreeMap<String, Object> m_tvs = new TreeMap<String, Object>();

	private SoundPool m_soundpool = null;
	private int m_beepid = 0;
	/**
	 * Time until which lifting the finger still counts as a tap for the key beep.
	 */
	private long m_tapdeadline = 0;

	/**
	 * Forwards a Wi-Fi state string to the page as app('wifi:...'); nothing is sent before the
	 * WebView exists.
	 */
	public static void calbackWifiConnect(String st) {
		if (myWeb != null) {
			callJS("app('wifi:" + escapeJs(st) + "')");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 0 is the image chooser started by openFileChooser; a cancelled pick has a
		// null intent and reports null to the page.
		if (requestCode == 0) {
			if (null == mUploadMessage)
				return;
			Uri result = intent == null ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			// Cleared so that a later result with no pending chooser is ignored.
			mUploadMessage = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// These flags let an incoming call wake the device and show over the lock screen, and they
		// keep the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main);

		ring = RingtoneManager.getRingtone(getApplicationContext(),
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
		clnt = new TvsClient();

		captureView = (SurfaceView) findViewById(R.id.hiddenPreview);
		SurfaceHolder captureHolder = captureView.getHolder();
		// The engine receives the lifecycle callbacks of the hidden preview surface, which serves
		// as the camera capture target.
		captureHolder.addCallback(clnt);
		captureHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		myWeb = (WebView) findViewById(R.id.webview);

		myWeb.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Consuming long clicks keeps the WebView from starting text selection or a
				// context menu.
				return true;
			}
		});

		myWeb.getSettings().setJavaScriptEnabled(true);
		myWeb.getSettings().setDomStorageEnabled(true);
		myWeb.getSettings().setDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
		myWeb.getSettings().setBuiltInZoomControls(false);
		myWeb.getSettings().setSupportZoom(false);

		myWeb.setInitialScale(100);

		myWeb.requestFocus(View.FOCUS_DOWN);
		myWeb.setBackgroundColor(1);
		// This applies only on API level 16 and only to models whose name does not begin with
		// "SH": reflection switches the WebView to a software layer, and any failure leaves the
		// default layer.
		if (Build.VERSION.SDK_INT == 16 && Build.MODEL.indexOf("SH") != 0) {
			try {
				Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
				method.invoke(myWeb, View.LAYER_TYPE_SOFTWARE, null);
			} catch (Exception ex) {
			}
		}
		myWeb.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error swaps in the bundled offline page, which is still allowed to send
				// commands.
				myWeb.loadUrl("file:///android_asset/index.html");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tvs:")) {
					// Only the call page and the offline page give commands; any page may exit
					String page = view.getUrl();
					if (!url.equals("tvs:sys:exit") && (page == null
							|| !page.startsWith(m_origin) && !page.startsWith("file:///android_asset/")))
						return true;
					// Example: "tvs:device:vol:0.5" becomes {"device","vol","0.5"}, so colons
					// inside arguments must be percent-encoded; tvsMain returns true, so the link
					// never loads.
					return tvsMain(url.substring(4).split(":"));
				}
				return false;
			}
		});

		m_soundpool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		m_beepid = m_soundpool.load(this, R.raw.c, 1);

		myWeb.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				final int act = ev.getAction();
				if (m_keybeep) {
					if (act == MotionEvent.ACTION_DOWN) {
						// A press opens a 150 ms window, and only a lift inside it plays the beep,
						// so long presses and drags stay silent.
						m_tapdeadline = System.currentTimeMillis() + 150;
					} else if (act == MotionEvent.ACTION_UP && m_tapdeadline > System.currentTimeMillis()) {
						m_soundpool.play(m_beepid, 1, 1, 0, 0, 1f);
					}
				}
				// Returning false leaves the touch for the WebView to handle as usual.
				return false;
			}
		});

		myWeb.setWebChromeClient(new WebChromeClient() {
			// All three overloads end in the one-argument form, so each of them opens the same
			// image picker.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture) {
				openFileChooser(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType) {
				openFileChooser(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				// Kept until onActivityResult answers it with request code 0.
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, 0);

			}
		});

		// Register BroadcastReceiver
		final String regId = GCMRegistrar.getRegistrationId(this);
		String phoneId = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number();
		// An empty registration id means the device is not yet registered, so registration starts
		// and a receiver waits for its result.
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			registerReceiver(m_regReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// An intent carrying data goes to the page as is. One without data means
					// registration finished: the new id is written into defaulturl's "and=:" part,
					// which was empty because the id was, and is reported as app('reg:...').
					if (intent.getData() != null) {
						callJS("app('" + escapeJs(intent.getData().toString()) + "')");
					} else {
						final String regId = GCMRegistrar.getRegistrationId(VelvonoActivity.this);
						defaulturl = defaulturl.replaceAll("and=:", "and=" + regId + ":");
						callJS("app('reg:" + regId + "')");
					}
				}
			}, new IntentFilter("onRegistered from GCM"));
		}
		defaulturl += "&and=" + regId + ":" + phoneId + ":" + Build.CPU_ABI;
		if (getIntent().getData() != null) {
			// substring(7) drops the "tvcall:" prefix, so "tvcall:call/42" becomes m_params
			// "&call/42", which loads as "&call=42".
			m_params = "&" + getIntent().getData().toString().substring(7);
		}
		if (m_params.indexOf("&call/") == 0) {
			myWeb.loadUrl(defaulturl + "&call=" + m_params.substring(6));
		} else {
			myWeb.loadUrl(defaulturl + m_params);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver exists only when onCreate started push registration.
		if (m_regReceiver != null)
			unregisterReceiver(m_regReceiver);
		// Teardown is skipped when modulePtr is zero, meaning the engine is not initialised.
		if (clnt.modulePtr != 0)
			clnt.Destroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Destroying 500 ms later lets a quick pause and resume keep the call alive; the saved
		// capture flags let capture restart in the same state.
		if (clnt.modulePtr != 0) {
			m_pause = true;
			m_pausedsendstate = clnt.doCapture;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (m_pause) {
							clnt.Destroy();
						}
					} catch (Exception ex) {
					}
				}
			}, 500);
		}
	}

	@Override
	public void onResume() {
		// Cleared first, so a pending delayed teardown sees the resume and skips.
		m_pause = false;
		super.onResume();
		// The stored init is replayed only if the engine was destroyed, and app('onresume') lets
		// the page restore its own state.
		if (clnt.modulePtr == 0 && m_tvs.containsKey("init")) {
			tvsMain((String[]) m_tvs.get("init"));
			callJS("app('onresume')");
		}
	}

	@Override
	public void onBackPressed() {
		if (m_keybeep)
			m_soundpool.play(m_beepid, 1, 1, 0, 0, 1f);
		// The page decides what back means; if it has no app function, it navigates to sys:exit,
		// which any page may send.
		callJS("if(window.app)app('backbutton');else{location='tvs:sys:exit'}");
	}

	@Override
	public void onNewIntent(Intent i) {
		if (i.getData() != null) {
			String data = i.getData().toString();
			// "tvcall:call/x" arrives as app('noti:call/x') and "tvcall:noti:y" as app('noti:y');
			// both drop the seven-character prefix.
			if (data.startsWith("tvcall:call/")) {
				callJS("app('noti:" + escapeJs(data.substring(7)) + "')");
			} else if (data.startsWith("tvcall:noti:")) {
				callJS("app('" + escapeJs(data.substring(7)) + "')");
			} else {
				// Other links replace the launch parameters and reload the page through the trycon
				// command.
				if (m_params.indexOf(data.substring(7)) != 1) {
					m_params = "&" + i.getData().toString().substring(7);
					tvsMain(new String[] { "sys", "trycon" });
				}
			}
		}
	}

	// Escapes text placed inside a single-quoted JavaScript string
	static String escapeJs(String s) {
		// Backslashes are escaped first so the ones added for quotes and line breaks are not
		// doubled; % becomes \x25, which the script reads as a percent sign without a raw % in the
		// javascript: URL.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25").replace("\r", "\\r")
				.replace("\n", "\\n");
	}

	static void callJS(String js) {
		// Posting to the main handler lets any thread call this; CRLF pairs become spaces, and
		// load failures are ignored.
		final String jsr = js.replaceAll("\\r\\n", " ");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					myWeb.loadUrl("javascript:" + jsr);
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Multiplies by 19 per UTF-16 char and wraps on overflow; "ab" gives 97, then 19*97+98 = 1941.
	 * The layout command uses it to bind a remote id to a slot.
	 */
	long hash_uid(String uid) {
		long h = 0;
		for (int i = 0; i < uid.length(); i++) {
			h = 19 * h + uid.charAt(i);
		}
		return h;
	}

	boolean tvsMain(String[] cmd) {
		// Every exception, such as a missing argument or a bad number, is logged and swallowed,
		// and the result is always true, so the WebView never loads a tvs link.
		try {
			if (cmd[0].equals("init")) {
				// A short init leaves the call but keeps a running engine: layers reset, logout,
				// and with quality 'h' a capture width of 320 or less is raised back to 640x480 at
				// 512 kbps.
				if (cmd.length < 9) {
					ring.stop();
					if (clnt.modulePtr != 0) {
						m_pausedsendstate = clnt.doCapture;
						clnt.ssSetLocalLayer(0.5f, 0.5f, 0, 0, 0, 0);
						for (int i = 0; i < 4; i++)
							clnt.ssSetRemoteLayer(i, 0.5f, 0.5f, 0, 0, 0, 0);
						clnt.ssLogout();
						if (clnt.realCapWidth < 321 && m_vq == 'h') {
							tvsMain(new String[] { "device", "vq", "v", "512" });
						}
						return true;
					}
				} else {
					// Full init fields: 1 own id; 2 and 3 go to initModule, 3 parsed as an
					// integer; 4 quality; 5 key beep ('0' keeps it on); 6 peak meter; 7 online
					// flag for VideoCallService; 8 the m_ec flag choosing the audio mode.
					if (clnt.modulePtr != 0)
						clnt.Destroy();
					m_remotes = new ArrayList<String>();
					m_emptylayers = "";
					// Stored before initModule, so onResume can replay it even if a later step
					// throws.
					m_tvs.put("init", cmd);
					m_myid = cmd[1];
					VideoCallService.setId(getApplicationContext(), m_myid, cmd[7].charAt(0) == '1');
					clnt.initModule(getAssets(), "", 0, cmd[2], Integer.parseInt(cmd[3]), Environment
							.getExternalStorageDirectory().getPath());
					clnt.ssSetSendMask(0x20004, 0x10008);
					clnt.ssSetGLSurface((SurfaceView) findViewById(R.id.surfaceOpenGL));
					clnt.rotationdgree = 0;
					m_ec = cmd[8].equals("1");
					if (m_ec) {
						clnt.setAudioMode(1, 8000, 1, 300);
						clnt.ssSetMicVolue(m_micvolume);
					} else {
						clnt.setAudioMode(1, 8000, 0, 0);
						clnt.ssSetMicVolue(m_micvolume);
					}
					// Quality, beep and meter come from the first full init only; later inits keep
					// the values the page changed through device commands.
					if (m_vq == '-') {
						m_vq = cmd[4].charAt(0);
						m_keybeep = cmd[5].charAt(0) == '0';
						m_peakmeter = cmd[6].charAt(0) == '1';
					}
					if (m_vq == 'h') {
						clnt.ssSetVideoSize(640, 480);
						clnt.nSetSendBitrate(clnt.modulePtr, 512000, 1, 8000);
					} else {
						clnt.ssSetVideoSize(320, 240);
						clnt.nSetSendBitrate(clnt.modulePtr, 256000, 1, 8000);
					}
					clnt.ssSetGLBackgroundColor(0, 0, 0, 1);
					ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					// Reports the current Wi-Fi connection to the page as '1' or '0'.
					callJS("app('wifi:" + (con.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() ? '1' : '0')
							+ "')");
				}
			} else if (cmd[0].equals("sys")) {
				if (cmd[1].equals("exit")) {
					if (clnt.modulePtr != 0)
						clnt.Destroy();
					ring.stop();
					finish();
				} else if (cmd[1].equals("trycon")) {
					// Dropping the stored init stops onResume replays until the reloaded page
					// sends a new one.
					m_tvs.remove("init");
					if (clnt.modulePtr != 0)
						clnt.Destroy();
					if (m_params.indexOf("&call/") == 0) {
						myWeb.loadUrl(defaulturl + "&call=" + m_params.substring(6));
					} else {
						myWeb.loadUrl(defaulturl + m_params);
					}
				} else if (cmd[1].equals("optonline")) {
					VideoCallService.setId(getApplicationContext(), m_myid, cmd[2].charAt(0) == '1');
				} else if (cmd[1].equals("ring")) {
					if (cmd.length > 2 && cmd[2].equals("1"))
						ring.play();
					else
						ring.stop();
				} else if (cmd[1].equals("contacts")) {
					// Maps each contact id to its last normalized number starting with "+821". The
					// second query lists those contacts by name as <li>name: number</li>, with
					// commas in names turned into "_". Example: "+821012345678" becomes "01" +
					// "012345678" = "01012345678".
					TreeMap<Integer, String> m = new TreeMap<Integer, String>();
					ContentResolver cr = getContentResolver();
					Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
					while (c.moveToNext()) {
						String pnum = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
						if (pnum != null && pnum.indexOf("+821") == 0) {
							m.put(c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)), pnum);
						}
					}
					c.close();
					StringBuffer r = new StringBuffer("app('contacts:");
					c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "display_name ASC");
					while (c.moveToNext()) {
						final int _id = c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID));
						if (m.get(_id) != null) {
							r.append("<li>");
							r.append(escapeJs(c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))
									.replaceAll(",", "_")));
							r.append(": ");
							r.append("01" + m.get(_id).substring(4));
							r.append("</li>");
						}
					}
					c.close();
					r.append("')");
					callJS(r.toString());
				} else if (cmd[1].equals("sms")) {
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + cmd[2]));
					// Arguments are URL-decoded because they travelled inside a link that was
					// split on colons.
					i.putExtra("sms_body", URLDecoder.decode(cmd[3]));
					startActivity(i);
				} else if (cmd[1].equals("share")) {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(cmd[2]));
					if (cmd.length > 3) {
						i.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(cmd[3]));
					}
					startActivity(Intent.createChooser(i, "Share"));
				} else {
					// Any other sys word is decoded and opened with a view intent.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLDecoder.decode(cmd[1]))));
				}
			} else if (clnt.modulePtr != 0) {
				if (cmd[0].equals("device")) {
					// Camera switching is done only while video is being sent.
					if (cmd[1].equals("camtoggle") && (clnt.doCapture & TvsClient.eSendVideo) > 0) {
						clnt.ssChangeDevice();
					} else if (cmd[1].equals("mic") && clnt.doCapture != 0 && cmd.length > 2) {
						// Works only during capture; "1" sets volume 0.6 and any other value
						// mutes, and the value is kept for the next init.
						if (cmd[2].equals("1"))
							m_micvolume = 0.6f;
						else
							m_micvolume = 0;
						clnt.ssSetMicVolue(m_micvolume);
					} else if (cmd[1].equals("vol") && cmd.length > 2) {
						AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
						// The fraction scales the maximum volume and is truncated; for example,
						// 0.5 with a maximum of 15 sets 7.
						am.setStreamVolume(AudioManager.STREAM_MUSIC,
								(int) (Float.parseFloat(cmd[2]) * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
					} else if (cmd[1].equals("keymute") && cmd.length > 2) {
						m_keybeep = !cmd[2].equals("1");
					} else if (cmd[1].equals("vq") && cmd.length > 3) {
						// 'q' and 'v' also update m_vq, while 'x' and 'm' change only the size;
						// cmd[3] is in kbps, so "256" sends 256000. Capture restarts if the camera
						// was started, so the new size takes effect.
						if (cmd[2].charAt(0) == 'q') {
							m_vq = 'n';
							clnt.ssSetVideoSize(320, 240);
						} else if (cmd[2].charAt(0) == 'v') {
							m_vq = 'h';
							clnt.ssSetVideoSize(640, 480);
						} else if (cmd[2].charAt(0) == 'x') {
							clnt.ssSetVideoSize(1024, 768);
						} else if (cmd[2].charAt(0) == 'm') {
							clnt.ssSetVideoSize(1920, 1080);
						}
						clnt.nSetSendBitrate(clnt.modulePtr, Integer.parseInt(cmd[3]) * 1000, 1, 8000);
						if (m_caminit)
							clnt.ssStartCapture(captureView, m_pausedsendstate == 0 ? 3 : m_pausedsendstate, m_caminit);
					} else if (cmd[1].equals("stretch")) {
						m_stretch = Integer.parseInt(cmd[2]);
						clnt.nSetStretchMode(clnt.modulePtr, m_bottom, m_stretch);
					} else if (cmd[1].equals("full")) {
						final int f = Integer.parseInt(cmd[2]);
						// Without coordinates, f picks one full-size layer, -1 for local and
						// otherwise remote slot f, and all others reset; with cmd[3..6] only layer
						// f moves.
						if (cmd.length < 7) {
							for (int ri = 0; ri < 4; ri++) {
								clnt.ssSetRemoteLayer(ri, 0.5f, 0.5f, 0, 0, 0, 0);
							}
							if (f == -1) {
								clnt.ssSetLocalLayer(0, 0, 0, 1, 1, 0);
							} else {
								clnt.ssSetLocalLayer(0.5f, 0.5f, 0, 0, 0, 0);
								clnt.ssSetRemoteLayer(f, 0, 0, 0, 1, 1, 0);
								clnt.nSetStretchMode(clnt.modulePtr, f, 1);
							}
						} else {
							if (f == -1) {
								clnt.ssSetLocalLayer(Float.parseFloat(cmd[3]), Float.parseFloat(cmd[4]), 0,
										Float.parseFloat(cmd[5]), Float.parseFloat(cmd[6]), 0);
							} else {
								clnt.ssSetRemoteLayer(f, Float.parseFloat(cmd[3]), Float.parseFloat(cmd[4]), 0,
										Float.parseFloat(cmd[5]), Float.parseFloat(cmd[6]), 0);
							}
						}
					}
				} else if (cmd[0].equals("layout") && cmd[1].equals("-1")) {
					// A departing user keeps its slot number: the digit goes to m_emptylayers for
					// reuse, and the slot's channel and layer are cleared.
					int ri = m_remotes.indexOf(cmd[2]);
					if (ri > -1) {
						m_emptylayers += "" + ri;
						m_remotes.set(ri, "");
						clnt.ssClearChannelPos(ri);
						clnt.ssSetRemoteLayer(ri, 0.5f, 0.5f, 0, 0, 0, 0);
					}
				} else if (cmd[0].equals("layout")) {
					ring.stop();
					// cmd[1] is the channel (0 means no join) and cmd[2] the rotation; then come
					// entries of six tokens from index 3.
					clnt.rotationdgree = Integer.parseInt(cmd[2]);
					int oldcount = m_remotes.size();
					boolean camOn = false;
					// each entry: id followed by five layer values
					for (int i = 3; i < cmd.length;) {
						// Read before i advances, cmd[i+3] is the entry's third layer value;
						// nonzero marks the bottom layer.
						final boolean isbottom = !cmd[i + 3].equals("0");
						int ri = -1;
						// An id starting with "_cam" is the local camera and keeps ri at -1, which
						// selects the local layer below.
						if (cmd[i++].indexOf("_cam") == 0) {
							camOn = true;
							if ((clnt.doCapture & TvsClient.eSendVideo) == 0) {
								clnt.ssStartCapture(captureView, m_pausedsendstate == 0 ? 3 : m_pausedsendstate,
										m_caminit);
								// On the first start, the preview surface is cut to 1x1 at
								// leftMargin -1; later layouts only refresh it through
								// surfaceChanged.
								if (!m_caminit) {
									m_caminit = true;
									FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) captureView
											.getLayoutParams();
									p.leftMargin = -1;
									p.topMargin = 0;
									p.width = 1;
									p.height = 1;
									captureView.setLayoutParams(p);
								}
							} else {
								clnt.surfaceChanged(captureView.getHolder(), 0, 0, 0);
							}
						} else {
							ri = m_remotes.indexOf(cmd[i - 1]);
							// New ids take the oldest freed slot, else a new one: with
							// m_emptylayers "20", slot 2 is used and "0" is left. The id's hash is
							// then assigned to that slot.
							if (ri <= -1) {
								if (m_emptylayers.length() > 0) {
									ri = m_emptylayers.charAt(0) - '0';
									m_remotes.set(ri, cmd[i - 1]);
									m_emptylayers = m_emptylayers.substring(1);
								} else {
									ri = m_remotes.size();
									m_remotes.add(cmd[i - 1]);
								}
								clnt.ssAssignChannelMask(hash_uid(cmd[i - 1]), 0x30000, ri);
							}
						}
						if (ri == -1) {
							clnt.ssSetLocalLayer(Float.parseFloat(cmd[i]), Float.parseFloat(cmd[i + 1]),
									Float.parseFloat(cmd[i + 2]), Float.parseFloat(cmd[i + 3]),
									Float.parseFloat(cmd[i + 4]), 0);
						} else {
							clnt.ssSetRemoteLayer(ri, Float.parseFloat(cmd[i]), Float.parseFloat(cmd[i + 1]),
									Float.parseFloat(cmd[i + 2]), Float.parseFloat(cmd[i + 3]),
									Float.parseFloat(cmd[i + 4]), 0);
						}
						// Only the bottom layer gets the page's stretch mode; every other layer
						// gets 0.
						clnt.nSetStretchMode(clnt.modulePtr, ri, isbottom ? m_stretch : 0);
						if (m_peakmeter)
							clnt.ssSetLayerMode(ri, TvsClient.ePeakMeter);
						if (isbottom)
							m_bottom = ri;
						// Skips the five values; a short entry throws, and the catch drops the
						// rest of the layout.
						i += 5;
					}
					// The steps below call device vq, which can overwrite m_vq; restoring tmp
					// keeps the page's choice. Crossing to three or more slots sends 320x240 at
					// 192 kbps, to exactly two 256 kbps, and back to one or none restores 640x480
					// at 512 kbps for 'h'. Freed slots still count in the size.
					char tmp = m_vq;
					if (oldcount < 3 && m_remotes.size() > 2) {
						tvsMain(new String[] { "device", "vq", "q", "192" });
					} else if (oldcount != 2 && m_remotes.size() == 2) {
						tvsMain(new String[] { "device", "vq", "q", "256" });
					} else if (oldcount > 1 && m_remotes.size() <= 1 && m_vq == 'h') {
						tvsMain(new String[] { "device", "vq", "v", "512" });
					}
					// Slots beyond the list are reset each layout.
					for (int ri = m_remotes.size(); ri < 4; ri++) {
						clnt.ssSetRemoteLayer(ri, 0.5f, 0.5f, 0, 0, 0, 0);
					}
					// Without a camera entry, the local layer is reset and capture is reduced to
					// audio.
					if (!camOn) {
						clnt.ssSetLocalLayer(0.5f, 0.5f, 0, 0, 0, 0);
						if (m_caminit)
							clnt.ssChangeCaptureFlags(TvsClient.eSendAudio);
						else
							clnt.ssStartCapture(null, TvsClient.eSendAudio, false);
					}
					m_vq = tmp;
					// A nonzero channel logs in with the id from init and joins that channel.
					if (!cmd[1].equals("0")) {
						clnt.ssLogin(m_myid);
						clnt.ssJoinChannel(Integer.parseInt(cmd[1]), 0x3000F, null, null);
					}
					clnt.ssSetGLDraw(1);
				}
			}
		} catch (Exception ex) {
			Log.d("testnative", "tvsMain " + ex.toString());
		}
		return true;
	}
}
