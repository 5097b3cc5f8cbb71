/*
 * Runs audio recording as an Android service. A widget start intent or the bound interface's
 * init_prepare call builds a MediaRecorder that writes a 3GP file to external storage, starts it,
 * posts a notification and arms a Timer that ends the recording after the configured number of
 * seconds. Every way of ending, whether by timer, stop intent, interface call or onDestroy, goes
 * through TimerEnd, which stops and releases the recorder and saves a row with the duration to
 * file_tbl. Progress reaches registered remote callbacks as numbered messages to mHandler, so
 * makehandle must run before init.
 */
package com.melvodor.bm11.recoroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The static recorder starts as an unconfigured MediaRecorder; stop sets it to null, so a TimerEnd
 * call after a finished recording only cancels the timer.
 */
public class RecSvcWMR extends Service{
	
	//録音ファイルの保存先
	private static String FILE1 = config.FILE1;

	//Log表示させるクラスの所属を指定
	private String classname="RecSvcWMR";
	
	//保存先場所
	private String path;
	
	//録音インスタンス
	private static MediaRecorder recorder = new MediaRecorder();
	
	//録音中判定
	private Boolean rec_flag = false;

	//recfuncの再試行は一回
	private Boolean retried = false;
	
	//モード判定　true:start false:play受け
	private Boolean rec_mode = false;
	
	//DB操作
	private FileSql Tevents;
	
	//Notification
	private static NotificationManager mNM;
	private static Notification notification;
	/**
	 * One fixed id lets notif(false) cancel exactly the notification that notif(true) posted, and
	 * a later recording replaces it rather than adding a second one.
	 */
	private static int notificationId = 0x0000043F;
	
	//RemoteCallbackListener
	final RemoteCallbackList<IRemoteSampleCallback> mCallbacks
	= new RemoteCallbackList<IRemoteSampleCallback>();
	
	//無限ループ処理用Timer
	Timer timer = new Timer(true);
	
	//handler処理用
	final Handler handler = new Handler();
	
	/**
	 * Replaced by each makehandle call and null until the first one; init and recfunc send to it
	 * without a check.
	 */
	private Handler mHandler;

	//共通設定set取得用配列
	private int[] cdata;
	
	//用法
	private int RecMode = 1;
	
	/**
	 * Holds the start time in milliseconds while recording, then insData overwrites it with the
	 * duration in seconds.
	 */
	private int reclen = 0;//RecLength
	
	/**
	 * Set in onBind so other code can reach the binder through the class.
	 */
	public static IFService.Stub ms;
	
	//自分のデバイスIDを保存
	private String myid;
	
	//ノーティフィケーション実行処理
	private void notif(boolean b) {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (b) {
			Notification notification = new Notification(R.drawable.icon, "正在录音...",
					System.currentTimeMillis());
			
			// Tapping the notification starts the stopRec service; FLAG_CANCEL_CURRENT drops any
			// earlier matching PendingIntent before creating this one.
			PendingIntent contentIntent = PendingIntent.getService(
				this, 0, new Intent(this, stopRec.class),
				PendingIntent.FLAG_CANCEL_CURRENT);

			notification.setLatestEventInfo(this,
					getString(R.string.app_name), "点击以停止录音.", contentIntent);

			/* NotificationManagerを使って通知 */

			mNM.notify(notificationId, notification);
			Toast toast = Toast.makeText(RecSvcWMR.this, getString(R.string.nmStart),Toast.LENGTH_LONG);
			toast.show();
		} else {
			mNM.cancel(notificationId);
			Toast toast = Toast.makeText(RecSvcWMR.this, getString(R.string.nmStop),Toast.LENGTH_LONG);
			toast.show();

		}
	}


	//GPSチェック
	private void savePlace(){
			// Hands the current recording's id to getposSvc under the svID extra.
			Intent i = new Intent(RecSvcWMR.this,getposSvc.class);
			i.putExtra("svID",myid);
			startService(i);
	}
	
	/**
	 * Stopping the service leads to onDestroy, which ends an active recording first.
	 */
	public void onRecieve(){
		DBG.LogOut(Log.DEBUG,classname,"onRecieve");
		//起動中の録音サービスを停止
		stopSelf();
		
	}
	
private void insData(){
	Tevents =new FileSql(this);
	//保存時間処理
	DBG.LogOut(Log.DEBUG,classname,"reclen:1:"+reclen);
	
	DBG.LogOut(Log.DEBUG,classname,"reclen:2:"+System.currentTimeMillis());
	
	int reclen2 = (int)System.currentTimeMillis();
	// Integer division runs before Math.ceil, so whole seconds are truncated: a start of 1000 and
	// a now of 4500 give 3500 / 1000 = 3.
	reclen = (int)Math.ceil(((reclen2)-RecSvcWMR.this.reclen)/1000);//録音時間＝sec
	
	DBG.LogOut(Log.DEBUG,classname,"reclen:3:"+reclen);
	
	// The row stores a title built from the save time, the duration in int_d1, and the same date
	// string.
	SQLiteDatabase db = Tevents.getWritableDatabase();
	Date d3 = new Date(System.currentTimeMillis());
	String fn = config.makeDateStr(d3);
	ContentValues values = new ContentValues();
	values.put("title","录音文件:"+fn);
	values.put("int_d1",reclen);
	values.put("date",fn);
	db.insert("file_tbl", null, values);
	db.close();
	DBG.LogOut(Log.DEBUG,classname,"insData:saved");
	//通常記録場所＆自動判定チェック
	if(cdata[1]==1){
		// cdata is loaded by TimeLimit, which runs only after recorder.start succeeds, and insData
		// is reached only after recorder.stop succeeds, so cdata is set here; index 1 equal to 1
		// turns on the location step.
		savePlace();
	}
}

	//トグル・ウィジェットボタン用
    @Override
    public void onStart(Intent intent, int startId) {
        // Pushes a fresh layout to every WidProRec widget on each start command.
        RemoteViews views = new RemoteViews(getPackageName(),R.layout.appwidget_provider);  
         
        ComponentName thisWidget = new ComponentName(this, WidProRec.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this); 
        manager.updateAppWidget(thisWidget, views); 

        DBG.LogOut(Log.DEBUG,classname, "onStart");
        
    	Boolean fg = intent.getBooleanExtra("recmode", false);	
    	Boolean flg = intent.getBooleanExtra("recStopper", false);	
    	// The recmode extra is read both as a boolean and as an int; only the boolean drives
    	// behaviour, and ig is only logged.
    	int ig = intent.getIntExtra("recmode", 0);
    	DBG.LogOut(Log.DEBUG,classname, "fg:"+fg);
    	DBG.LogOut(Log.DEBUG,classname, "ig:"+ig);
    	// The stop request is handled before the start flag, so one intent carrying both extras
    	// ends the current recording and then begins a new one.
    	if(flg){
    		TimerEnd();
    	}
    	if(fg){
    		rec_mode = true;
    		DBG.LogOut(Log.DEBUG,classname,"onStart:bootwidget");
    		try {
    			// makehandle must come first because init sends messages to mHandler.
    			makehandle();
				init();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
	}
	

	
	//サービス終了処理
	public void onDestroy(){
		DBG.LogOut(Log.DEBUG,classname,"onDestroy"+rec_mode);
		// Ending here still stops the recorder and saves the row, so an interrupted recording is
		// not lost.
		if(rec_flag){
			TimerEnd();
		}
		timer.cancel();
		super.onDestroy();
	}

	//サービス初起動処理
	public IBinder onBind(Intent arg0) {
		DBG.LogOut(Log.DEBUG,classname,"onBind");

		ms=mBinder;
		return mBinder;
		

}

	
	//録音準備処理
	private void init() throws IllegalStateException, IOException {
	
  		// The "vs" broadcast marks the start of preparation; TimerEnd sends "vc" once a recording
  		// has been stopped.
  		DBG.LogOut(Log.DEBUG,classname,"mic:com.melvodor.bm11.recoroid.vs");
  		Intent intent = new Intent("com.melvodor.bm11.recoroid.vs");
  		sendBroadcast(intent);
		
		DBG.LogOut(Log.DEBUG,classname,"init");
		// Set before preparing so a concurrent init_prepare does not start a second recording; the
		// IOException path clears it again.
		rec_flag = true;
		//データ保存関連
		
			//保存先を新規作成
			File patha = Environment.getExternalStorageDirectory();
			File pathb = new File(patha+FILE1);
			if(pathb.exists()){		//存在比較
				DBG.LogOut(Log.VERBOSE,"first boot","false");
			}else{
				DBG.LogOut(Log.VERBOSE,"first boot","true");
				File newdir = new File(patha+FILE1);
				// mkdir creates only the last directory level.
				newdir.mkdir();
			}
			//ユニークなファイル名を作成
			myid = config.getID(RecSvcWMR.this);
			// getID gives the _id the recording's row will get, so each recording has its own file.
			String path = patha+ FILE1+myid+".3gp";
			DBG.LogOut(Log.DEBUG,classname,"path:"+path);
			DBG.LogOut(Log.DEBUG,classname,"RecMode:"+RecMode);
			recorder = new MediaRecorder();
			// RecMode is set to 1 and never changed in this class, so the microphone source is the
			// one used.
			if(RecMode == 2){
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
			}else{
				recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			try {
				DBG.LogOut(Log.DEBUG,classname,"speedCHK:"+ 4);

				Message msg = new Message();
				msg.what=2;
				// Message 2 makes every registered callback receive start_prepare.
				mHandler.sendMessage(msg);

				recorder.setOutputFile(path);
				DBG.LogOut(Log.DEBUG,classname,"speedCHK:"+ 5);
				// An IOException here clears rec_flag and returns without starting; an
				// IllegalStateException propagates to the caller.
				recorder.prepare();
				//録音開始
				recfunc();
			
			} catch (IOException e) {
				
				DBG.LogOut(Log.DEBUG,classname,"sderror");
				rec_flag = false;
				return;
			}
		
		DBG.LogOut(Log.DEBUG,classname,"initEnd");
	}
	
	
	//録音開始処理
	private void recfunc(){


		Message msg = new Message();
		msg.what=3;
		// Message 3 makes callbacks receive clear_prepare just before start is attempted.
		mHandler.sendMessage(msg);
		
		DBG.LogOut(Log.DEBUG,classname,"speedCHK:"+ 6);
  		try {
			recorder.start();
		} catch (IllegalStateException e) {
			// Retries once by building a new recorder through init(), whose recfunc does the rest.
			DBG.LogOut(Log.DEBUG,classname,"PLAY:IllegalStateException");
			rec_flag = false;
			// Guards the nested init so a second consecutive failure gives up instead of
			// recursing.
			if(retried){
				return;
			}
			retried = true;
			try {
				init();
			} catch (IllegalStateException e1) {
				DBG.LogOut(Log.DEBUG,classname,"PLAY:IllegalStateException2");
				e1.printStackTrace();
			} catch (IOException e1) {
				DBG.LogOut(Log.DEBUG,classname,"PLAY:IOException2");
				e1.printStackTrace();
			}
			// Cleared after the nested attempt so a later, separate failure may retry once again.
			retried = false;
			return;
		}
		// Both this value and the later reading are truncated to int, and their difference still
		// comes out right while the recording lasts under about 24.8 days.
		reclen= (int)System.currentTimeMillis();
		notif(true);
		//時間制限処理実行
		TimeLimit();

	}

	//Timer Class
	private int Maxtime=0;
	private void TimeLimit(){
		
		cdata = config.getData(RecSvcWMR.this);//設定取得
		// cdata[2] is the limit in seconds: 60 gives a first run after 60000 ms, and 0 makes it
		// fire at once.
		Maxtime = cdata[2];
		DBG.LogOut(Log.DEBUG,classname,"TimeLimit:"+Maxtime);
		// TimerEnd cancels the timer, and a cancelled Timer cannot schedule again.
		timer = new Timer(true);
		// The task runs on the Timer's own thread and posts to a handler created with the service
		// on the main thread, so TimerEnd runs there; the 10000 ms repeat never takes effect
		// because the first TimerEnd cancels the timer.
		timer.schedule(new TimerTask(){
		@Override
	    public void run() {
	        handler.post(new Runnable() {
	            public void run() {
	            	TimerEnd();
	            	
	            }
	        });
		}
		}, Maxtime*1000,10000);
}
	
	public void killme(){
		
		DBG.LogOut(Log.DEBUG,classname,"killme");
       	this.stopSelf();
	}
	
	//Timerによるサービス終了
	public void TimerEnd(){
		
		DBG.LogOut(Log.DEBUG,classname,"TimerEnd:call");
		// Cancelled first so a pending timer run cannot end the next recording early.
		timer.cancel();
		try {

				if(recorder != null){
					// If the recorder was never started, recorder.stop throws
					// IllegalStateException, which stop catches; the release, flag reset,
					// notification removal and row save are then all skipped.
					stop();
					DBG.LogOut(Log.DEBUG,classname,"mic:com.melvodor.bm11.recoroid.vc");
					Intent intent = new Intent("com.melvodor.bm11.recoroid.vc");
					sendBroadcast(intent);
					Message msg = new Message();
					msg.what=1;
					makehandle();
					mHandler.sendMessage(msg);
				}
			} catch (IOException e) {
				DBG.LogOut(Log.DEBUG,classname,"TimerEnd:IOException");
				e.printStackTrace();
			}
			
	}
	
	
	//録音終了処理
	public void stop() throws IOException {
		DBG.LogOut(Log.DEBUG,classname,"stop:");

		try {
			DBG.LogOut(Log.DEBUG,classname,"stop:1");
			recorder.stop();
			recorder.release();
			DBG.LogOut(Log.DEBUG,classname,"stop:2");

			DBG.LogOut(Log.DEBUG,classname,"stop:3");

			// Nulling the recorder is what makes a repeated TimerEnd call skip this block.
			recorder = null;
			DBG.LogOut(Log.DEBUG,classname,"stop:4");

			rec_flag = false;
			DBG.LogOut(Log.DEBUG,classname,"stop:5");

			notif(false);
			DBG.LogOut(Log.DEBUG,classname,"stop:6");
			// The row is saved only after the recorder has stopped and the notification is gone.
			insData();

			DBG.LogOut(Log.DEBUG,classname,"stop:1");

		} catch (IllegalStateException e) {
			DBG.LogOut(Log.DEBUG,classname,"stop:IllegalStateException");
		}

	}

	
	//Activityとの通信設定側定義
	private IFService.Stub mBinder = new IFService.Stub() {


		@Override
		public void IF_BT_END() throws RemoteException {
				// Ends the recording the same way as IF_REC_STOP.
				TimerEnd();
			
		}
		
		@Override
		public void IF_REC_START()throws RemoteException {
			// Only logs; recordings through the binder begin with init_prepare.
			DBG.LogOut(Log.DEBUG,classname,"IF_REC_START:");
			
		}


		@Override
		public void IF_REC_STOP() throws RemoteException {

			DBG.LogOut(Log.DEBUG,classname,"IF_REC_STOP:");
  			TimerEnd();

		}
		//IRemoteSampleCallbackを追加
		@Override
		public void registerCallback(IRemoteSampleCallback cb)throws RemoteException {
			DBG.LogOut(Log.DEBUG,classname,"registerCallback:");
			if (cb != null){
				mCallbacks.register(cb);
				DBG.LogOut(Log.DEBUG,classname,"registerd");

			// Message 5 gives a newly registered client the elapsed seconds at once; it is sent
			// only when cb is not null.
			Message msg = new Message();
			msg.what=5;

			makehandle();
			mHandler.sendMessage(msg);
		
		
			}
		}
		//画面更新時底用
		@Override
		public void IF_GIVE_INFO() throws RemoteException {
			DBG.LogOut(Log.DEBUG,classname,"IF_GIVE_INFO");

			// Lets a client ask for the elapsed seconds again, for example when its screen
			// refreshes.
			Message msg = new Message();
			msg.what=5;

			makehandle();
			mHandler.sendMessage(msg);
			
		}
		//IRemoteSampleCallbackを削除
		@Override
		public void unregisterCallback(IRemoteSampleCallback cb) throws RemoteException {
			DBG.LogOut(Log.DEBUG,classname,"unregisterCallback:");
			if (cb != null) mCallbacks.unregister(cb);
		}

		//加算処理導入テスト中
		@Override
		public void calc_add() {
			
			DBG.LogOut(Log.DEBUG,classname,"calc_add:");
		}
		
		@Override
		public void IF_BT_KILL() throws RemoteException {
			// A started and bound service is destroyed by stopSelf only once no client remains
			// bound.
			killme();
		}

		@Override
		public void clear_prepare() throws RemoteException {
		}
		@Override
		public void start_prepare() throws RemoteException {
			DBG.LogOut(Log.DEBUG,classname,"start_prepare:");
		}
		
		
		@Override
		public void endsave() throws RemoteException {
			
		}
		@Override
		public void init_prepare() throws RemoteException {
			DBG.LogOut(Log.DEBUG,classname,"init_prepare:"+rec_flag);
			// Ignored while a recording is in progress, so repeated calls cannot start a second
			// recorder.
			if(!rec_flag){
				try {
					makehandle();
					init();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};
	//RemoteCallBack				
    private void makehandle() { 
		// A new handler is created on each call and replaces the previous one in mHandler.
		mHandler = new Handler(){
        	@Override
            public void handleMessage(Message msg) {
        		DBG.LogOut(Log.DEBUG,classname,"handleMessage:what:"+msg.what);
        		// beginBroadcast returns the number of registered callbacks, and each numbered
        		// case pairs it with finishBroadcast.
        		final int N = mCallbacks.beginBroadcast();
        		if(N == 0){
        			DBG.LogOut(Log.DEBUG,classname,"N=0:no activity?"+N);
        		}
        		DBG.LogOut(Log.DEBUG,classname,"handleMessage:N:"+N);
        		switch (msg.what) {
                case 1:
            		for (int i=0; i<N; i++) {
            			try {
            				// Message 1 tells clients that the recording has ended.
            				mCallbacks.getBroadcastItem(i).result_add(1);
            			} catch (RemoteException e) {
            				e.printStackTrace();
            			}
            		}
            		DBG.LogOut(Log.DEBUG,classname,"Handler4:"+N);
            		mCallbacks.finishBroadcast();
                	break;
                case 2:
            		for (int i=0; i<N; i++) {
            			try {
            				mCallbacks.getBroadcastItem(i).start_prepare();
            			} catch (RemoteException e) {
            				e.printStackTrace();
            			}
            		}
            		DBG.LogOut(Log.DEBUG,classname,"Handler4:"+N);
            		mCallbacks.finishBroadcast();
                	break;
                case 3:
            		for (int i=0; i<N; i++) {
            			try {
            				mCallbacks.getBroadcastItem(i).clear_prepare();
            			} catch (RemoteException e) {
            				e.printStackTrace();
            			}
            		}
            		DBG.LogOut(Log.DEBUG,classname,"Handler4:"+N);
            		mCallbacks.finishBroadcast();
                	break;
                case 4:
            		for (int i=0; i<N; i++) {
            			try {
            				mCallbacks.getBroadcastItem(i).endsave();
            			} catch (RemoteException e) {
            				e.printStackTrace();
            			}
            		}
            		DBG.LogOut(Log.DEBUG,classname,"Handler4:"+N);
            		mCallbacks.finishBroadcast();
                	break;
                case 5:
            		for (int i=0; i<N; i++) {
            			try {
            				int reclen2=0;
            				if(rec_flag){
            					reclen2 = (int)System.currentTimeMillis();
            					// Elapsed seconds since the start, truncated: 65400 ms gives 65;
            					// when not recording, 0 is sent.
            					reclen2 = (int)Math.ceil(((reclen2)-RecSvcWMR.this.reclen)/1000);//録音時間＝sec
            				}
            				mCallbacks.getBroadcastItem(i).getcon(reclen2);
            				
            			} catch (RemoteException e) {
            				e.printStackTrace();
            			}
            		}
            		DBG.LogOut(Log.DEBUG,classname,"Handler4:"+N);
            		mCallbacks.finishBroadcast();
                	break;
	            default:
	                break;
        		}
            }
    	};
    }
}
