/*
 * Exercises the main list screen through Host. The tests launch it, record with its button, stop
 * by the time limit set in settings or by the notification, and hit a card folder that cannot be
 * made. They check the file_tbl rows, the .3gp files and the rows the list shows.
 */
package com.melvodor.bm11.recoroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {
	private final Host host = new Host();

	/**
	 * Writes a file_tbl row directly with its column names spelled out, so the list can be tested
	 * without recording.
	 */
	private void insert(String title, String date, String pos, int seconds) {
		SQLiteDatabase db = new FileSql(host.app).getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("date", date);
		v.put("pos", pos);
		v.put("int_d1", seconds);
		db.insert("file_tbl", null, v);
		db.close();
	}

	private ListView list(Activity main) {
		return (ListView) main.findViewById(R.id.lv);
	}

	@Test
	public void listsRowsWhoseFileExistsNewestFirst() throws Exception {
		insert("早会", "2026/3/ 01 09:05", null, 12);
		insert("no file", "2026/3/ 02 10:00", null, 3);
		insert("午会", "2026/3/ 03 13:30", "上海市浦东新区", 75);
		// Rows get ids 1 to 3, but only 1.3gp and 3.3gp exist, so row 2 must be left out of the
		// list.
		host.folder().mkdirs();
		new File(host.folder(), "1.3gp").createNewFile();
		new File(host.folder(), "3.3gp").createNewFile();

		Activity main = host.launch();

		// Each row shows the title, then the date with the position added after a space when set,
		// then the seconds with a unit. The newest row comes first.
		assertEquals(Arrays.asList("午会\t2026/3/ 03 13:30 上海市浦东新区\t75秒", "早会\t2026/3/ 01 09:05\t12秒"),
				Host.rows(list(main)));
	}

	@Test
	public void touchingRecordTwiceRecordsAMemoAndListsIt() {
		Activity main = host.launch();
		View rec = main.findViewById(R.id.bt_play);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Each ACTION_DOWN on the button toggles recording: the first touch starts it and the next
		// one stops it.
		host.touch(rec, MotionEvent.ACTION_DOWN, 5);
		host.pass(1300);
		assertEquals(R.drawable.parts_stop, Host.drawable(rec));
		// Notification 1087 is present while recording, and the stopping touch removes it.
		assertNotNull(shadowOf(nm).getNotification(1087));
		assertTrue(new File(host.folder(), "1.3gp").length() > 0);

		// Taken before the stop so savedDate accepts a date from either side of a clock tick.
		long since = System.currentTimeMillis();
		host.touch(rec, MotionEvent.ACTION_DOWN, 5);
		String date = host.savedDate(1, since);
		assertEquals(R.drawable.parts_rec, Host.drawable(rec));
		assertNull(shadowOf(nm).getNotification(1087));
		assertEquals(Arrays.asList("录音文件:" + date, date, null, "1"), Arrays.asList(host.row(1)));
		assertEquals(Arrays.asList("录音文件:" + date + "\t" + date + "\t1秒"), Host.rows(list(main)));
		// With the main screen up, two call-state listeners are registered.
		assertEquals(2, host.callListeners());
	}

	@Test
	public void aRecordingTheCardRefusesStopsCleanlyAndTheNextOneRecords() throws Exception {
		// A plain file sits where the folder should be, so mkdir cannot make the folder and the
		// recording cannot write its output.
		host.folder().getParentFile().mkdirs();
		host.folder().createNewFile();
		Activity main = host.launch();
		View rec = main.findViewById(R.id.bt_play);

		host.touch(rec, MotionEvent.ACTION_DOWN, 5);
		host.pass(1000);
		host.touch(rec, MotionEvent.ACTION_DOWN, 5);
		assertEquals(R.drawable.parts_rec, Host.drawable(rec));
		// The failed recording leaves no row, and the button returns to its record image.
		assertNull(host.row(1));

		// With that file gone, the next recording makes the folder and saves as row 1.
		host.folder().delete();
		host.touch(rec, MotionEvent.ACTION_DOWN, 5);
		host.pass(1300);
		host.touch(rec, MotionEvent.ACTION_DOWN, 5);
		assertEquals("1", host.row(1)[3]);
	}

	@Test
	public void keysOtherThanMenuAndBackAreLeftToTheSystem() {
		Activity main = host.launch();
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// Returning false leaves the volume key to the system, on both the main and the settings
		// screen.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
		host.key(main, KeyEvent.KEYCODE_MENU);
		assertFalse(host.startNext().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
	}

	@Test
	public void timeLimitFromSettingsStopsTheRecording() {
		Activity main = host.launch();
		host.key(main, KeyEvent.KEYCODE_MENU);
		Activity settings = host.startNext();
		// Ticks the time-limit option and drags its slider to 5 px; the later assertions show this
		// gives a 10 s limit.
		host.click(settings.findViewById(R.id.ivck3));
		host.drag(settings.findViewById(R.id.ivdgr), 5);
		host.key(settings, KeyEvent.KEYCODE_BACK);
		// Back from settings starts a new main screen, so main is replaced by that instance.
		main = host.startNext();
		View rec = main.findViewById(R.id.bt_play);
		View pin = main.findViewById(R.id.im_marker);

		host.touch(rec, MotionEvent.ACTION_DOWN, 5);
		host.pass(5000);
		// At 5 s the progress pin has moved right, and nothing is saved yet.
		assertTrue(pin.getPaddingLeft() > 50);
		assertNull(host.row(1));

		host.pass(5600);
		Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
		// At the limit the phone vibrates for 1000 ms, a 10 s row is saved, the pin and button
		// reset, and the list shows one row.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
		assertEquals("10", host.row(1)[3]);
		assertEquals(0, pin.getPaddingLeft());
		assertEquals(R.drawable.parts_rec, Host.drawable(rec));
		assertEquals(1, Host.rows(list(main)).size());

		// A later recording still works and saves row 2 with length 1 after about 1.1 s.
		host.touch(rec, MotionEvent.ACTION_DOWN, 5);
		host.pass(1100);
		assertEquals(R.drawable.parts_stop, Host.drawable(rec));
		assertTrue(new File(host.folder(), "2.3gp").length() > 0);
		host.touch(rec, MotionEvent.ACTION_DOWN, 5);
		assertEquals("1", host.row(2)[3]);
	}

	@Test
	public void tappingTheNotificationStopsAndSavesTheRecording() throws Exception {
		Activity main = host.launch();
		host.touch(main.findViewById(R.id.bt_play), MotionEvent.ACTION_DOWN, 5);
		host.pass(1300);

		// The notification's content intent stops and saves the recording just as the button does.
		host.tapNotification(1087);

		assertEquals("1", host.row(1)[3]);
		assertEquals(R.drawable.parts_rec, Host.drawable(main.findViewById(R.id.bt_play)));
	}
}
