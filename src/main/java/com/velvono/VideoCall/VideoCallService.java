/*
 * Keeps a connection to the call server open while the user opts to be online. setId saves the
 * user id and opt-in flag to the "tvscall" preferences and starts checker when no worker is
 * running. checker fills in a missing id from preferences or the phone number, then starts a
 * worker thread. onReceive reports Wi-Fi state to the activity on connectivity changes and starts
 * or stops the worker. The static volatile fields are shared by all of these, and only the thread
 * stored in m_worker keeps running.
 */
package com.velvono.VideoCall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class VideoCallService extends BroadcastReceiver {
	private static volatile String m_uid = "";
	/**
	 * True while a worker is meant to run. Setting it false makes the worker's loops exit.
	 */
	private static volatile boolean m_isConnect = false;
	private static volatile boolean m_optOn = false;
	private static volatile Thread m_worker = null;
	
	public static void setId(Context context, String uid, boolean optonline) {
		SharedPreferences pref = context.getSharedPreferences("tvscall", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		
		m_optOn = optonline;
		ed.putBoolean("optonline", optonline);
		
		// The id is written only when it changed, while the opt-in flag is always written.
		if(!m_uid.equals(uid)) {
			m_uid = uid;
			ed.putString("uid", m_uid);
		}
		ed.commit();
		
		// Starts a worker only when opted in and none is marked running.
		if(m_optOn && !m_isConnect)
			checker(context);
	}

	public static synchronized void checker(final Context context) {
		// Set before the thread starts, so a later setId or onReceive sees a running worker and
		// does not start a second one.
		m_isConnect = true;
		
		if(m_uid.length() == 0) {
			SharedPreferences pref = context.getSharedPreferences("tvscall", Context.MODE_PRIVATE);
			m_uid = pref.getString("uid", "");
			m_optOn = pref.getBoolean("optonline", false);
			
			if(m_uid.length() == 0) {
				TelephonyManager phone = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
				m_uid = phone.getLine1Number();
				if(m_uid == null)
					m_uid = "";
				// Turn a +82 international number into the local 0-prefixed form
				m_uid = m_uid.indexOf("+82") == 0 ? "0"+m_uid.substring(3) : m_uid;
			}
		}
		
		// Keeps a connection to the call server, sending the user id and
		// opening the activity when a call or notice arrives; a newer worker replaces this one
		m_worker = new Thread(new Runnable() 
        {
            public void run() 
            {
        		try {
	            	Socket soc = null;
        			// The outer loop reconnects after each failure or closed connection, for as
        			// long as this thread is still the current worker.
        			while(m_optOn && m_isConnect && m_worker == Thread.currentThread()) {
		        		if(m_uid.length() > 0) {
		        			try {
		        				if(soc != null)
		        					soc.close();
		        				
		        				if(m_optOn && m_isConnect) {
			        				soc = new Socket(BuildConfig.SERVER, 8083);
			        				// A read waits at most 100 seconds. The timeout is caught
			        				// below, so the id is written again, once per quiet 100
			        				// seconds.
			        				soc.setSoTimeout(100000);
			        				
			        				InputStream is = soc.getInputStream();
			        				OutputStream os = soc.getOutputStream();
			        				
			        				while(m_isConnect && m_worker == Thread.currentThread()) {
			        					os.write(m_uid.getBytes());
			        					// Reads up to 100 bytes. At end of stream read returns -1,
			        					// which makes the String constructor throw, and the outer
			        					// catch then pauses 1 second and reconnects.
			        					byte[] temp = new byte[100];
			        					try {
				        					String rd = new String(temp, 0, is.read(temp));
				        					
				        					// For example, a reply of call/abc opens the activity
				        					// with tvcall:call/abc.
				        					if(rd.startsWith("call/") || rd.startsWith("noti:")) {
												Intent intentTemp = (new Intent(context, VelvonoActivity.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intentTemp.setData(Uri.parse("tvcall:"+rd));
												context.startActivity(intentTemp);
				        					}
			        					} catch(SocketTimeoutException e) {
			        					}
			        				}
			        				soc.close();
		        				}
		        			} catch(Exception e) {
		        				// An interrupted sleep ends the worker.
		        				try { Thread.sleep(1000); } catch(Exception ee) {return;}
		        			}
		        		} else {
		        			try { Thread.sleep(1000); } catch(Exception ee) {return;}
		        		}
        			}
        			if(soc != null)
        				soc.close();
        		} catch(Exception e) {
        		}
        		// Only the current worker clears the flag, so a replaced worker that exits does
        		// not mark its successor as stopped.
        		synchronized(VideoCallService.class) {
        			if(m_worker == Thread.currentThread())
        				m_isConnect = false;
        		}
            }
        });
		m_worker.start();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if(
        		intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") ||
        		intent.getAction().equals("android.intent.action.PACKAGE_INSTALL"))
        {
	        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        
	        try {
	        	// Wi-Fi is reported as "1" or "0". Any exception from the callback is ignored so
	        	// the steps below still run.
	        	VelvonoActivity.calbackWifiConnect((netInfo != null && netInfo.isConnected()) ? "1" : "0");
	        } catch(Exception e) {
	        }
	        
	        netInfo = conMgr.getActiveNetworkInfo();

            // Online means any active network is connected, not only Wi-Fi.
            boolean isOnline = netInfo == null ? false : netInfo.isConnected();
            
            if(!m_isConnect && isOnline)
            	checker(context);
            else if(m_isConnect && !isOnline)
            	m_isConnect = false;
        }
    }
}
