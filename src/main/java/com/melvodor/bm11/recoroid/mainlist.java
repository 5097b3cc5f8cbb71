/*
 * Shows the saved recordings and starts or stops recording through a bound service, whose binder
 * callbacks drive the on-screen controls. On each resume (when not recording), onResumeFunc binds
 * or queries the service, registers a call-state listener, reads config values and rebuilds the
 * list. The list is built by listing the recordings folder on external storage and keeping only
 * database rows whose id matches a file name, filling four parallel lists that the adapter reads.
 * A tap on the main button flips recording_flag and either asks the service to prepare (after a
 * 100 ms delay) or tells it to end. The service answers through mCallback, whose work is posted to
 * the UI-thread handler, and a 100 ms timer moves a pin across a bar until it reaches max_length.
 */
package com.melvodor.bm11.recoroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class mainlist extends Activity {
	
	// ----------------------------------------------------------------------------
	// ---------------------------- セットアップ変数 ------------------------------
	private static String FILE1 = config.FILE1;

	private File fileE;
	private File file;
	private SQLiteDatabase db;
	private String[] filesList;
	private FileSql Tevents;
	private ProgressDialog Ddialog;
	/**
	 * Screen-dim wake lock taken in onCreate and released in onDestroy, so it is held for the
	 * whole life of this activity.
	 */
	public PowerManager.WakeLock wl;
	private Timer timer;
	/**
	 * Elapsed recording time in tenths of a second: setpos adds one per 100 ms tick, and
	 * setRecview seeds it with value times ten.
	 */
	private int counterT = 0;

	private int Maxtime; //プログレス関係

	private ListView lv;
	/**
	 * The four lists are filled in step by showEvents, so index i in each refers to the same
	 * recording; this one holds the database id passed to preview.
	 */
	private ArrayList<Integer> intArrayLT1;
	private ArrayList<String> strArrayLT1;
	private ArrayList<String> strArrayLT2;
	private ArrayList<String> strArrayLT3;
	private ArrayList<String> list;

	private Button bt1;
	private Button bt2;
	private ImageView ivpin;
	private ImageView mainBT;
	private ImageView mainbg;

	/**
	 * clear_prepare reads index 3 of this field, so startrec or setRecview must have filled it
	 * before the service calls back.
	 */
	private int[] cdata;

	private String classname = "mainlist";
	private IBinder mb = null;
	private Boolean svcFlag = false;

	/**
	 * While true, onResume skips the reload and onStop leaves the service bound and running.
	 */
	private Boolean recording_flag = false;
	/**
	 * Set in onResumeFunc to config index 2 plus two; setpos divides by this value times ten
	 * ticks.
	 */
	private int full_length = 0;
	/**
	 * Left padding, in pixels, at which the pin counts as full and recording is stopped.
	 */
	private int max_length = 174;
	/**
	 * Created on the UI thread; timer ticks and binder callbacks post through it so views are only
	 * touched there.
	 */
	final Handler handler = new Handler();

	private boolean mIsBound = false;

	private MediaPlayer _mp1;
	private Intent service;
	private PhoneStateListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);

		// ------ Ddialog処理 ----
		Ddialog = new ProgressDialog(this);
		Ddialog.setIndeterminate(true);
		Ddialog.setMessage(getString(R.string.dia_prepare));
		// Started, not only bound, so the service keeps running while this screen is stopped
		// during a recording; onStop stops it otherwise.
		service = new Intent();
		service.setClass(this, RecSvcW.class);
		startService(service);
		
		// ------- WAKE LOCKING --------
		// ---------------------------------------------------------------------------
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"recoroid");
		wl.acquire();
		// ---------------------------------------------------------------------------
		lv = (ListView) findViewById(R.id.lv);

		ivpin = (ImageView) findViewById(R.id.im_marker);
		mainBT = (ImageView) findViewById(R.id.bt_play);
		mainbg = (ImageView) findViewById(R.id.ImageView04);

		mainBT.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// Only ACTION_DOWN acts, so one press toggles once; the flag is flipped before the
				// call so stoprec and startrec see the new state.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (recording_flag) {
						recording_flag = false;
						stoprec();
					} else {
						recording_flag = true;
						Ddialog.show();
						startrec();
					}
				}

				return false;
			}

		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// arg2 is the list position; showdetail maps it to a database id through intArrayLT1.
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				DBG.LogOut(Log.DEBUG, "onItemClick", "id = " + arg2);
				showdetail(arg2);
			}
		});
	}

	public void onResume() {

		// During a recording the list and binding are left alone; stoprec and endsave call
		// onResumeFunc themselves afterwards.
		if (!recording_flag) {
			onResumeFunc();
		}
		super.onResume();
	}

	public void onStop() {

		DBG.LogOut(Log.DEBUG, classname, "onStop" + Boolean.toString(recording_flag));
		// When not recording, leaving the screen drops the callback, unbinds, stops the service
		// and finishes, so the next visit starts again from onCreate.
		if (!recording_flag) {
			if (mIsBound) {
				mIsBound = false;
				try {
					mService.unregisterCallback(mCallback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			unbindService(mConnection);
			stopService(service);
			finish();
		}
		DBG.LogOut(Log.DEBUG, classname, "finish:A");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (wl != null) {
			wl.release();
		}
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	/**
	 * Used only by stoprecwidget; both callbacks just log.
	 */
	private ServiceConnection sc = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			DBG.LogOut(Log.DEBUG, "sc", "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			DBG.LogOut(Log.DEBUG, "sc", "AA:onServiceDisconnected");
		}
	};

	/**
	 * Binds with mainmode set to 1 so the service receives that extra, then unbinds at once.
	 */
	private void stoprecwidget() {
		DBG.LogOut(Log.DEBUG, classname, "stoprecwidget");

		Intent i = new Intent(this, RecSvcW.class);
		i.putExtra("mainmode", 1);
		bindService(i, sc, Context.BIND_AUTO_CREATE);
		unbindService(sc);
	}

	/**
	 * Order matters: the service is bound or queried first, then the phone listener, then config
	 * (which sets full_length for setpos), then the list reload.
	 */
	private void onResumeFunc() {
		DBG.LogOut(Log.DEBUG, classname, "onResumeFunc");
		serviceInit();

		// 電話対策

		// One listener for this screen: listening again with it replaces its registration.
		if (mListener == null) mListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String phone) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					DBG.LogOut(Log.DEBUG, classname, "CALL_STATE_IDLE");
					break;
				// A call going off-hook stops any recording through the service and closes this
				// screen.
				case TelephonyManager.CALL_STATE_OFFHOOK:
					DBG.LogOut(Log.DEBUG, classname, "CALL_STATE_OFFHOOK");
					DBG.LogOut(Log.DEBUG, classname, "finish:B");

					if (recording_flag) {
						recording_flag = false;
						stoprec();
					}

					finish();

					break;
				case TelephonyManager.CALL_STATE_RINGING:
					break;
				default:
					break;
				}
			}
		};
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);

		// ------ DBをセットアップ時の環境に変更 ----------
		int[] cdata = config.getData(this);
		// Example: config index 2 of 30 gives full_length 32, so the pin needs 320 ticks, 32
		// seconds, to reach the end.
		full_length = cdata[2];
		full_length = full_length + 2;

		DBG.LogOut(Log.DEBUG, classname, ":" + cdata[0] + ":" + cdata[1] + ":"
				+ cdata[2]);
		// Config index 0 equal to 1 also starts the WaitCall service.
		if (cdata[0] == 1) {
			Intent waitIntent = new Intent();
			waitIntent.setClass(this, WaitCall.class);
			startService(waitIntent );
		}

		getFileList();
	}

	private void getFileList() {
		list = new ArrayList<String>();
		getdata();
	}

	private void showdetail(long arg2) {
	
		Intent intent = new Intent(this, preview.class);
		intent.putExtra("sel_ID", intArrayLT1.get((int)arg2));
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	/**
	 * moveToFirst is needed because showEvents reads from the current row until it passes the
	 * last; an empty cursor leaves the previous adapter in place.
	 */
	private void showlist() {
		Tevents = new FileSql(this);
		Cursor cursorTR = config.getFile(this);
		cursorTR.moveToFirst();
		if (cursorTR.getCount() > 0) {

			showEvents(cursorTR);
			registerForContextMenu(lv);
		}
		cursorTR.close();
	}

	private void getdata() {
		Comparator<File> comparator = new Comparator<File>() {
			@Override
			public int compare(File f0, File f1) {

				// Orders files by last-modified time, oldest first.
				return (int) (f0.lastModified() - f1.lastModified());
			}
		};

		fileE = Environment.getExternalStorageDirectory();
		file = new File(fileE + FILE1);

		// listFiles gives null when the folder is missing or unreadable, and then nothing is
		// shown.
		File[] files = file.listFiles();
		if (mainlist.isSdCardWriteable()) {

			if (files != null) {
				List<File> list = new ArrayList<File>();
				for (int i = 0; i < files.length; i++) {
					list.add(files[i]);

				}
				Collections.sort(list, comparator);

				filesList = file.list();

				// Strips the last four characters so names compare with database ids, e.g.
				// "42.abc" becomes "42"; every file name needs at least four characters.
				for (int i = 0; i < filesList.length; i++) {
					String tmpstr = filesList[i];
					filesList[i] = tmpstr.substring(0, tmpstr.length() - 4);
				}

				showlist();
			}

		} else {

			Toast toast = Toast.makeText(this, getString(R.string.nmSD),
					Toast.LENGTH_LONG);
			toast.show();

			finish();
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount returns false and getdata then shows a toast
	 * and finishes.
	 */
	public static boolean isSdCardWriteable() {

		boolean isWriteable = false;
		String state = Environment.getExternalStorageState();

		// マウントされているかチェック
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			isWriteable = true; // 書き込み可
			// MEDIA_MOUNTED_READ_ONLY はread only なのでチェック不要
		}
		return isWriteable;
	}

	/**
	 * Keeps a database row only if its column 0 id, as text, equals a stripped file name, so rows
	 * without a file and files without a row are both left out. Column 3 is appended to column 2
	 * only when not null, and column 4 gets a string suffix.
	 */
	private void showEvents(Cursor cursor) {

		int logNum = 0;

		intArrayLT1 = new ArrayList<Integer>();
		strArrayLT1 = new ArrayList<String>();
		strArrayLT2 = new ArrayList<String>();
		strArrayLT3 = new ArrayList<String>();

		Boolean ckflag = false;

		// Runs from the cursor's current row until the position moves past the last row.
		while (cursor.getPosition() != cursor.getCount()) {
			String tmpstr = Integer.toString(cursor.getInt(0));
			ckflag = false;
			// Scans every name even after a match; each matching row is still added once.
			for (int i = 0; i < filesList.length; i++) {
				if (filesList[i].equals(tmpstr)) {
					ckflag = true;
				}

			}

			if (ckflag) {
				strArrayLT1.add(cursor.getString(1));

				if (cursor.getString(3) != null) {
					strArrayLT2.add(cursor.getString(2) + " "
							+ cursor.getString(3));
				} else {
					strArrayLT2.add(cursor.getString(2));
				}
				int tmpi3 = cursor.getInt(4);
				strArrayLT3.add(Integer.toString(tmpi3)
						+ getString(R.string.sq_p1));

				int ii3 = cursor.getInt(0);

				intArrayLT1.add(ii3);

				logNum++;
			}
			cursor.moveToNext();
		}

		DBG.LogOut(Log.DEBUG, classname, "logNum:" + logNum);

		lv.refreshDrawableState();

		// A new adapter on each reload; it reads the outer lists when drawing, so they must be
		// replaced only together with a new adapter.
		lv.setAdapter(new EfficientAdapter(this));

	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {

			mInflater = LayoutInflater.from(context);

		}

		public int getCount() {
			// All four lists have the same length, so strArrayLT1 gives the count.
			return strArrayLT1.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			// The position doubles as the item and id; the real database id comes from
			// intArrayLT1.
			return position;
		}

		// 表示する際のデザインなどをする
		// convertView(ViewGroup)にこの関数で作ったViewを入れるとリストに表示される
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Inflates only when no recycled row is given, keeping the three text views in a tag
			// to skip findViewById later.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_icon_text,
						null);

				holder = new ViewHolder();
				holder.text1 = (TextView) convertView.findViewById(R.id.text1);
				holder.text2 = (TextView) convertView.findViewById(R.id.text2);
				holder.text3 = (TextView) convertView.findViewById(R.id.text3);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text1.setText(strArrayLT1.get(position));
			holder.text2.setText(strArrayLT2.get(position));
			holder.text3.setText(strArrayLT3.get(position));

			return convertView;
		}

		class ViewHolder {
			TextView text1;
			TextView text2;
			TextView text3;

		}
	}

	private void startrec() {
		
		// Daemon timer whose first tick, after 100 ms, cancels it on the UI thread, so startrec2
		// runs once.
		final Timer startTimer = new Timer(true);
		cdata = config.getData(this);
		
		// タイマーの設定 //0.1秒毎に設定
		startTimer.schedule(new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						startTimer.cancel();
						startrec2();
					}
				});
			}
		}, 100, 100);	
		
		DBG.LogOut(Log.DEBUG, classname, "set limit:" );
	}
	
	/**
	 * Switches the button and bar to their recording images and asks the service for init_prepare;
	 * the service replies through mCallback.
	 */
	private void startrec2() {

		DBG.LogOut(Log.DEBUG, classname, "startrec");

		mainBT.setImageResource(R.drawable.parts_stop);
		mainbg.setImageResource(R.drawable.pink_bar_bg1);

		if (!mIsBound) {
			DBG.LogOut(Log.DEBUG, classname, "bindService");
			try {
				mService.init_prepare();
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * value is the seconds already recorded, so the pin resumes where the service is: value 5
	 * gives counterT 50.
	 */
	private void setRecview(int value) {
		DBG.LogOut(Log.DEBUG, classname, "setRecview:" + value);

		recording_flag = true;
		mainBT.setImageResource(R.drawable.parts_stop);
		mainbg.setImageResource(R.drawable.pink_bar_bg1);

		timer = new Timer(true);

		counterT = value * 10;

		cdata = config.getData(this);

		// タイマーの設定 //0.1秒毎に設定
		if (cdata[3] == 1) {
			timer.schedule(new TimerTask() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							setpos();
						}
					});
				}
			}, 100, 100);
		}

	}

	// pin設定
	private void setpos() {
		int newX;
		counterT++;
		// Integer division: with full_length 32 and counterT 160, newX is 174 * 160 / 320 = 87,
		// halfway; at counterT 320 it reaches 174 and stoprec runs.
		newX = (max_length * counterT) / (full_length * 10);

		if (max_length <= newX) {
			stoprec();
		} else {

			ivpin.setPadding(newX, 0, 0, 0);
		}
	}

	/**
	 * Pushes a fresh RemoteViews of the widget layout to every WidProRec widget.
	 */
	private void widgetfunc() {
		RemoteViews mRemoteViews = new RemoteViews(getPackageName(),
				R.layout.appwidget_provider);
		ComponentName thisWidget = new ComponentName(this, WidProRec.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(thisWidget, mRemoteViews);
	}

	// 録音STOP
	private void stoprec() {

		DBG.LogOut(Log.DEBUG, classname, "stoprec");
		
		// timer is null until setRecview or clear_prepare creates it.
		if (timer != null) timer.cancel();

		counterT = 0;
		ivpin.setPadding(0, 0, 0, 0);
		mainBT.setImageResource(R.drawable.parts_rec);
		mainbg.setImageResource(R.drawable.parts_bar);

		try {
			mService.IF_BT_END();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		onResumeFunc();
	}

	private IFService mService;

	/**
	 * The first call binds the service; later calls ask the already bound service for
	 * IF_GIVE_INFO.
	 */
	private void serviceInit() {
		DBG.LogOut(Log.DEBUG, classname, "serviceInit" + Boolean.toString(conflag));
		if (conflag) {
			try {
				mService.IF_GIVE_INFO();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			Intent intent = new Intent(this, RecSvcW.class);
			conflag = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			conflag = true;
		}
	}

	private boolean conflag;

	/**
	 * On connect, wraps the binder in an IFService proxy and registers mCallback so the service
	 * can call back; on disconnect mService becomes null.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder ibinder) {
			mb = ibinder;
			DBG.LogOut(Log.DEBUG, classname, "mConnection:onServiceConnected!!");
			svcFlag = true;
			mService = IFService.Stub.asInterface(mb);
			if (mCallback == null) {
				DBG.LogOut(Log.DEBUG, classname, "mCallback:NULL!!");
			}
			try {
				DBG.LogOut(Log.DEBUG, classname, "mService:registerCallback");
				mService.registerCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName arg0) {
			svcFlag = false;
			mService = null;
			DBG.LogOut(Log.DEBUG, classname, "mConnection:onServiceDisconnected");
		}

	};

	/**
	 * The callback is unregistered before unbinding, while the connection still works.
	 */
	private void byebyeSvc() {

		try {
			DBG.LogOut(Log.DEBUG, classname, "mCallback:unregisterCallback");
			mService.unregisterCallback(mCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		unbindService(mConnection);
		mIsBound = false;
		stopService(service);
	}

	private IRemoteSampleCallback mCallback = new IRemoteSampleCallback.Stub() {

		// Resets the controls and the recording flag the same way the touch handler and stoprec
		// do, but without calling the service; endsave reloads the list. The service calls in on a
		// binder thread, so the views change on this one.
		public void result_add(int i) throws RemoteException {
			DBG.LogOut(Log.DEBUG, classname, "result_add:" + i);
			handler.post(new Runnable() {
				public void run() {
			recording_flag = false;
			if (timer != null) timer.cancel();

			counterT = 0;
			ivpin.setPadding(0, 0, 0, 0);
			mainBT.setImageResource(R.drawable.parts_rec);
			mainbg.setImageResource(R.drawable.parts_bar);
				}
			});
		}

		// The service asks this side to prepare, and it replies by calling IF_BT_KILL on the
		// service.
		public void init_prepare() throws RemoteException {
			DBG.LogOut(Log.DEBUG, classname, "init_prepare");
			try {
				mService.IF_BT_KILL();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void start_prepare() {
			DBG.LogOut(Log.DEBUG, classname, "start_prepare");
		}

		// Runs on a binder thread: dismisses the dialog and starts the pin timer from zero, each
		// tick posting setpos to the UI thread.
		public void clear_prepare() {

				DBG.LogOut(Log.DEBUG, classname, "clear_prepare");
				if (Ddialog != null) {
					Ddialog.dismiss();	
				}
				
				counterT = 0;
				timer = new Timer(true);
				if (cdata[3] == 1) {
					timer.schedule(new TimerTask() {
						public void run() {
							handler
									.post(new Runnable() {
										public void run() {
											setpos();
										}
									});
						}
					}, 100, 100);
				}

		}

		// Posted so the list reload, which touches views, runs on the UI thread.
		public void endsave() throws RemoteException {
			handler.post(new Runnable() {
				public void run() {
			onResumeFunc();
				}
			});
		}

		@Override
		public void getcon(int value) throws RemoteException {
			DBG.LogOut(Log.DEBUG, classname, "value:" + value);
			if (value == 0) {
				DBG.LogOut(Log.DEBUG, classname, "getcon:stopping");
			} else {
				DBG.LogOut(Log.DEBUG, classname, "getcon:recording");
				handler.post(new Runnable() {
					public void run() {
				setRecview(value);
					}
				});
			}

		}

	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean stockKeyEvent = true;
		DBG.LogOut(Log.DEBUG, classname, "keyCode:" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_MENU)

		{
			// Menu opens ConfigWindow instead of an options menu.
			gosetting();
			stockKeyEvent = false;

		} else if (keyCode == KeyEvent.KEYCODE_BACK)

		{
			finish();
			stockKeyEvent = false;

		} else { // それ以外のとき
			stockKeyEvent = super.onKeyDown(keyCode, event);
		}
		// Menu and Back return false after being handled. Any other key goes to super.onKeyDown,
		// so the system still handles volume and the rest.
		return stockKeyEvent;

	}

	private void gosetting() {
		Intent intent = new Intent(this, ConfigWindow.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}

	private void gosetting2() {
		Intent intent = new Intent(this, geotest.class);
		intent.setAction(Intent.ACTION_VIEW);
		startActivity(intent);
	}
}
