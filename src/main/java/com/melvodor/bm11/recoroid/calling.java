/*
 * Full-screen activity shown during a call that toggles recording with a drag slider. On creation
 * it holds a dim wake lock and disables the keyguard. It then stops any recording service that is
 * running and listens for the call to end. Dragging the slider past a fixed point starts RecSvc
 * and binds to it, or asks the bound service to end. The service then reports back through the
 * callback, which resets the images or unbinds. When the call goes idle, recording stops and the
 * activity finishes.
 */
package com.melvodor.bm11.recoroid;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

public class calling extends Activity{
    /**
     * Keeps the screen on, dimmed, from onCreate until onDestroy releases it.
     */
    public PowerManager.WakeLock wl;
    private KeyguardManager.KeyguardLock kgb;
	private Boolean callingFlag=false;
	private IBinder mb=null;
	private Boolean svcFlag=false;
    private IFService mService;
    private boolean mIsBound=false;
    private String classname="calling";
	private Intent service;
	private Button bt1;
	private Button bt2;
    private ImageView imc;
	private Boolean draggingFlag=false;
	private ImageView dgr;
	private ImageView dgbg;
    /**
     * Start position of the slider; drag offsets are added to it to give its left padding.
     */
    private int baseX,baseY;
    private Point preXY,touchXY;
	private PhoneStateListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calling);
		service=new Intent();
		service.setClass(this,RecSvc.class);
        wl= ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, classname);
        wl.acquire();
        // Disabled here so the slider can be used without unlocking; onDestroy enables the
        // keyguard again.
        kgb= ((KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("recoroid");
        kgb.disableKeyguard();
        imc=(ImageView)findViewById(R.id.img_copy);
    	dgr=(ImageView)findViewById(R.id.dgr);
    	dgbg=(ImageView)findViewById(R.id.ImageView03);

    	baseX=dgr.getLeft();
    	baseY=dgr.getTop();
	DBG.LogOut(Log.DEBUG,classname,"pos:"+baseX+":"+baseY);
		preXY=new Point(0,0);
		touchXY=new Point(0,0);

		dgr.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
           	DBG.LogOut(Log.DEBUG,classname,"onTouch:"+event.getAction());
           	
            	// Any ACTION_DOWN event arms dragging. ACTION_UP disarms it and snaps the slider
            	// back.
            	if (event.getAction()==MotionEvent.ACTION_DOWN){
                	draggingFlag=true;
            	}
            	if (event.getAction()==MotionEvent.ACTION_UP){
                	draggingFlag=false;
            		backcancel();
            	}
            	if (event.getAction()==MotionEvent.ACTION_MOVE&&draggingFlag){
            		int X=(int)event.getX();
            		int Y=(int)event.getY();
            		touchXY.set(X,Y);
            		
              		movepos(touchXY);
            	}

            	// Returns false, so the touch is not consumed.
            	return false;
            }
        });
		
		DBG.LogOut(Log.DEBUG,classname,"onCreate:");
		mListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						callingFlag=false;
						DBG.LogOut(Log.DEBUG,classname,"CALL_STATE_IDLE");
						// stoprec needs a bound service, so it runs only while recording.
						if (mIsBound)stoprec();
						finish();
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						callingFlag=true;
						DBG.LogOut(Log.DEBUG,classname,"CALL_STATE_OFFHOOK");
						break;
				}
			}
		};
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		telManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		if (isSdCardWriteable()){
			processCHK();
		}else{
			Toast toast = Toast.makeText( this,getString(R.string.nmSD), Toast.LENGTH_LONG);
			toast.show();
			finish();
		}
	}
		
	public static boolean isSdCardWriteable(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Scans up to 500 running services by process name and sends a stop to the service class that
	 * belongs to each known process.
	 */
	private void processCHK(){

        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
  		List<ActivityManager.RunningServiceInfo> lm = am.getRunningServices(500);
  		DBG.LogOut(Log.DEBUG,"amrs", "AA:" + lm.size());
        for(int i = 0; i < lm.size(); i++)
        {
    		ActivityManager.RunningServiceInfo amrs = lm.get(i);
			String str = amrs.process;
    		DBG.LogOut(Log.DEBUG,"amrs", "B:" + str);
    		if (str.equals("com.melvodor.bm11.recoroid:recwidget"))stoprecwidget(true);
    		if (str.equals("com.melvodor.bm11.recoroid:recActivity"))stoprecwidget(false);
    	}
	}	
	//サービス停止
	private void stoprecwidget(boolean wb){
		DBG.LogOut(Log.DEBUG,classname,"stoprecwidget");
		Intent di;
		if (wb){
		     di=new Intent(this,RecSvcW.class);
		}else {
		     di=new Intent(this,RecSvc.class);
		}
		di.putExtra("mainmode", 1);
		bindService(di, sc, BIND_AUTO_CREATE);
		unbindService(sc);
	}
    private ServiceConnection sc=new ServiceConnection(){
    	public void onServiceConnected(ComponentName className, IBinder service){
    		DBG.LogOut(Log.DEBUG,"sc","onServiceConnected");
    	}
    	public void onServiceDisconnected(ComponentName className){
    		DBG.LogOut(Log.DEBUG,"sc","AA:onServiceDisconnected");
    	}
    };
    
	final Handler handler = new Handler();
	/**
	 * Both points are reset, so movepos gets offset 0 and the slider's left padding becomes baseX.
	 */
	private void backcancel(){
		DBG.LogOut(Log.DEBUG,classname,":backcancel");
   		preXY=new Point(0,0);
		touchXY=new Point(0,0);
   		movepos(touchXY);

	}
	
	
	/**
	 * Example with baseX 0: a touch at x 120 sets left padding to 120, and x 200 is past 180, so
	 * it triggers callfunc and drops the slider to padding 0. Only the x coordinate moves the
	 * view.
	 */
	private void movepos(Point touchXY){
		DBG.LogOut(Log.DEBUG,classname,":"+touchXY.x);
		int ltX=baseX+touchXY.x;
		int ltY=baseY+touchXY.y;
		if (ltX>180){
			DBG.LogOut(Log.DEBUG,classname,":callfunc!");
			callfunc();
		    draggingFlag=false;
			dgr.setPadding(0,0,0,0);
		}
		else dgr.setPadding(ltX,0,0,0);
		dgr.invalidate();
	}
	/**
	 * mIsBound doubles as the recording flag, so each trigger toggles between start and stop.
	 */
	private void callfunc(){
		if (mIsBound){
			stoprec();
		}else{
			startrec();
		}
	}
	/**
	 * The service is started before binding, so it keeps running after this activity unbinds.
	 * mIsBound becomes true only if the bind request succeeds.
	 */
	private void startrec(){
		imc.setImageResource(R.drawable.parts_copy1);
		dgr.setImageResource(R.drawable.recording_slide);
		dgbg.setImageResource(R.drawable.pink_bar_bg2);
    	dgr.setPadding(0,0,0,0);
		DBG.LogOut(Log.DEBUG,classname,"startrec");
		if (!mIsBound){
	         service=new Intent();
		     service.setClass(this,RecSvc.class);
			 startService(service);
		     mIsBound=bindService(service, mConnection,BIND_AUTO_CREATE );
		}
	}
	
	/**
	 * The flag is cleared before the remote call, so a RemoteException still leaves the slider in
	 * its idle state.
	 */
	private void stoprec(){
		mIsBound=false;
		imc.setImageResource(R.drawable.parts_copy2);
		dgr.setImageResource(R.drawable.parts_slider);
		dgbg.setImageResource(R.drawable.parts_bar_bg);
    	dgr.setPadding(0,0,0,0);
		DBG.LogOut(Log.DEBUG,classname,"stoprec");
		try {
			mService.IF_BT_END();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
    /**
     * Holds the service interface and registers mCallback as soon as the binding is up, so the
     * service can report back to this activity.
     */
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
    private IRemoteSampleCallback mCallback = new IRemoteSampleCallback.Stub() {

		@Override
		public void start_prepare() throws RemoteException {
		}

		@Override
		public void clear_prepare() throws RemoteException {
		}
		
        // Unbinds only if the connection is still marked live, which stops onDestroy from
        // unbinding a second time.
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
    		if (svcFlag) unbindService(mConnection);
    		svcFlag=false;
    		mIsBound=false;
		    stopService(service);

        }
        
        @Override
        public void init_prepare() {
			
		}

		@Override
		public void endsave() throws RemoteException {
			
			// After saving, the slider returns to its idle images and the next slide starts a new
			// recording. The service calls in on a binder thread, so the views change on this one.
			handler.post(new Runnable() {
				public void run() {
			imc.setImageResource(R.drawable.parts_copy2);
        	dgr.setImageResource(R.drawable.parts_slider);
			dgbg.setImageResource(R.drawable.parts_bar_bg);
			mIsBound=false;
				}
			});
			
		}

        @Override
        public void getcon(int connect) {
			
		}
    };

	 @Override
	 public void onDestroy() {
		 kgb.reenableKeyguard();
		 wl.release();
		 // The callback is unregistered only while still recording. The wake lock, keyguard, call
		 // state listener and service binding are released on every destroy.
		 if (mIsBound){
			 mIsBound=false;
	    		try {
					mService.unregisterCallback(mCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
		 }
		 if (svcFlag) unbindService(mConnection);
		 svcFlag=false;
		 ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(mListener, PhoneStateListener.LISTEN_NONE);
		 super.onDestroy();
	 }

}
