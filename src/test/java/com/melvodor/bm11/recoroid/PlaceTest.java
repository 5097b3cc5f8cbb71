/*
 * Checks the place text saved in a recording's row and the address screen. The place text is one
 * of three things: the geocoded address of the location, "no GPS Data" when no location comes
 * within about 30 s, or the place of a location already known before recording.
 */
package com.melvodor.bm11.recoroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaceTest {
	private final Host host = new Host();

	@Test
	public void recordingIsTaggedWithTheGeocodedPlaceOfTheFix() {
		Activity settings = host.start(new Intent(host.app, ConfigWindow.class));
		host.click(settings.findViewById(R.id.ivck2));
		host.key(settings, KeyEvent.KEYCODE_BACK);
		Activity main = host.startNext();
		View rec = main.findViewById(R.id.bt_play);
		// This ACTION_DOWN starts recording and the next one, 1.1 s later, stops it; the location
		// service keeps running after the stop.
		host.touch(rec, MotionEvent.ACTION_DOWN, 5);
		host.pass(1100);
		host.touch(rec, MotionEvent.ACTION_DOWN, 5);
		assertTrue(host.running(getposSvc.class));

		host.fix(31.2397, 121.4998);

		// The address comes as country, region and street lines; the saved place is the region and
		// street lines joined, with the country line dropped.
		assertEquals("上海市上海市浦东新区世纪大道1号", host.row(1)[2]);
		main = host.launch();
		assertTrue(Host.rows((ListView) main.findViewById(R.id.lv)).get(0)
				.contains("\t" + host.row(1)[1] + " 上海市上海市浦东新区世纪大道1号\t"));
	}

	/** A 1.1 s recording with place tagging on. */
	private void recordWithPlaceTagging() throws Exception {
		config.getData(host.app);
		// Index 1 is the flag that the ivck2 check turns on in SettingsTest; 600 is the default
		// limit.
		config.InData(null, new int[] {1, 1, 600, 0, 0});
		host.record(1100);
	}

	@Test
	public void aOneLineAddressIsSavedWhole() throws Exception {
		recordWithPlaceTagging();
		host.fix(35.6812, 139.7671);

		assertEquals("日本東京都千代田区丸の内丸の内一丁目9番1号", host.row(1)[2]);
	}

	@Test
	public void noFixIn30SecondsSavesNoGpsData() throws Exception {
		recordWithPlaceTagging();
		host.pass(29000);
		assertEquals(null, host.row(1)[2]);

		// The column is still empty at 29 s but set by 30.5 s, so the timeout lies between the
		// two.
		host.pass(1500);

		assertEquals("no GPS Data", host.row(1)[2]);
	}

	@Test
	public void noNewFixIn30SecondsSavesThePlaceOfTheCachedFix() throws Exception {
		host.fix(31.2304, 121.4737);
		recordWithPlaceTagging();
		host.pass(31000);

		assertEquals("上海市上海市黄浦区人民大道200号", host.row(1)[2]);
		assertFalse(host.running(getposSvc.class));
	}

	@Test
	public void addressScreenWithoutAFixOpensEmpty() {
		Activity geo = host.start(new Intent(host.app, geotest.class).setAction(Intent.ACTION_VIEW));

		assertEquals("", Host.text(geo.findViewById(android.R.id.content), R.id.txv1));
	}

	@Test
	public void addressScreenShowsTheAddressesOfTheLastFixNearestFirst() {
		host.fix(39.9087, 116.3975);

		Activity geo = host.start(new Intent(host.app, geotest.class).setAction(Intent.ACTION_VIEW));

		String shown = Host.text(geo.findViewById(android.R.id.content), R.id.txv1);
		// Each letter tags one field: A province, B country code, C country, D feature, E city, F
		// postcode, H district, K number, L street; M is empty for this place.
		String first = "--//-A-北京市-B-CN-C-中国-D-天安门-E-北京市-F-100006-H-东城区-K-1号-L-东长安街-M-//\n";
		assertTrue(shown.startsWith(first + first));
		assertTrue(shown.indexOf("北京大学") < shown.indexOf("东方明珠"));
		// Tokyo is the farthest place in the geocoder's table from this location, so finding it
		// means every place in the table is listed.
		assertTrue(shown.contains("-A-東京都-B-JP-C-日本-D-東京駅-E-"));
	}
}
