/*
 * Started service that stops recording in another service: on start it binds to RecSvcW, calls
 * IF_REC_STOP through the IFService binder once connected, then unbinds and stops itself. onBind
 * returns null, so clients cannot bind to it.
 */
package com.melvodor.bm11.recoroid;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class stopRec extends Service {
	private String		classname = "stopRec";

	private Boolean    conflag;
	private IFService	mService;

	public void onStart(Intent intent, int startId){
		DBG.LogOut(Log.DEBUG,classname,"onStart");
		Intent i2 = new Intent(this,RecSvcW.class); 
		bindService(i2, mConnection, BIND_AUTO_CREATE);
	}

	public IBinder onBind(Intent arg0) {
		DBG.LogOut(Log.DEBUG,classname,"onBind");
		return null;
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

		// A failed remote call is only logged; unbinding and stopSelf still run, so the service
		// does not stay alive.
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			mService = IFService.Stub.asInterface(service);
			try {
				mService.IF_REC_STOP();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			try {
				unbindService(mConnection);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			stopSelf();			
			
		}

		public void onServiceDisconnected(ComponentName arg0) {
			
		}
	};  	
}
