package com.melvodor.bm11.recoroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Settings screen. cdata slots: [0] turns the WaitCall service on or off, [1] is the position flag
 * read by the recording service, [2] is the time limit in seconds, and [3] is the third check box.
 */
public class ConfigWindow extends Activity {

	private String classname = "ConfigWindow";
	private ImageView ck1;
	private ImageView ck2;
	private ImageView ck3;
	private ImageView dgr;
	private LinearLayout ll13;
	private int[] cdata;
	private TextView sqt1;
	private TextView sqt2;
	private	int newX = 0;
	private int baseX;
	private	int baseY;
	private Point touchXY;
	private PhoneStateListener mListener;
	@Override
	public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.config);

         ck1 = (ImageView)findViewById(R.id.ivck1);
         ck2 = (ImageView)findViewById(R.id.ivck2);
         ck3 = (ImageView)findViewById(R.id.ivck3);
     	 dgr = (ImageView)findViewById(R.id.ivdgr);
     	sqt1 = (TextView)findViewById(R.id.tvTsq1);
     	sqt2 = (TextView)findViewById(R.id.tvTsq2);
     	   
        // These run in onCreate, before the first layout pass, where getLeft() and getTop() still
        // return 0.
        baseX = dgr.getLeft();
        baseY = dgr.getTop();
        touchXY = new Point(0,0);
     	
     	
        // Going off-hook closes this screen. Ringing and idle change nothing.
        mListener = new PhoneStateListener() {
			public void onCallStateChanged(int state , String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// 特に何もしない
					DBG.LogOut(Log.DEBUG, classname, "CALL_STATE_IDLE");
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					DBG.LogOut(Log.DEBUG, classname, "CALL_STATE_OFFHOOK");
					finish();
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					break;
				}
			}
		};
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
		


        // Dragging moves the slider on MOVE and saves the setting on UP.
        dgr.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				DBG.LogOut(Log.DEBUG,classname, "onTouch:"+event.getAction());
				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
				}
				if(event.getAction() == MotionEvent.ACTION_UP){
					updata(true);
				}
				if(event.getAction() == MotionEvent.ACTION_MOVE){
					int mrx,mry;
					mrx=(int)event.getX();
					mry=(int)event.getY();

					touchXY.set(mrx,mry);
					movepos(touchXY);
				}
				return false;
			}
        	
        });
        
        ck1.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
       			//2回めに押してOFF,録音停止
       			if(cdata[0]==0){
           			ck1.setImageResource(R.drawable.check_cfg1o);
           			cdata[0]=1;
           			
           			setcallon();
        			
       			}else{
           			ck1.setImageResource(R.drawable.check_cfg1);
           			cdata[0]=0;
					setcalloff();

       			}
       			// Each toggle writes all four slots back through config.InData.
       			savedata();
			}
        	
        });
        
        ck2.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
       			if(cdata[1]==0){
           			ck2.setImageResource(R.drawable.check_cfg2o);
           			cdata[1]=1;
       			}else{
           			ck2.setImageResource(R.drawable.check_cfg2);
           			cdata[1]=0;
       			}
       			savedata();
	
			}
        	
        });
        
        ck3.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
       			// ck3 toggles slot 3. Slot 2 holds the time limit and is left alone here.
       			if(cdata[3]==0){
           			ck3.setImageResource(R.drawable.check_cfg3o);
           			cdata[3]=1;
       			}else{
           			ck3.setImageResource(R.drawable.check_cfg3);
           			cdata[3]=0;
       			}
       			savedata();
	
			}
        	
        });
        
        
	}	
    /**
     * Back opens mainlist and returns false. Every other key goes to super.onKeyDown.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		  DBG.LogOut(Log.DEBUG, classname, "keyCode:"+keyCode);
		  
		  switch (keyCode){
		  case KeyEvent.KEYCODE_BACK:
		  	  golist();
		      return false;
		  }
		  return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	private void golist() {
		Intent intent = new Intent(this,mainlist.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	private void setcalloff() {
		Intent svc = new Intent();
 		svc.setClass( this, WaitCall.class );
 		stopService( svc );
	}

	private void setcallon() {
		Intent svc = new Intent();
 		svc.setClass( this, WaitCall.class );
 		startService( svc );
	}	
	
	/**
	 * When sflg is true it only saves. Otherwise it maps the slider offset newX (0-170) to
	 * seconds, stores them in cdata[2] and shows them, without saving.
	 */
	private void updata(boolean sflg) {
		double d1;
		int i2 = 0,i3 = 0;
		if(sflg){
			//ドラッグ終了時
			savedata();
		}else{
			//途中
			DBG.LogOut(Log.DEBUG,classname, ":newX-1:"+newX);
        	// Below 60, integer division keeps whole tens, so 45 gives 40 seconds. Values 0-9 give
        	// 0, which the floor below raises to 10.
        	if(newX< 60){
        		d1 = Math.ceil(newX/10)*10;
        		i3 = (int)d1;
        	}
        	
        	// From 60 up, each 11 pixels adds 3 minutes. For example, 82 gives 22/11*3 = 6, so 360
        	// s, and 170 gives 1800 s. Values 60-70 give 0, which is raised to 1 minute.
        	if(newX>= 60){
            	DBG.LogOut(Log.DEBUG,classname, ":newX-1:"+newX);
            	newX = newX - 60;
            	DBG.LogOut(Log.DEBUG,classname, ":newX-2:"+newX);
            	newX = newX / 11;
            	DBG.LogOut(Log.DEBUG,classname, ":newX-3:"+newX);
            	newX = newX * 3;
            	DBG.LogOut(Log.DEBUG,classname, ":newX-4:"+newX);
            	
            	d1 = newX;
            	i2 = (int) Math.ceil(d1);
            	if(i2 == 0)
            		i2 = 1;
            	i3 = i2 * 60;
            	DBG.LogOut(Log.DEBUG,classname, ":newX-5:"+i3);
        	}
     		// Lowest stored limit is 10 seconds.
     		if(i3<10)
     			i3 = 10;

         	cdata[2] = i3;
     		showdata(i3);
		
		}
	}
	/**
	 * Under 60 it shows the count with sq_p1. Otherwise it shows whole minutes with sq_p2, so 360
	 * shows 6.
	 */
	private void showdata(int i3) {
    	if(i3<60){
    		
    		sqt1.setText(Integer.toString(i3));
    		sqt2.setText(getString(R.string.sq_p1));
    		
    	}else{
    		int s1;
    		
    		s1 = i3/60;
    		sqt1.setText(Integer.toString(s1));
    		sqt2.setText(getString(R.string.sq_p2));
    		
    	}
		
	}
	/**
	 * The slider position is the left padding, clamped to 0-170 so it stays on the scale updata
	 * expects.
	 */
	private void movepos(Point touchXY) {
		DBG.LogOut(Log.DEBUG,classname, ":"+touchXY.x);
		newX = baseX + touchXY.x ;
 		if(newX> 170)
 			newX= 170;
 		else if(newX< 0)
 			newX= 0;
 		 		
 		dgr.setPadding(newX,0, 0, 0);
 		dgr.invalidate();
		updata(false);
	}
	public void savedata() {
		DBG.LogOut(Log.DEBUG,classname, ":savedata:"+cdata[0]+":"+cdata[1]+":"+cdata[2]+":"+cdata[3]);
		//設定をDBへ保存
		
		config.InData(this,cdata);
	}

	/**
	 * cdata is loaded only here, and the click and drag handlers need it set first.
	 */
	public void onResume() {
		//有効時間を画面に設定
		cdata = config.getData(this);
		DBG.LogOut(Log.DEBUG,classname, ":savedata:"+cdata[0]+":"+cdata[1]+":"+cdata[2]+":"+cdata[3]);
		DBG.LogOut(Log.DEBUG,classname, ":cdata:"+cdata.toString());
		
		setData();
		super.onResume();
		
	}
	/**
	 * This is the inverse of updata for values over 60 s. For example, 1800 s gives 30*110/30+60 =
	 * 170, and 360 s gives 82. Up to 60, the seconds are used directly as the pixel offset.
	 */
	private void setData() {
		int i3 = 0;
		DBG.LogOut(Log.DEBUG,"setData",":"+cdata.toString());
		
		if(cdata[0]==0){
   			ck1.setImageResource(R.drawable.check_cfg1);
		}else{
   			ck1.setImageResource(R.drawable.check_cfg1o);
		}
		
		if(cdata[1]==0){
   			ck2.setImageResource(R.drawable.check_cfg2);
		}else{
   			ck2.setImageResource(R.drawable.check_cfg2o);
		}
		
		if(cdata[3]==0){
   			ck3.setImageResource(R.drawable.check_cfg3);
		}else{
   			ck3.setImageResource(R.drawable.check_cfg3o);
		}
		int baseln = 110;
		i3=cdata[2]; 
		DBG.LogOut(Log.DEBUG,classname, ":i3:"+i3);
		if(i3> 60){
			DBG.LogOut(Log.DEBUG,classname, ":i3-1:"+i3);
        		i3 = i3 / 60;
        		DBG.LogOut(Log.DEBUG,classname, ":i3-2:"+i3);
        		i3 = i3 * baseln ;
            	DBG.LogOut(Log.DEBUG,classname, ":i3-3:"+i3);
        		
        		i3 = i3 / (3 * 10);
            	DBG.LogOut(Log.DEBUG,classname, ":i3-4:"+i3);
            	i3 = i3 + 60;
            	newX = i3;
		}else{
         	newX = i3;
		}
 		
		DBG.LogOut(Log.DEBUG,classname, ":setData:"+newX);
		dgr.setPadding(newX, 0, 0, 0);
		dgr.invalidate();
  		// Re-running updata(false) snaps cdata[2] to the slider scale without saving it.
  		updata(false);
		
	}

}
