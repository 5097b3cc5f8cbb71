/*
 * On any broadcast it receives, reads the saved settings and starts the WaitCall service when the
 * first setting is 1.
 */
package com.melvodor.bm11.recoroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class bootset extends BroadcastReceiver {

	private String classname="bootset";
	private int[] cdata;
	@Override
	public void onReceive(Context context, Intent intent) {
		DBG.LogOut(Log.DEBUG,classname,":setBoot");
		cdata=config.getData(context);
		// Any other value, for example 0, leaves WaitCall stopped.
		if (cdata[0]==1){
			Intent r=new Intent();
			r.setClass(context, WaitCall.class);
	        context.startService(r);
		}
	}
}
