/*
 * Drives the in-call recording screen under Robolectric through Host. Each test puts the phone
 * off-hook so that the activity the app starts in response opens. It then slides that screen's
 * knob or hangs up, and checks the .3gp file and the file_tbl row that the recording writes. The
 * last test calls the RecSvc binder directly to reach its time-limit path.
 */
package com.melvodor.bm11.recoroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Binder;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private final Host host = new Host();
	private Activity calling;
	private View slider;

	@Before
	public void goOffHook() {
		// Also called mid-test for a second call; service returns the WaitCall instance already
		// running.
		host.service(WaitCall.class);
		host.callState(TelephonyManager.CALL_STATE_OFFHOOK);
		calling = host.startNext();
		slider = calling.findViewById(R.id.dgr);
	}

	/**
	 * Presses and moves without lifting, so the knob stays where it was moved.
	 */
	private void slide(float x) {
		host.touch(slider, MotionEvent.ACTION_DOWN, 0);
		host.touch(slider, MotionEvent.ACTION_MOVE, x);
	}

	/**
	 * Column 0 is the title, the fixed prefix plus the saved date. Column 3 is the length in
	 * seconds: about 1.3 s of recording stores 1, since insData drops the fraction.
	 */
	private void assertCallSaved(int id, long since) {
		assertEquals("\u7535\u8bdd\u5f55\u97f3:" + host.savedDate(id, since), host.row(id)[0]);
		assertEquals("1", host.row(id)[3]);
	}

	@Test
	public void slidesPast180StartAndStopTheCallRecording() {
		assertTrue(calling instanceof calling);
		slide(150);
		assertEquals(150, slider.getPaddingLeft());
		host.touch(slider, MotionEvent.ACTION_UP, 150);
		assertEquals(0, slider.getPaddingLeft());
		// At 150 and lifted, the knob snaps back to 0 and nothing is recorded.
		assertFalse(new File(host.folder(), "1.3gp").exists());

		slide(181);
		assertEquals(R.drawable.parts_copy1, Host.drawable(calling.findViewById(R.id.img_copy)));
		assertEquals(R.drawable.recording_slide, Host.drawable(slider));
		host.pass(1300);
		assertTrue(new File(host.folder(), "1.3gp").length() > 0);
		// The row is written only when the recording stops, so none exists yet.
		assertNull(host.row(1));

		// Taken before the stop so savedDate accepts a date from either side of a clock tick.
		long since = System.currentTimeMillis();
		slide(181);
		assertCallSaved(1, since);
		assertEquals(R.drawable.parts_copy2, Host.drawable(calling.findViewById(R.id.img_copy)));
		assertEquals(R.drawable.parts_slider, Host.drawable(slider));
	}

	@Test
	public void hangingUpSavesEachCallAndClosesTheScreen() {
		slide(181);
		host.pass(1300);

		long since = System.currentTimeMillis();
		host.callState(TelephonyManager.CALL_STATE_IDLE);

		assertCallSaved(1, since);
		assertTrue(calling.isDestroyed());
		// Closing the screen leaves exactly one call-state listener.
		assertEquals(1, host.callListeners());

		goOffHook();
		slide(181);
		host.pass(1300);
		since = System.currentTimeMillis();
		host.callState(TelephonyManager.CALL_STATE_IDLE);
		assertCallSaved(2, since);
	}

	@Test
	public void closingTheScreenWhileRecordingLetsGoOfTheRecorder() throws Exception {
		slide(181);
		host.pass(300);
		calling.finish();
		host.run();

		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
		// The test passes only if ending again after the screen has unbound throws nothing.
		host.recorder(RecSvc.class).IF_BT_END();
	}

	@Test
	public void aSecondRecordingByTheSameRecorderStopsAtTheTimeLimit() throws Exception {
		config.getData(host.app);
		// Slot 2 is read by RecSvc.init as the limit in seconds, here 10.
		config.InData(null, new int[] {1, 0, 10, 1, 0});
		IFService recorder = host.recorder(RecSvc.class);
		// A bare Binder stands in as the client; each registerCallback with it starts a new
		// recording.
		IRemoteSampleCallback client = IRemoteSampleCallback.Stub.asInterface(new Binder());
		recorder.registerCallback(client);
		host.pass(1100);
		recorder.IF_BT_END();

		recorder.registerCallback(client);
		// 10.6 s outlasts the 10 s timer, which stops and saves row 2 with length 10.
		host.pass(10600);
		assertEquals("10", host.row(2)[3]);
	}
}
