/*
 * Checks the screen that opens from a recording's list row: playback with a position pin, an
 * unreadable file, sharing through the menu, renaming and deleting. Each test starts from one 2 s
 * recording saved as 1.3gp and opened by clicking the first list row. Each test then reads texts
 * and icons back from the screen and from the row's columns.
 */
package com.melvodor.bm11.recoroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	private final Host host = new Host();
	/**
	 * Set by openRecording before every test; the helpers below read and press views on it.
	 */
	private Activity preview;

	/** A 2 s recording, opened from its row in the list. */
	@Before
	public void openRecording() throws Exception {
		host.record(2000);
		ListView lv = host.launch().findViewById(R.id.lv);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		preview = host.startNext();
	}

	private String shown(int id) {
		return Host.text(preview.findViewById(android.R.id.content), id);
	}

	private void press(int id) {
		host.touch(preview.findViewById(id), MotionEvent.ACTION_DOWN, 0);
	}

	@Test
	public void playsStopsAndSeeksWithThePin() {
		assertEquals(host.row(1)[0], shown(R.id.tv_title));
		assertEquals(host.row(1)[1], shown(R.id.tv_date));
		View play = preview.findViewById(R.id.bt_play);
		View pin = preview.findViewById(R.id.im_marker);
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		// The volume is set to 5 first, so the checks below can show that playing and stopping
		// leave the stream volume as it was.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		// Dragged while playback is stopped, the pin must neither move nor close the screen.
		host.drag(pin, 60);
		assertFalse(preview.isFinishing());
		assertEquals(0, pin.getPaddingLeft());
		assertEquals(R.drawable.parts_play, Host.drawable(play));

		press(R.id.bt_play);
		host.pass(600);
		assertEquals(R.drawable.parts_stop, Host.drawable(play));
		assertTrue(pin.getPaddingLeft() > 0);
		press(R.id.bt_play);
		assertEquals(R.drawable.parts_play, Host.drawable(play));
		assertEquals(0, pin.getPaddingLeft());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		press(R.id.bt_play);
		host.pass(300);
		// Dragging during playback seeks: the pin stays at or past 60 instead of snapping back.
		host.drag(pin, 60);
		host.pass(200);
		assertTrue(pin.getPaddingLeft() >= 60);
		// The 2 s recording holds 100 frames of 20 ms. Only 1800 ms pass after this start, so
		// reaching completion here shows the drag moved playback forward.
		host.pass(1300);
		assertEquals(R.drawable.parts_play, Host.drawable(play));
		assertEquals(0, pin.getPaddingLeft());
	}

	@Test
	public void anUnreadableRecordingPlaysNothingAndLeavesTheVolume() throws Exception {
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// A single zero byte lacks the AMR header, so the player refuses the file when play is
		// pressed.
		Files.write(new File(host.folder(), "1.3gp").toPath(), new byte[] {0});

		press(R.id.bt_play);
		assertEquals(R.drawable.parts_play, Host.drawable(preview.findViewById(R.id.bt_play)));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A second press on the player that failed to load must not close the screen.
		press(R.id.bt_play);
		assertFalse(preview.isFinishing());
	}

	@Test
	public void menuSharesTheFile() {
		host.key(preview, KeyEvent.KEYCODE_MENU);

		Intent share = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("audio/3gpp", share.getType());
		assertEquals(Uri.fromFile(new File(host.folder(), "1.3gp")), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void renamesTheRecordingButRefusesAnEmptyTitle() {
		press(R.id.bt_edit);
		Activity edit = host.startNext();
		EditText title = edit.findViewById(R.id.EditText01);

		// The title field is still empty here, so saving is refused with a toast and the default
		// title is kept.
		host.click(edit.findViewById(R.id.ivbt));
		assertEquals(preview.getString(R.string.ts_edi1), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertTrue(host.row(1)[0].startsWith("录音文件:"));

		title.setText("客户会议");
		host.click(edit.findViewById(R.id.ivbt));
		assertEquals("客户会议", host.row(1)[0]);
		assertEquals("客户会议", shown(R.id.tv_title));
	}

	@Test
	public void deletesTheRecording() {
		press(R.id.bt_del);
		Activity delete = host.startNext();

		// Confirming removes both the file and the row, and closes the preview screen.
		host.click(delete.findViewById(R.id.ivbt));

		assertFalse(new File(host.folder(), "1.3gp").exists());
		assertTrue(preview.isDestroyed());
		assertEquals(Collections.emptyList(), Host.rows(host.launch().findViewById(R.id.lv)));
	}
}
