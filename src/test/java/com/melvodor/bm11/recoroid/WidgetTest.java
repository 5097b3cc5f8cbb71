/*
 * Checks both home-screen widgets: the record widget toggles recording and its own icon, and the
 * play widget opens the newest file's preview and plays it.
 */
package com.melvodor.bm11.recoroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Host host = new Host();

	@Test
	public void recordWidgetStartsThenStopsAndSavesARecording() {
		int widget = host.addWidget(WidProRec.class, R.layout.appwidget_provider);
		assertEquals(R.drawable.widget_rec, Host.drawable(host.widgetImage(widget)));

		host.tapWidget(widget);
		host.pass(1300);
		assertEquals(R.drawable.widget_stop, Host.drawable(host.widgetImage(widget)));
		// Recording writes the file from the start, but the list row appears only after the stop.
		assertTrue(new File(host.folder(), "1.3gp").length() > 0);
		assertNull(host.row(1));

		host.tapWidget(widget);
		host.pass(300);
		// The fourth column reads 1, the same number as in the file name 1.3gp.
		assertEquals("1", host.row(1)[3]);
		assertEquals(R.drawable.widget_rec, Host.drawable(host.widgetImage(widget)));
	}

	@Test
	public void playWidgetOpensAndPlaysTheNewestFile() throws Exception {
		host.record(1100);
		host.record(1100);
		// Moving 1.3gp's modified time a minute ahead makes it the newest file, though it was
		// recorded first.
		new File(host.folder(), "1.3gp").setLastModified(System.currentTimeMillis() + 60000);
		int widget = host.addWidget(WidProRre.class, R.layout.appwidget_provider2);

		host.tapWidget(widget);
		Activity preview = host.startNext();

		// The preview shows the first row's title, so the newest file is chosen by modified time.
		assertEquals(host.row(1)[0], ((TextView) preview.findViewById(R.id.tv_title)).getText().toString());
		host.touch(preview.findViewById(R.id.bt_play), MotionEvent.ACTION_DOWN, 0);
		host.pass(300);
		assertEquals(R.drawable.parts_stop, Host.drawable(preview.findViewById(R.id.bt_play)));
		assertTrue(preview.findViewById(R.id.im_marker).getPaddingLeft() > 0);
	}
}
