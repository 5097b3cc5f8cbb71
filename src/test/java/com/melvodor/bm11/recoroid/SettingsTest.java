/*
 * Checks the settings screen and the config class. The three checks show icons ending in o when on
 * and save their state at once; the first check also starts and stops the WaitCall service. Other
 * tests cover the limit slider, config's stored defaults, its date text and its file copy. The
 * last tests check that boot restarts the call watcher only when its flag is on.
 */
package com.melvodor.bm11.recoroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Host host = new Host();

	private Activity openSettings() {
		Activity main = host.launch();
		host.key(main, KeyEvent.KEYCODE_MENU);
		return host.startNext();
	}

	/**
	 * Drags the slider with x and returns the limit as shown: the number from tvTsq1 followed by
	 * the unit from tvTsq2, as in 15分.
	 */
	private String slide(Activity settings, int x) {
		host.drag(settings.findViewById(R.id.ivdgr), x);
		return Host.text(settings.findViewById(android.R.id.content), R.id.tvTsq1)
				+ Host.text(settings.findViewById(android.R.id.content), R.id.tvTsq2);
	}

	@Test
	public void menuOpensSettingsThatToggleSaveAndGoBack() {
		Activity settings = openSettings();
		assertTrue(settings instanceof ConfigWindow);
		// The call watcher runs from the start, matching the default 1 in config's first slot.
		assertTrue(host.running(WaitCall.class));

		host.click(settings.findViewById(R.id.ivck1));
		host.click(settings.findViewById(R.id.ivck2));
		host.click(settings.findViewById(R.id.ivck3));
		assertEquals(R.drawable.check_cfg1, Host.drawable(settings.findViewById(R.id.ivck1)));
		assertEquals(R.drawable.check_cfg2o, Host.drawable(settings.findViewById(R.id.ivck2)));
		assertEquals(R.drawable.check_cfg3o, Host.drawable(settings.findViewById(R.id.ivck3)));
		assertFalse(host.running(WaitCall.class));

		assertEquals("15分", slide(settings, 118));
		// The settings were written as they changed, without leaving the screen: slot 0 off, slots
		// 1 and 3 on, and 900 s for 15 minutes.
		assertArrayEquals(new int[] {0, 1, 900, 1, 0}, config.getData(host.app));

		host.click(settings.findViewById(R.id.ivck1));
		assertEquals(R.drawable.check_cfg1o, Host.drawable(settings.findViewById(R.id.ivck1)));
		assertTrue(host.running(WaitCall.class));
		assertEquals(1, config.getData(host.app)[0]);

		host.key(settings, KeyEvent.KEYCODE_BACK);
		assertTrue(host.startNext() instanceof mainlist);
	}

	@Test
	public void callWatcherSwitchedOffOpensNoCallScreenAndOnAgainOpensOne() {
		host.click(openSettings().findViewById(R.id.ivck1));
		host.callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertNull(host.startNext());
		host.callState(TelephonyManager.CALL_STATE_IDLE);

		host.click(openSettings().findViewById(R.id.ivck1));
		host.callState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(host.startNext() instanceof calling);
		// Only one call screen opens for one off-hook change.
		assertNull(host.startNext());
	}

	@Test
	public void sliderGivesTensOfSecondsThenMinutesWithAFloor() {
		Activity settings = openSettings();
		assertEquals("40秒", slide(settings, 45));
		// Dragging to 5 still gives 10秒, the floor; below one minute the steps are tens of
		// seconds.
		assertEquals("10秒", slide(settings, 5));
		assertEquals("1分", slide(settings, 65));
		assertEquals("30分", slide(settings, 400));
		// At 400 the slider stops at 170, its end, which gives 30 minutes.
		assertEquals(170, settings.findViewById(R.id.ivdgr).getPaddingLeft());
	}

	@Test
	public void savedLimitPlacesTheSliderWhenSettingsReopen() {
		Activity settings = openSettings();
		slide(settings, 100);
		settings.finish();
		host.run();

		settings = openSettings();
		// Dragged to 100 but reopened at 93, so the position is rebuilt from the saved limit; the
		// number field shows 9.
		assertEquals(93, settings.findViewById(R.id.ivdgr).getPaddingLeft());
		assertEquals("9", Host.text(settings.findViewById(android.R.id.content), R.id.tvTsq1));
	}

	@Test
	public void getDataInsertsTheDefaultsOnceThenReadsBack() {
		assertArrayEquals(new int[] {1, 0, 600, 0, 0}, config.getData(host.app));
		assertArrayEquals(new int[] {1, 0, 600, 0, 0}, config.getData(host.app));
		// The second getData reads the row back instead of inserting another one, so chk_tbl holds
		// a single row.
		assertEquals(1, DatabaseUtils.queryNumEntries(new ChkSql(host.app).getReadableDatabase(), "chk_tbl"));
	}

	@Test
	public void makeDateStrPadsDayHourAndMinuteButNotMonth() {
		// Date(111, 0, 5, 7, 3) is 5 January 2011 at 07:03: the month prints as 1, the day as a
		// space and 05, and the hour and minute zero-padded.
		assertEquals("2011/1/ 05 07:03", config.makeDateStr(new Date(111, 0, 5, 7, 3)));
		assertEquals("2011/12/ 25 23:45", config.makeDateStr(new Date(111, 11, 25, 23, 45)));
	}

	@Test
	public void copyingAMissingFileWritesNothing() {
		File copy = new File(host.folder(), "copy.3gp");
		config.copyFile(new File(host.folder(), "none.3gp").getPath(), copy.getPath());
		// A missing source throws nothing out of copyFile and leaves no empty target file.
		assertFalse(copy.exists());
	}

	@Test
	public void bootStartsTheCallWatcherWhenItIsOn() {
		host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(host.running(WaitCall.class));
	}

	@Test
	public void bootLeavesTheCallWatcherOffWhenItIsOff() {
		Activity settings = openSettings();
		host.click(settings.findViewById(R.id.ivck1));
		host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertFalse(host.running(WaitCall.class));
	}
}
