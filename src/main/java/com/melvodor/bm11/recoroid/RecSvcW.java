/*
 * Records microphone audio to external storage and reports progress to bound clients through an
 * AIDL stub and registered callbacks. A recording starts from a widget start intent or a bound
 * client's init_prepare. Both go through init, which prepares the MediaRecorder, and recfunc,
 * which starts it, shows the ongoing notification and may arm a time limit. It ends through
 * TimerEnd, whether called by a client, a stop intent, the time limit or onDestroy, which calls
 * stop to release the recorder, clear the notification and insert a row into file_tbl. Each stage
 * is signalled to callbacks as a Handler message code from 1 to 5, and rec_flag, R_Flag, reclen
 * and cdata carry the state between these steps.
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
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 *	録音サービス
 *	init（録音START） TimerEnd（録音STOP） を主機能とする。
 *
 */
public class RecSvcW extends Service {
	
	// 録音フォルダ
	private static String FILE1 = config.FILE1; 
		

	/*******************************  録音用変数群  *****************************/
	
	private Boolean rec_flag=false;		// 録音中判定用
	/**
	 * Only set to true by a widget start; nothing in this class reads it except the onDestroy log
	 * line.
	 */
	private Boolean rec_mode=false;		// ウイジェットから録音を開始したか
	private String path; 
	
	// 録音用クラスの宣言
	private static MediaRecorder recorder = new MediaRecorder();
	
	// 予約実行用
	private Timer timer  = new Timer( true );
	/**
	 * Created while the service is constructed, so timer tasks posted through it run on that
	 * thread rather than the timer's thread.
	 */
	final Handler handler = new Handler();
	// 制限時間（ミリ秒）
	private int Maxtime=0;
	// 録音モードの設定（１が標準）
	private int RecMode=1;
	
	/*******************************  訪問記録用変数群 *****************************/
	
	// 録音ファイルと位置情報の保存に使うＩＤ
	private String myid;
	// 訪問履歴用
	private FileSql Tevents;
	// 録音開始時刻、保存時は録音時間（秒）
	private int reclen=0;
	// onStart の二重処理防止用
	private Boolean R_Flag=false;
	// recfunc retries a failed start once
	private Boolean retried=false;
	
	/*******************************  アプリ状態表示通知用 *****************************/
	
	// 設定データ
	private int[] cdata;
	// 通知ID
	private static int notificationId = 1087;
	// 通知マネージャ
	private static NotificationManager mNM;
	// 通知の内容
	private static Notification notification;
	
	/*******************************  録音しゅう了時（制限時間含む）通知用 *******************/
	// バイブレーション用の設定
	private static Vibrator vibrator;
	
	
	
	// ログ出力用のクラス名
	private String classname="RecSvcW";

	// メッセージハンドラー
	private Handler mHandler;
	
	
	/*******************************  メインウインドウとの通信 *******************************/
	
	// aidlからの呼び出し用クラス
	public static IFService.Stub ms = null;
	
	// 登録されたコールバック
	final RemoteCallbackList<IRemoteSampleCallback> mCallbacks =
   	    new RemoteCallbackList<IRemoteSampleCallback>();
    
	// アプリ色々から呼び出されるスタブ（コル通信用スタブ）
	private IFService.Stub mBinder = new IFService.Stub() {
		/** StubMethod */
		public void registerCallback(IRemoteSampleCallback cb) throws RemoteException{
			//コルバック登録用 
			DBG.LogOut(Log.DEBUG,classname,"registerCallback:");
			// Message 5 right after registering gives the new client the current elapsed seconds
			// at once, or 0 when nothing is recording.
			if (cb != null){
				mCallbacks.register(cb);
				DBG.LogOut(Log.DEBUG,classname,"registerd");
				Message msg= new Message();
				msg.what=5;
	    		makehandle();
	            mHandler.sendMessage(msg);
			}
		};
		public void unregisterCallback(IRemoteSampleCallback cb) throws RemoteException{
			// コルバック撤廃
			DBG.LogOut(Log.DEBUG,classname,"unregisterCallback:");
			if (cb != null)
				mCallbacks.unregister(cb);
			
		};
	
	    public void calc_add(){
	    	DBG.LogOut(Log.DEBUG,classname,"calc_add:");
	    	
	    }
	    public void init_prepare() throws RemoteException{
	    	// 録音中でなければ録音を開始する。
	    	DBG.LogOut(Log.DEBUG,classname,"init_prepare:"+rec_flag);
	    	// rec_flag is set at the start of init, so a second call while a recording is being
	    	// set up or running does nothing.
	    	if(!rec_flag){
		    	try {
		    		makehandle();
					init();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}else{
	    	}
	    }
	    public void start_prepare() throws RemoteException{
	    	DBG.LogOut(Log.DEBUG,classname,"start_prepare:");
	    	
	    }
	    public void clear_prepare() throws RemoteException{
	    	
	    }
	    public void endsave()  throws RemoteException{
	
	    }
	    
	    public void IF_BT_KILL() throws RemoteException {
	    	
	    	killme();
	    }
	    // Replies asynchronously: the elapsed time arrives through each callback's getcon, not as
	    // a return value.
	    public void IF_GIVE_INFO() throws RemoteException {
	    	// 経過時間をコールバックに通知
	    	DBG.LogOut(Log.DEBUG,classname,"IF_GIVE_INFO");
	    	Message msg= new Message();
			msg.what=5;
    		makehandle();
            mHandler.sendMessage(msg);
	    }
	    public void IF_BT_END() throws RemoteException {
	    	// タイマーの終了
	    	TimerEnd();
	    }
	    public void IF_REC_START() throws RemoteException {
	    	DBG.LogOut(Log.DEBUG,classname,"IF_REC_START:");
	    	// Only reloads the settings array; it does not start the recorder, which happens
	    	// through init_prepare.
	    	startinit();
	    }
	    public void IF_REC_STOP() throws RemoteException {
	    	DBG.LogOut(Log.DEBUG,classname,"IF_REC_STOP:");
	    	TimerEnd();
	    };
	};
	
	/******************************* 訪問記録用処理 *******************************/
	private void savePlace(){
		// 位置情報取得用サービス
		Intent serviceIntent = new Intent(this, getposSvc.class);
	    // The same id names the .3gp file, so the location stored by getposSvc can be matched to
	    // this recording.
	    serviceIntent.putExtra("svID", myid);
	    startService(serviceIntent); 	
	}
	
	/******************************************* 通知用処理 *******************************************/
	private void notif(boolean b){
		// The manager is fetched on every call, so the static field is always current before
		// notify or cancel.
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    	
		if (b){
			// 録音終了用のインテント
	        Intent ServiceIntent = new Intent(this, stopRec.class);
			Notification notification = new Notification(R.drawable.widget_stop,
				    "正在录音...", System.currentTimeMillis());
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so tapping the notification
			// always starts stopRec with the latest intent.
			PendingIntent contentIntent = PendingIntent.getService(this, 0,
					ServiceIntent,PendingIntent.FLAG_CANCEL_CURRENT);

			notification.setLatestEventInfo(this, getString(R.string.app_name),
				    "点击以停止录音." , contentIntent);
			// The fixed notificationId lets the false branch cancel exactly this notification.
			mNM.notify(notificationId,notification);
			Toast toast = Toast.makeText(RecSvcW.this, 
					getString(R.string.nmStart),Toast.LENGTH_LONG);
			toast.show();
			
		}else{
			// 通知を消す。
			mNM.cancel(notificationId);
			Toast toast;
			// cdata must already be loaded by recfunc or startinit; cdata[1] equal to 1, the same
			// setting that makes insData save the place, picks the nmStop2 text.
			if(cdata[1]==1){
				toast = Toast.makeText(RecSvcW.this
						, getString(R.string.nmStop2),Toast.LENGTH_LONG);
			}else{
				toast = Toast.makeText(RecSvcW.this
						, getString(R.string.nmStop),Toast.LENGTH_LONG);
			}
			toast.show();
		}
	}
	
	
	
	
	public void onRecieve(){
		DBG.LogOut(Log.DEBUG,classname,"onRecieve");
    	// Calls the lifecycle method directly, so it stops an active recording and clears R_Flag
    	// without the system destroying the service.
    	onDestroy();
	}

	private void insData(){
		// 訪問記録に情報を追加
		Tevents = new FileSql(this);
		// 録音時間を獲得
		DBG.LogOut(Log.DEBUG,classname,"reclen:1:"+reclen);
		DBG.LogOut(Log.DEBUG,classname,"reclen:2:"+System.currentTimeMillis());
		int To=(int)System.currentTimeMillis();
		// reclen holds the start time here and is overwritten with the length in seconds. Example:
		// start 1,000, now 6,500 gives 5,500 / 1000 = 5, because integer division drops the
		// fraction before Math.ceil sees it.
		reclen =(int) Math.ceil((To-reclen)/1000);
		DBG.LogOut(Log.DEBUG,classname,"reclen:3:"+reclen);
		// データーベース始動開始
		SQLiteDatabase db = Tevents.getWritableDatabase();
		Date date = new Date(System.currentTimeMillis());
		String dateS = config.makeDateStr(date);
        ContentValues values = new ContentValues();
        values.put("title", "录音文件:"+dateS);
		values.put("int_d1", reclen);
	    values.put("date", dateS);
	    // The row records the date-stamped title, the length in seconds and the date string; the
	    // audio file itself is named by myid, not by this row.
	    db.insert("file_tbl", null, values);
	    db.close();
		DBG.LogOut(Log.DEBUG,classname,"insData:saved");
		if(cdata[1] == 1){
             savePlace();
		}
		Message msg= new Message();
		msg.what=4;
		// Message 4 makes the handler call endsave on every client after the row is written; it
		// relies on mHandler from an earlier makehandle call.
		mHandler.sendMessage(msg);
	}
	
	
	// サービスコール時処理
	@Override
	public void onStart(Intent intent, int startId	){

		// Blocks repeated start intents until stop or onDestroy clears the flag; a stop request
		// always passes.
		if (R_Flag==false||intent.getBooleanExtra("recStopper",false)){
			// Set before anything else, so further plain start intents are ignored until stop or
			// onDestroy resets it.
			R_Flag=true;
			// ウイジェットを初期レイアウトで更新する
	   		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.appwidget_provider);
	        ComponentName thisWidget = new ComponentName(this, WidProRec.class);
	        AppWidgetManager manager = AppWidgetManager.getInstance(this);
	        // ウイジェットを更新する。
	        manager.updateAppWidget(thisWidget, remoteViews);
	
	
			DBG.LogOut(Log.DEBUG,classname,"onStart");
				// The same "recmode" key is read both as a boolean and as an int; fg decides the
				// widget start, and ig is only logged.
				Boolean fg = intent.getBooleanExtra("recmode",false);
				Boolean fg2 = intent.getBooleanExtra("recStopper",false);
	
			int ig = intent.getIntExtra("recmode",0);
			DBG.LogOut(Log.DEBUG,classname,"fg:"+fg);
			DBG.LogOut(Log.DEBUG,classname,"ig:"+ig);
				// A stop intent ends the current recording first; if it also carries recmode true,
				// a new recording starts right after.
				if(fg2){
							TimerEnd();
				}

			// ウイジェットからの録音開始
			if(fg){
				rec_mode = true;
				DBG.LogOut(Log.DEBUG,classname,"onStart:bootwidget");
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
	}
	

	// 終了時処理
	@Override
	public void onDestroy(){
		DBG.LogOut(Log.DEBUG,classname,"onDestroy"+rec_mode);
		// Only an active recording is ended here, so a destroyed idle service writes no history
		// row.
		if(rec_flag){
			TimerEnd();
		}
		R_Flag=false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		DBG.LogOut(Log.DEBUG,classname,"onBind");
		// The stub is published in a static field so other code can reach it without binding.
		ms = mBinder;
		return mBinder;
	}

	private void init() throws IllegalStateException, IOException{
/*
 *  録音フォルダを用意して録音を開始する。
 */
		DBG.LogOut(Log.DEBUG,classname,"mic:com.melvodor.bm11.recoroid.vs");
	   	// Announces that the microphone is about to be taken, before the recorder is built;
	   	// TimerEnd sends the matching vc broadcast.
	   	Intent intent = new Intent("com.melvodor.bm11.recoroid.vs");
    	sendBroadcast(intent);
    	DBG.LogOut(Log.DEBUG,classname,"init");
	    // Set before any setup step so init_prepare cannot start a second recording; the
	    // IOException path below resets it.
	    rec_flag=true;
	    
	    // フォルダー判定に必要
	    File fileE=Environment.getExternalStorageDirectory();    
		File file = new File(fileE + FILE1);
		if (file.exists()) {
		     // Folder exists
			
			DBG.LogOut(Log.VERBOSE,"first boot","false");
			
		} else {
		     // This means there is no folder.
			
			DBG.LogOut(Log.VERBOSE,"first boot","true");
			
			File newdir = new File(fileE + FILE1);
			// mkdir creates only the last folder level; the external storage root must already
			// exist.
			newdir.mkdir();
		}

    	// ＩＤを取得する。
    	myid=config.getID(this);
    	
    	// 保存先
    	String path = fileE+FILE1+ myid+".3gp";
    	DBG.LogOut(Log.DEBUG,classname,"path:"+path);
	    DBG.LogOut(Log.DEBUG,classname,"RecMode:"+RecMode);
	    
	    // A new recorder replaces the static one each time, so a retry from recfunc never reuses a
	    // recorder whose start failed.
	    recorder = new MediaRecorder();
	    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    // 保存ファイルの形式設定
	    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
	    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        // 録音の下準備
		try {
		    DBG.LogOut(Log.DEBUG,classname,"speedCHK:4");
		    // 録音待機ＭＳＧ
			Message msg= new Message();
 		    msg.what=2;
 		    // Message 2 calls start_prepare on clients before prepare, so clients hear of the wait
 		    // before the possibly slow setup.
 		    mHandler.sendMessage(msg);
 		    //録音ファイル保存先設定
 		    recorder.setOutputFile(path);
 		    DBG.LogOut(Log.DEBUG,classname,"speedCHK:5");
 		    // 録音スタート前のMediaRecoderの準備
 		    recorder.prepare();
 		    // 録音開始
 		    recfunc();
			
		} catch (IOException e) {
		    DBG.LogOut(Log.DEBUG,classname,"sderror");
		    rec_flag=false;
			return;
		}

		DBG.LogOut(Log.DEBUG,classname,"initEnd");
	}
	
	/**
	 * Message 3 calls clear_prepare on clients just before recording begins, whether start then
	 * succeeds or not.
	 */
	private void recfunc(){
		Message msg= new Message();
	    msg.what=3;
	    // 録音開始前のメッセージ
	    mHandler.sendMessage(msg);
	    DBG.LogOut(Log.DEBUG,classname,"speedCHK:6");
    	try{
    		recorder.start();
    	}catch(IllegalStateException e){
			DBG.LogOut(Log.DEBUG,classname,"PLAY:IllegalStateException");
			rec_flag=false;
			// Allows one retry per recording: the first failure sets retried and calls init again;
			// a failure inside that retry returns at once.
			if(retried){
				return;
			}
			retried=true;
			try {
				// Retries the whole setup once with a new recorder; the retry's recfunc does the
				// rest.
				init();
			} catch (IllegalStateException e1) {
			DBG.LogOut(Log.DEBUG,classname,"PLAY:IllegalStateException2");
				e1.printStackTrace();
			} catch (IOException e1) {
			DBG.LogOut(Log.DEBUG,classname,"PLAY:IOException2");
				e1.printStackTrace();
			}
			// Reset after the retry so the next recording again gets a single retry.
			retried=false;
			return;
		}
		// 録音開始時刻
	    reclen=(int)System.currentTimeMillis();
	    //通知
	    notif(true);
	    // Settings are loaded after start, so cdata is present for notif(false) and insData when
	    // the recording later stops.
	    cdata = config.getData(this);
	    // cdata[3] equal to 1 turns on the time limit, and cdata[2] gives its length in seconds.
	    if(cdata[3]==1){
	    	// 時間設定が登録されている場合は時間リミットせってい
	    	DBG.LogOut(Log.DEBUG,classname,"set limit:");
	    	TimeLimit();
	    }else{
		    DBG.LogOut(Log.DEBUG,classname,"no limit:");	    	
	    }
	    
	}
	
	private void TimeLimit(){
		/*
		 * 設定した時間で録音を終了する。
		 */
	
		   timer = new Timer( true );
		   // Seconds from the settings become milliseconds, for example 60 gives 60000.
		   Maxtime = cdata[2]*1000;
		   DBG.LogOut(Log.DEBUG,classname,"TimeLimit:"+Maxtime);
		   // First fires after Maxtime, then every 10 seconds; TimerEnd cancels the timer on the
		   // first run, so later repeats do not happen.
		   timer.schedule( new TimerTask(){

		     public void run(){
		       // The task body is posted to handler so the vibration and TimerEnd run on the
		       // service's thread, not the timer thread.
		       handler.post( new Runnable(){
		         public void run(){
		             DBG.LogOut(Log.DEBUG,classname,"TimeLimit2:called");
		             vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		             vibrator.vibrate(1000);
				     TimerEnd();
		           }
		         });
		       }
		     },Maxtime,10000);
	}
	
	public void killme(){
		DBG.LogOut(Log.DEBUG,classname,"killme");
		stopSelf();
	}
	
	
	public void TimerEnd(){
		DBG.LogOut(Log.DEBUG,classname,"TimerEnd:call");
		// Cancelling first stops a pending time limit from firing after a manual stop.
		timer.cancel();
		try {
			// stop sets recorder to null, so a second TimerEnd after a completed stop skips the
			// broadcast and message 1.
			if(recorder!=null){
				this.stop();
				DBG.LogOut(Log.DEBUG,classname,"mic:com.melvodor.bm11.recoroid.vc");
		    	Intent intent = new Intent("com.melvodor.bm11.recoroid.vc");
	        	sendBroadcast(intent);
				Message msg= new Message();
		        // Message 1 makes each client receive result_add(1) after the recorder has
		        // stopped.
		        msg.what=1;
				makehandle();
	            mHandler.sendMessage(msg);
			}
		
		} catch (IOException e) {
		    // 終了時の例外
			DBG.LogOut(Log.DEBUG,classname,"TimerEnd:IOException");
			e.printStackTrace();
		}
	}

	public void stop() throws IOException {
		// 録音しゅうりょう時処理 
		DBG.LogOut(Log.DEBUG,classname,"stop:");
		try{
    	// Cleared first so a later start intent passes the onStart guard.
    	R_Flag=false;
		DBG.LogOut(Log.DEBUG,classname,"stop:1");
    	// If the recorder was never started, stop throws IllegalStateException and every later
    	// step in this block is skipped: no release, no notification change, no history row.
    	recorder.stop();
    	recorder.release();
		DBG.LogOut(Log.DEBUG,classname,"stop:2");
		DBG.LogOut(Log.DEBUG,classname,"stop:3");
    	recorder=null;
		DBG.LogOut(Log.DEBUG,classname,"stop:4");
		rec_flag=false;
		DBG.LogOut(Log.DEBUG,classname,"stop:5");
        // 通知を消す
		notif(false);
		DBG.LogOut(Log.DEBUG,classname,"stop:6");
		// Runs last, after rec_flag is false, so message 5 sent during or after the save reports 0
		// seconds.
		insData();
		DBG.LogOut(Log.DEBUG,classname,"stop:1");
		}catch(IllegalStateException e){
			DBG.LogOut(Log.DEBUG,classname,"stop:IllegalStateException");
		}
	}

	private void startinit(){
		// 設定データを読み込む
		cdata = config.getData(this);
	}

	/**
	 * Every message sent to mHandler goes out through whichever handler the most recent call
	 * created.
	 */
	private void makehandle(){
		// コル用ハンドラ
        // A new handler on each call, tied to the calling thread's looper.
        mHandler = new Handler(){
            public void handleMessage(Message msg){
        		int N,i;
        		DBG.LogOut(Log.DEBUG,classname,"handleMessage:what:"+msg.what);
        		
        		// Each case walks the N callbacks captured by beginBroadcast and closes the
        		// broadcast with finishBroadcast before the next message can start a new one.
        		N = mCallbacks.beginBroadcast();
        		if (N==0)DBG.LogOut(Log.DEBUG,classname,"N=0:no activity?"+N);
		        DBG.LogOut(Log.DEBUG,classname,"handleMessage:N:"+N);
		      switch (msg.what){
            	case 1:
        			for (i=0; i<N; i++) {
        				try {
        			     mCallbacks.getBroadcastItem(i).result_add(1);
        				} catch(RemoteException e) {
        					// The RemoteCallbackList will take care of removing
        					// the dead object for us.
        					e.printStackTrace();
        				}
        			}
        		DBG.LogOut(Log.DEBUG,classname,"Handler4:"+N);
        		mCallbacks.finishBroadcast();
                break;
            	case 2:
            			for (i=0; i<N; i++) {
            				try {
            			     mCallbacks.getBroadcastItem(i).start_prepare();
            				} catch(RemoteException e) {
            					// The RemoteCallbackList will take care of removing
            					// the dead object for us.
            					e.printStackTrace();
            				}
            			}
            		DBG.LogOut(Log.DEBUG,classname,"Handler4:"+N);
            		mCallbacks.finishBroadcast();
                    break;

        	case 3:
	            			for (i=0; i<N; i++) {
	            				try {
	            			     mCallbacks.getBroadcastItem(i).clear_prepare();
	            				} catch(RemoteException e) {
	            					// The RemoteCallbackList will take care of removing
	            					// the dead object for us.
	            					e.printStackTrace();
	            				}
	            			}
	            		DBG.LogOut(Log.DEBUG,classname,"Handler4:"+N);
	            		mCallbacks.finishBroadcast();
	                    break;
	        case 4:
    			     for (i=0; i<N; i++) {
    			    	 try {
    			          mCallbacks.getBroadcastItem(i).endsave();
    			    	 } catch(RemoteException e) {
    			    		 // The RemoteCallbackList will take care of removing
    			    		 // the dead object for us.
    			    		 e.printStackTrace();
    			    	 }
    			     }
      			DBG.LogOut(Log.DEBUG,classname,"Handler4:"+N);
      			mCallbacks.finishBroadcast();
		        break;
      			
		        
	        case 5:
			    	 for (i=0; i<N; i++) {
			    		 // Stays 0 when not recording; otherwise whole seconds since reclen, for
			    		 // example 12,900 ms elapsed gives 12.
			    		 int To = 0;
			    		 try {
			    		 		// 録音中なら経過秒数を渡す
			    		 		if (rec_flag){
			    		 			To=(int)System.currentTimeMillis();
				    		 		To =(int) Math.ceil((To-reclen)/1000);
			    		 		}
			    			     mCallbacks.getBroadcastItem(i).getcon(To);
			    		 } catch(RemoteException e) {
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
