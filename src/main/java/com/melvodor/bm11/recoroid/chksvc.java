/*
 * Runs as a plain started service that watches the phone's call state. When a call goes off-hook,
 * it opens the calling activity in a new task. The idle and ringing states are only logged, apart
 * from a keycheck call that does nothing for them. Binding is refused, and destroying the service
 * removes the listener.
 */
package com.melvodor.bm11.recoroid;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class chksvc extends
Service {

		private static String classname = "chksvc";
		private PhoneStateListener mListener;
		

        @Override
        public void onCreate() {
    		DBG.LogOut(Log.DEBUG,classname,"onCreate");
        	makedia();
        
			mListener = new PhoneStateListener() {

				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
    				DBG.LogOut(Log.DEBUG,classname,":"+state);
					
					switch (state) {
						case TelephonyManager.CALL_STATE_IDLE:
		    				DBG.LogOut(Log.DEBUG,classname,"CALL_STATE_IDLE");
		    				keycheck(1);
							break;
						case TelephonyManager.CALL_STATE_OFFHOOK:
		    				DBG.LogOut(Log.DEBUG,classname,"CALL_STATE_OFFHOOK");
		    				keycheck(0);
							break;
							
						case TelephonyManager.CALL_STATE_RINGING:
		    				DBG.LogOut(Log.DEBUG,classname,"CALL_STATE_RINGING");
		    				break;

					}
				
				}
			};
			
			TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			// Registration stays active until onDestroy passes LISTEN_NONE for the same listener.
			telManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);

	    }

        @Override
        public void onDestroy() {
        	((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mListener, PhoneStateListener.LISTEN_NONE);
        	super.onDestroy();
        }

        BroadcastReceiver mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
        };

        @Override
        public IBinder onBind(Intent arg0) {
                // Returning null means clients cannot bind; the service is only started.
                return null;
        }
			/**
			 * Only 0, sent on off-hook, opens the activity. Because the start comes from a Service
			 * context, FLAG_ACTIVITY_NEW_TASK is required.
			 */
			private void keycheck(int mode_rec){
				DBG.LogOut(Log.DEBUG,classname,"keycheck:"+mode_rec);
				if (mode_rec==0){
				Intent lt=new Intent(this,calling.class);
				lt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(lt);
				}
			}
			private void makedia(){
			}


}
