package com.melvodor.bm11.recoroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Does what Android itself would do for the app under Robolectric: a mounted card, one running
 * instance per service whose binder bindService hands on, started and stopped services run,
 * activities the app starts opened, broadcasts and pending intents delivered, time let pass.
 */
public class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();
	private final Set<Activity> stopped = new HashSet<>();
	private int startId;

	public Host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service(RecSvcW.class);
		service(RecSvc.class);
	}

	/** The card folder the app records into. */
	File folder() {
		return new File(Environment.getExternalStorageDirectory() + config.FILE1);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null) {
			Intent intent = new Intent(app, cls);
			c = Robolectric.buildService(cls, intent).create();
			services.put(cls, c);
			IBinder binder = c.get().onBind(intent);
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
						new ComponentName(app, cls), binder);
			}
		}
		return (T) c.get();
	}

	boolean running(Class<? extends Service> cls) {
		return services.containsKey(cls);
	}

	private void stop(Class<?> cls) {
		ServiceController<? extends Service> c = services.remove(cls);
		if (c != null) {
			c.destroy();
			if (cls == RecSvcW.class || cls == RecSvc.class) {
				service(cls.asSubclass(Service.class));
			}
		}
	}

	/** Runs whatever is due on the main thread and every service start and stop asked for, until none is left. */
	void run() {
		ShadowApplication host = shadowOf(app);
		boolean more = true;
		while (more) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			Intent i;
			while ((i = host.getNextStartedService()) != null) {
				more = true;
				Class<? extends Service> cls = classOf(i).asSubclass(Service.class);
				service(cls).onStartCommand(i, 0, ++startId);
			}
			while ((i = host.getNextStoppedService()) != null) {
				more = true;
				stop(classOf(i));
			}
			for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
				if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
					more = true;
					stop(e.getKey());
				}
			}
			for (ActivityController<? extends Activity> c : new ArrayList<>(shown)) {
				if (c.get().isFinishing()) {
					more = true;
					close(c);
				}
			}
		}
	}

	/** Lets ms of real time pass (the app's timers are java.util.Timer), with the main looper's clock kept alongside. */
	void pass(long ms) {
		long start = System.currentTimeMillis();
		for (long done = 0; done < ms;) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			long now = Math.min(ms, System.currentTimeMillis() - start);
			ShadowLooper.idleMainLooper(now - done, TimeUnit.MILLISECONDS);
			done = now;
			run();
		}
	}

	private static Class<?> classOf(Intent i) {
		try {
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The binder that bindService hands a client of the recording service. */
	IFService recorder(Class<? extends Service> cls) {
		return IFService.Stub.asInterface(service(cls).onBind(new Intent(app, cls)));
	}

	/** A recording of about ms made through RecSvcW's binder: started as mainlist starts one, stopped as stopRec stops it. */
	void record(long ms) throws RemoteException {
		IFService recorder = recorder(RecSvcW.class);
		recorder.init_prepare();
		pass(ms);
		recorder.IF_REC_STOP();
		run();
	}

	/** title, date, pos and length of a file_tbl row; null when there is none. */
	String[] row(int id) {
		SQLiteDatabase db = new FileSql(app).getReadableDatabase();
		try (Cursor c = db.rawQuery("SELECT title, date, pos, int_d1 FROM file_tbl WHERE _id=?",
				new String[] {Integer.toString(id)})) {
			return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3)} : null;
		} finally {
			db.close();
		}
	}

	/** The date saved in row id, which must be what the clock gave at since or gives now. */
	String savedDate(int id, long since) {
		String saved = row(id)[1];
		assertTrue(saved, saved.equals(config.makeDateStr(new Date(since))) || saved.equals(config.makeDateStr(new Date())));
		return saved;
	}

	/** The launcher's start: the package manager's launch intent. */
	Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Opens the activity over the shown one, which pauses, and stops unless the new one floats over it. */
	Activity start(Intent intent) {
		ActivityController<? extends Activity> below = shown.peek();
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				classOf(intent).asSubclass(Activity.class), intent).setup();
		shown.push(c);
		TypedArray theme = c.get().getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsFloating});
		if (below != null && !theme.getBoolean(0, false)) {
			below.stop();
			stopped.add(below.get());
		}
		theme.recycle();
		run();
		return c.get();
	}

	/** Closes a finished activity; the one below it comes back when it was the one shown. */
	private void close(ActivityController<? extends Activity> c) {
		boolean top = c == shown.peek();
		shown.remove(c);
		ActivityController<? extends Activity> below = shown.peek();
		if (top) {
			c.pause();
			if (below != null) {
				if (stopped.remove(below.get())) {
					below.restart();
				}
				below.resume();
			}
		}
		if (!stopped.remove(c.get())) {
			c.stop();
		}
		c.destroy();
	}

	/** Opens the next activity the app asked for; null when it asked for none. */
	Activity startNext() {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null || i.getComponent() == null ? null : start(i);
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		run();
	}

	/** Puts a widget of the provider on the home screen, as the launcher does, and sends it its first update. */
	int addWidget(Class<? extends AppWidgetProvider> provider, int layout) {
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.setComponent(new ComponentName(app, provider));
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
		broadcast(update);
		return id;
	}

	ImageView widgetImage(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.appwidget_img);
	}

	void tapWidget(int id) {
		widgetImage(id).performClick();
		run();
	}

	void tapNotification(int id) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).getNotification(id).contentIntent.send();
		run();
	}

	/** A location fix from the GPS, as the phone reports one. */
	void fix(double latitude, double longitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		run();
	}

	void callState(int state) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		run();
	}

	/** How many listeners the phone tells of call states. */
	int callListeners() {
		int n = 0;
		for (Object l : ReflectionHelpers.<Iterable<?>>callInstanceMethod(
				shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)), "getListenersForFlags",
				ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE))) {
			n++;
		}
		return n;
	}

	/** A hardware key pressed on the activity shown. */
	void key(Activity a, int code) {
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		run();
	}

	void click(View v) {
		v.performClick();
		run();
	}

	/** One event of a touch gesture at x px from the view's left, sent to its activity's window as the phone sends it. */
	void touch(View v, int action, float x) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		MotionEvent e = MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + v.getHeight() / 2f, 0);
		((Activity) v.getContext()).dispatchTouchEvent(e);
		e.recycle();
		run();
	}

	/** A drag: the finger put on the view's knob (at its left padding), moved to x px and lifted there. */
	void drag(View v, float x) {
		touch(v, MotionEvent.ACTION_DOWN, v.getPaddingLeft());
		touch(v, MotionEvent.ACTION_MOVE, x);
		touch(v, MotionEvent.ACTION_UP, x);
	}

	static int drawable(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** The list's rows as the user reads them: the three texts of each row, tab-separated. */
	static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, lv);
			rows.add(text(row, R.id.text1) + "\t" + text(row, R.id.text2) + "\t" + text(row, R.id.text3));
		}
		return rows;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Each view with an id: its name and its text or image; then the list's rows. */
	static String screen(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getId() != View.NO_ID) {
			sb.append(v.getResources().getResourceEntryName(v.getId())).append(": ");
			if (v instanceof TextView) {
				sb.append('"').append(((TextView) v).getText()).append('"');
			} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
				sb.append(v.getResources().getResourceEntryName(drawable(v)));
			}
			sb.append('\n');
		}
		if (v instanceof ListView) {
			for (String row : rows((ListView) v)) {
				sb.append("  row: ").append(row).append('\n');
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(screen(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
