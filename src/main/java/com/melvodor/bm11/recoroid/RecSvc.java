package com.melvodor.bm11.recoroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records the voice-call stream to a .3gp file, stores a row in file_tbl and reports each stage to
 * registered callbacks by message code.
 */
public class RecSvc extends Service {

	public static IFService.Stub ms;
	private String classname = "RecSvc";
	private Handler mHandler;

	private int[] cdata;
	private String path;
	private static String FILE1 = config.FILE1;
	/**
	 * One static field holds the recorder; init makes a new one for each recording.
	 */
	private static MediaRecorder recorder = new MediaRecorder();
	private String myid;
	private FileSql Tevents;
	final RemoteCallbackList<IRemoteSampleCallback> mCallbacks = new RemoteCallbackList<IRemoteSampleCallback>();
	private static NotificationManager mNM;
	private static int notificationId = 1281;
	private static Vibrator vibrator;
	private static Notification notification;
	/**
	 * Daemon timer, so it does not keep the process alive.
	 */
	Timer timer = new Timer(true);
	/**
	 * Built on the thread that creates the service, so posted timer work runs there.
	 */
	final Handler handler = new Handler();

	@Override
	public void onCreate() {
		// Without external storage the service stops at once.
		File f1 = Environment.getExternalStorageDirectory();
		if (!f1.exists()) {
			Toast toast = Toast.makeText(this, getString(R.string.nmSD), Toast.LENGTH_LONG);
			toast.show();
			this.stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		DBG.LogOut(Log.DEBUG, classname, "onBind");
		ms = mBinder;
		return mBinder;

	}

	private IFService.Stub mBinder = new IFService.Stub() {

		@Override
		public void registerCallback(IRemoteSampleCallback cb)
				throws RemoteException {
			DBG.LogOut(Log.DEBUG, classname, "registerCallback:Stub");
			// Every non-null registration starts a recording through init().
			if (cb != null) {
				mCallbacks.register(cb);
				DBG.LogOut(Log.DEBUG, classname, "registerd");
				try {
					init();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void unregisterCallback(IRemoteSampleCallback cb)
				throws RemoteException {
			DBG.LogOut(Log.DEBUG, classname, "unregisterCallback:Stub?");
			if (cb != null) {
				mCallbacks.unregister(cb);
			}
		}

		@Override
		public void calc_add() {
			DBG.LogOut(Log.DEBUG, classname, "calc_add:");
			
		}
		
		@Override
		public void clear_prepare() throws RemoteException {
			DBG.LogOut(Log.DEBUG, classname, "clear_prepare:");
			
		}
		@Override
		public void endsave() throws RemoteException {
			
		}
		@Override
		public void IF_BT_END() throws RemoteException {

			// Ends the recording early through the same path as the time limit.
			DBG.LogOut(Log.DEBUG, classname, "IF_BT_END");
			TimerEnd();
			
		}

		@Override
		public void IF_BT_KILL() throws RemoteException {
			DBG.LogOut(Log.DEBUG, classname, "IF_BT_KILL:");
			
		}

		@Override
		public void IF_GIVE_INFO() throws RemoteException {
			
		}

		@Override
		public void IF_REC_START() throws RemoteException {
			
		}

		@Override
		public void IF_REC_STOP() throws RemoteException {
			
		}

		@Override
		public void init_prepare() throws RemoteException {
			
		}

		@Override
		public void start_prepare() throws RemoteException {
			DBG.LogOut(Log.DEBUG, classname, "start_prepare:");
			
		}

	};

	private int Maxtime = 0;

	private int RecMode = 1;

	/**
	 * Holds the start time in milliseconds, cast to int, until insData turns it into seconds.
	 */
	private int reclen = 0;

	private void savePlace() {
		Intent svc = new Intent();
		svc.setClass(this, getposSvc.class);

		svc.putExtra("svID", myid);

		startService(svc);

	}

	private void notif(boolean b) {
		if (b) {
			Toast toast = Toast.makeText(this, getString(R.string.nmStart), Toast.LENGTH_LONG);
			toast.show();
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.nmStop), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private void insData() {
		Tevents = new FileSql(this);
		DBG.LogOut(Log.DEBUG, classname, "reclen:1:" + reclen);
		DBG.LogOut(Log.DEBUG, classname, "reclen:2:" + System.currentTimeMillis());
		// Both times are cast the same way, so the int difference still gives elapsed
		// milliseconds. Integer division already drops the fraction, so 65,400 ms gives 65.
		int reclen2 = (int) System.currentTimeMillis();
		// 開始時刻を差し引いた時間を長さにする
		reclen = (int) Math.ceil((reclen2 - reclen) / 1000);

		DBG.LogOut(Log.DEBUG, classname, "reclen:3:" + reclen);

		SQLiteDatabase db = Tevents.getWritableDatabase();
		Date d0 = new Date(System.currentTimeMillis());
		String dateS = config.makeDateStr(d0);
		ContentValues values = new ContentValues();

		// The title is a fixed prefix, a colon, and the same date string that goes in DATE.
		values.put(FileData.TITLE, "\u7535\u8bdd\u5f55\u97f3:" + dateS);
		values.put(FileData.I1, reclen);
		values.put(FileData.DATE, dateS);
		db.insert(FileData.TABLE_NAME, null, values);
		db.close();
		DBG.LogOut(Log.DEBUG, classname, "insData:saved");

		// The position is saved only when slot 1 of the settings is 1.
		if(cdata[1]==1){				//ポジション追加
			DBG.LogOut(Log.DEBUG, classname, "insData:GO place:");
			savePlace();
		}else{
			DBG.LogOut(Log.DEBUG, classname, "insData:GO place:?");
		}
		// Code 4 tells the clients that the row is saved.
		backlist();

	}

	public void killme() {
		DBG.LogOut(Log.DEBUG, classname, "killme");

	}

	/**
	 * Reads the settings, makes sure the folder exists, then configures and starts the recorder.
	 */
	private void init() throws IllegalStateException, IOException {

	cdata = config.getData(this);
	Maxtime = cdata[2];
	File f1 = Environment.getExternalStorageDirectory();
	File f2 = new File(f1 + FILE1);
	if (f2.exists()) {
		DBG.LogOut(Log.VERBOSE, "first boot", "false");
	} else {
		DBG.LogOut(Log.VERBOSE, "first boot", "true");
		File newdir = new File(f1 + FILE1);
	    // mkdir creates only the last folder level.
	    newdir.mkdir();
	}

	myid = config.getID(this);

	String path = f1 + FILE1 + myid + ".3gp";

	DBG.LogOut(Log.DEBUG, classname, "path:" + path);

	DBG.LogOut(Log.DEBUG, classname, "speedCHK:1:" + RecMode);

		DBG.LogOut(Log.DEBUG, classname, "speedCHK:2:11");
		// MediaRecorder needs this order: source, format, encoder, output file, prepare, start.
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);

		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		DBG.LogOut(Log.DEBUG, classname, "speedCHK:3");

		try {
			DBG.LogOut(Log.DEBUG, classname, "initEnd1");
			DBG.LogOut(Log.DEBUG, classname, "speedCHK:4");
			makehandle();
			Message msg = new Message();
			// Code 2 (start_prepare) goes out before prepare, and code 3 (clear_prepare) just
			// before start.
			msg.what = 2;
			mHandler.sendMessage(msg);
			recorder.setOutputFile(path);
			DBG.LogOut(Log.DEBUG, classname, "speedCHK:5");
			recorder.prepare();
			recfunc();

		} catch (java.io.IOException e) {
			DBG.LogOut(Log.DEBUG, classname, "sderror");
			return;
		}
		DBG.LogOut(Log.DEBUG, classname, "initEnd");

	}

	private void recfunc() {
		Message msg = new Message();
		msg.what = 3;
		mHandler.sendMessage(msg);

		DBG.LogOut(Log.DEBUG, classname, "speedCHK:6");
		recorder.start();

		DBG.LogOut(Log.DEBUG, classname, "speedCHK:7");
		// Start time for the length stored later by insData.
		reclen = (int) System.currentTimeMillis();
		DBG.LogOut(Log.DEBUG, classname, "speedCHK:8");

		notif(true);
		DBG.LogOut(Log.DEBUG, classname, "speedCHK:9");
		TimeLimit();
	}

	private void backlist() {
		makehandle();
		Message msg = new Message();
		msg.what = 4;
		mHandler.sendMessage(msg);
	}

	/*****************
	 * 時間を指定して自動的に終了
	 *****************/
	private void TimeLimit() {
		DBG.LogOut(Log.DEBUG, classname, "TimeLimit:");
		// Fires after Maxtime seconds, so 1800 gives 1,800,000 ms. TimerEnd cancels the timer on
		// that first run, and a cancelled Timer cannot schedule again, so each recording gets a new
		// one.
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Moves the vibration and the stop onto the handler's thread.
				handler.post(new Runnable() {
					public void run() {

				vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(1000);
				TimerEnd();

					}
				});
			}
		}, Maxtime * 1000, Maxtime * 1000);

	}

	/*******************
	 * レコーディング終了処理
	 ****************/
	public void TimerEnd() {
		DBG.LogOut(Log.DEBUG, classname, "TimerEnd:call");

		// Cancelled here so the periodic task does not fire again.
		timer.cancel();
		try {
			stop();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stop and release happen before insData, so the row is written after the file is closed. Code
	 * 1 then sends result_add(1).
	 */
	public void stop() throws IOException {
		DBG.LogOut(Log.DEBUG, classname, "stop:");

		recorder.stop();
		recorder.release();
		insData();
		notif(false);

		makehandle();
		Message msg = new Message();
		msg.what = 1;
		mHandler.sendMessage(msg);
	}

	private void makehandle() {
		// Replaced on each call. Each numbered case pairs beginBroadcast with finishBroadcast,
		// which RemoteCallbackList requires before the next broadcast.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				DBG.LogOut(Log.DEBUG, classname, "handleMessage:what:" + msg.what);
				int N = mCallbacks.beginBroadcast();
				DBG.LogOut(Log.DEBUG, classname, "handleMessage:N:" + N);

				switch (msg.what) {
				case 1:
					for (int i = 0; i < N; i++) {
						try {
							mCallbacks.getBroadcastItem(i).result_add(1);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					DBG.LogOut(Log.DEBUG, classname, "Handler4:" + N);
					mCallbacks.finishBroadcast();
					break;

				case 2:
					for (int i = 0; i < N; i++) {
						try {
							mCallbacks.getBroadcastItem(i).start_prepare();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					DBG.LogOut(Log.DEBUG, classname, "Handler4:" + N);
					mCallbacks.finishBroadcast();
					break;
				case 3:
					for (int i = 0; i < N; i++) {
						try {
							mCallbacks.getBroadcastItem(i).clear_prepare();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					DBG.LogOut(Log.DEBUG, classname, "Handler4:" + N);
					mCallbacks.finishBroadcast();
					break;
				case 4:
					for (int i = 0; i < N; i++) {
						try {
							mCallbacks.getBroadcastItem(i).endsave();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					DBG.LogOut(Log.DEBUG, classname, "Handler4:" + N);
					mCallbacks.finishBroadcast();
					break;
				default:
					break;
				}
			}
		};
	}

}
