/*
 * Watches the phone's call state and opens the calling activity each time a call goes off-hook;
 * idle and ringing states only produce a log entry.
 */
package com.melvodor.bm11.recoroid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class WaitCall extends Service {
	private String classname = "WaitCall";
	private PhoneStateListener mListener;
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service works only when started.
		return null;
	}
	@Override
	public void onCreate() {
		mListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				DBG.LogOut(Log.DEBUG, classname, ":"+state);
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						//アイドル
						DBG.LogOut(Log.DEBUG, classname, "CALL_STATE_IDLE");
						// keycheck acts only on 0, so the idle state does nothing beyond logging.
						keycheck(1);
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						//鳴動中
						DBG.LogOut(Log.DEBUG, classname, "CALL_STATE_RINGING");
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						//通   話 中
						DBG.LogOut(Log.DEBUG, classname, "CALL_STATE_OFFHOOK");
						keycheck(0);
									break;
				}
			}
		};
		TelephonyManager mManager = 
		    (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is registered once when the service is created and keeps reporting call
		// state until onDestroy removes it.
		mManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	@Override
	public void onDestroy() {
		((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).listen(mListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	private void keycheck(int i) {
		DBG.LogOut(Log.DEBUG, classname, "keycheck:"+i );
		if(i == 0){
			
            Intent service = new Intent(this, calling.class);
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
            service.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(service);
		}
	}
}
