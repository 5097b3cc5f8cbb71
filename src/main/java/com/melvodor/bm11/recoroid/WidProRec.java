/*
 * Drives a home-screen widget that toggles recording through broadcasts and starts or stops
 * recording services. Each broadcast sets mode_rec from the action or its "recmode" extra, and
 * seticon redraws the widget image. seticon also arms the next click with the opposite state. A
 * "vR" click with mode 2 cancels the notification and starts stopRec after a short timer. A "vR"
 * click with mode 1 checks storage, shows a toast and starts RecSvcW after a short timer. The
 * service callback unregisters itself, unbinds and stops the service once a result arrives.
 */
package com.melvodor.bm11.recoroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class WidProRec extends AppWidgetProvider { 
	private static Notification notification;
	private static NotificationManager mNM;
	/**
	 * Widget state: 1 means the next click starts recording, 2 means it stops it, and 0 means no
	 * "recmode" extra was sent.
	 */
	private int mode_rec=0;
	private AppWidgetManager m2;
	private Context context2;
	private Context context3;
	private int id2=0;
	private RemoteViews remoteViews;
	private IFService mService;
	private Intent service;
	private IBinder mb=null;
	private Boolean svcFlag=false;
    private boolean mIsBound=false;
    private Timer timer2;
    private Timer timer3;
    private ProgressDialog Ddialog;
    private Context ctx;
    private Boolean inputFlag=false;
    private Boolean RecordingFlg=false;

    private Intent intent;
	/**
	 * Id of the recording notification that rec_stop cancels.
	 */
	private static int notificationId = 1087;
    final Handler handler = new Handler();

    private ServiceConnection mConnection = new ServiceConnection() {
    	// サービスとの接続確立時に呼び出される
    	public void onServiceConnected(ComponentName className,IBinder ibinder)
    	{
    		mb=ibinder;
    		svcFlag=true;
    		mService = IFService.Stub.asInterface(ibinder);
    		if (mCallback==null)DBG.LogOut(Log.DEBUG,classname,"mCallback:NULL!!");
    		try {
    			mService.registerCallback(mCallback);
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
            DBG.LogOut(Log.DEBUG,classname,"mConnection:onServiceConnected");
    		
    	}
    	// サービスとの切断時に呼び出される (プロセスの異常終了など例外的な場合)
    	public void onServiceDisconnected(ComponentName className)
    	{
    		svcFlag=false;
    		DBG.LogOut(Log.DEBUG,classname,"mConnection:onServiceDisconnected");
    	}
    };
	
    
    private String classname="WidProRec";
	@Override
	public void onReceive(Context context,Intent intent){
		String action=intent.getAction();
		context2=context;
		DBG.LogOut(Log.DEBUG,classname,":onReceive:action:"+action);
		// Read before the action checks so a "vR" click carries the state that seticon packed into
		// it; the "vc" and "vs" actions then overwrite it.
		mode_rec=intent.getIntExtra("recmode", 0);
		DBG.LogOut(Log.DEBUG,classname,"onReceive:mode_rec:"+mode_rec);
		if (action.endsWith("com.melvodor.bm11.recoroid.vc")){
			DBG.LogOut(Log.DEBUG,classname,"recoroid.recstop");
			mode_rec=1;
			seticon(context);
		}
		if (action.endsWith("com.melvodor.bm11.recoroid.vs")){
			DBG.LogOut(Log.DEBUG,classname,"recoroid.recstart");
			mode_rec=2;
			seticon(context);
		}
		// The widget's own click action: seticon ran with the old mode, so the image is redrawn
		// first and then the matching start or stop runs.
		if (action.endsWith("com.melvodor.bm11.recoroid.vR")){
			DBG.LogOut(Log.DEBUG,classname,"recoroid.vR:"+mode_rec);
			seticon(context);
			if (mode_rec==2){
				DBG.LogOut(Log.DEBUG,classname,"onReceive:rec_stop");
				rec_stop(context);
			}
			else if (mode_rec==1){
				DBG.LogOut(Log.DEBUG,classname,"onReceive:rec_start");
				if (!RecordingFlg)rec_start(context);
			}
		}

		// Lets the base provider turn standard widget broadcasts, such as update, into calls to
		// onUpdate.
		super.onReceive(context, intent);
	}

	/**
	 * The notification is cancelled at once, but stopRec starts on a timer thread after 100 ms.
	 * The 10 s period never repeats because startsvc cancels the timer on its first run.
	 */
	private void rec_stop(Context context){
  			RecordingFlg=false;
  			DBG.LogOut(Log.DEBUG,classname,":rec_stop!");
		    mNM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	        mNM.cancel(notificationId);
          	context3=context;
  	    	timer3 = new Timer(true);
  	    	
  	    	timer3.schedule(new TimerTask(){
  	    		public void run(){
  	    			startsvc();
  	    		}
  	    	}, 100 , 10000);
	}
	private void startsvc(){
  			timer3.cancel();
		    Intent i =new Intent(context3,stopRec.class);
		    context3.startService(i);
	}
	
	
	/**
	 * Runs rec_start once on the thread that owns handler, about 100 ms from now; the timer
	 * cancels itself before the call.
	 */
	private void startrec(final Context context){
  	    	timer2 = new Timer(true);
  	    	timer2.schedule(new TimerTask(){
  	    		public void run(){
  	    			handler.post(new Runnable(){
  	    				public void run(){
  	    					timer2.cancel();
  	    					rec_start(context);
  	    				}
  	    			});
  	    		}
  	    	}, 100 , 1000);
	}
	
	
	/**
	 * RecordingFlg is set before the storage check, so it stays true even when the SD card is
	 * missing and nothing starts. On success, rec_start2 runs once after 100 ms on the timer
	 * thread.
	 */
	private void rec_start(final Context context){
			RecordingFlg=true;
    	DBG.LogOut(Log.DEBUG,classname,":rec_start");
			ctx=context;
			if (isSdCardWriteable()){
		         Toast toast = Toast.makeText(context,context.getString(R.string.nmStartb), Toast.LENGTH_SHORT);
		         toast.show();
	  	    	timer2 = new Timer(true);
	  	    	
	  	    	timer2.schedule(new TimerTask(){
	  	    		public void run(){
		        			timer2.cancel();
		        			rec_start2();
	  	    		}
	  	    	}, 100 , 1000);
		     DBG.LogOut(Log.DEBUG,classname,":rec_start");
			}else{
		         Toast toast = Toast.makeText(ctx,ctx.getString(R.string.nmSD), Toast.LENGTH_LONG);
		         toast.show();
			}
	}


	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false.
	 */
	public static boolean isSdCardWriteable(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private void rec_start2(){
  			Intent i =new Intent(ctx,RecSvcW.class);
	        // Here "recmode" is a boolean for RecSvcW, unlike the int "recmode" this widget's
	        // broadcasts carry.
	        i.putExtra("recmode",true);
		    ctx.startService(i);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager m, int[] id) {
		m2=m;
		DBG.LogOut(Log.DEBUG,"onUpdate","id.length:"+id.length);
		super.onUpdate(context, m, id);
	    // One IOException is logged, and the loop then goes on to the remaining ids.
	    for (int i = 0; i < id.length; i++) {
			try {
				updateAppWidget(context,m,id[i]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			DBG.LogOut(Log.DEBUG,"onUpdate","id[i]:"+id[i]);
	    }
	}
	/**
	 * The id is only stored. The views are pushed to every instance of this provider through its
	 * ComponentName, not to this id alone.
	 */
	public void updateAppWidget(Context context, AppWidgetManager m, int id) throws IOException
	{
		id2=id;
        DBG.LogOut(Log.DEBUG,classname,":updateAppWidget:");
		remoteViews = new RemoteViews(
				context.getPackageName(),R.layout.appwidget_provider);
    	seticon(context);
    	
	    ComponentName thisWidget = new ComponentName(context, WidProRec.class);
	    m.updateAppWidget(thisWidget, remoteViews);
	}
	/**
	 * The click intent carries the state the widget is in now. Example: mode_rec 2 shows the stop
	 * image and sends recmode 2, so the next vR click calls rec_stop. Any other mode shows the
	 * record image and sends 1.
	 */
	private void seticon(Context context){
 		DBG.LogOut(Log.DEBUG,classname,"mode_rec:" + mode_rec);
		intent = new Intent("com.melvodor.bm11.recoroid.vR");
		if (remoteViews==null)remoteViews = new RemoteViews(
				context.getPackageName(),R.layout.appwidget_provider);
		if (mode_rec==2){
			intent.putExtra("recmode", 2);
	    	remoteViews.setImageViewResource(R.id.appwidget_img, R.drawable.widget_stop);
		}
		else 
	    	{
	    		intent.putExtra("recmode", 1);
	    		remoteViews.setImageViewResource(R.id.appwidget_img, R.drawable.widget_rec);
	    	}
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so only the latest recmode is delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,intent
                , PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.appwidget_img, pendingIntent);
	    ComponentName thisWidget = new ComponentName(context, WidProRec.class);
	    
	    AppWidgetManager m = AppWidgetManager.getInstance(context);
	    m.updateAppWidget(thisWidget, remoteViews);
	}
	
    private IRemoteSampleCallback mCallback = new IRemoteSampleCallback.Stub() {

		@Override
		public void start_prepare() throws RemoteException {
		}

		@Override
		public void clear_prepare() throws RemoteException {
			if (Ddialog!=null)Ddialog.dismiss();
		}
		
        // Final result from the service: the callback is dropped first, then the binding and the
        // service, so no further calls arrive after unbinding.
        @Override
        public void result_add(int result) {
            /*
             * Callback for Service
             */
        	DBG.LogOut(Log.DEBUG,classname,"result_add:" + result);
    		try {
    			mService.unregisterCallback(mCallback);
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
    		context2.unbindService(mConnection);
    		mIsBound=false;
		    context2.stopService(service);

        }
        
        @Override
        public void init_prepare() {
			
		}

		@Override
		public void endsave() throws RemoteException {
			
		}

        @Override
        public void getcon(int connect) {
			
		}
    };
}
