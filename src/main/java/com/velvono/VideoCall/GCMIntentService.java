/*
 * Handles push messages from GCM. On a receive action it opens VelvonoActivity with a tvcall: URI
 * built from the message's uri extra. It also posts a notification with sound and vibration that
 * reopens the same intent. Registration is announced by broadcasting an intent, while errors and
 * unregistration are ignored.
 */
package com.velvono.VideoCall;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
  
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
  
	public GCMIntentService()	{
		super(SENDER_ID);
	}

	protected void onMessage(Context context, Intent intent)	{
		if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))	{
			String title = intent.getStringExtra("title");
			String msg = intent.getStringExtra("msg");
			String uri = intent.getStringExtra("uri");
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Intent intentTemp = (new Intent(context, VelvonoActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The uri extra is appended after the tvcall: scheme, so a uri of call/x becomes
			// tvcall:call/x.
			intentTemp.setData(Uri.parse("tvcall:"+uri));
			context.startActivity(intentTemp);
			
			PendingIntent pintent = PendingIntent.getActivity(context, 0, intentTemp, 0);
			Notification notify = new Notification();
			notify.defaults |= Notification.DEFAULT_SOUND;
			notify.flags = Notification.FLAG_AUTO_CANCEL;
			notify.icon = R.drawable.icon;
			notify.tickerText = msg;
			notify.when = System.currentTimeMillis();
			// Vibration pattern: wait 0 ms, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
			notify.vibrate = new long[] {0, 1000, 500, 1000};
			notify.setLatestEventInfo(context, title, msg, pintent);
			// The notification id is fixed at 0, so each new message replaces the previous
			// notification.
			manager.notify(0, notify);
		}
	}

	protected void onError(Context context, String error) {
	}

	protected void onRegistered(Context context, String id) {		
	    context.sendBroadcast(new Intent("onRegistered from GCM"));
	}

	protected void onUnregistered(Context context, String arg1) {
	}

}
