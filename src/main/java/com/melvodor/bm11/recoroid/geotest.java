/*
 * Debug screen that takes the last cached GPS fix and reverse-geocodes it with a Geocoder in the
 * device locale, asking for up to 8 addresses. It then shows a dump of each address's fields in
 * the text view. Each dump comes from debugginPlace and is wrapped as --//...//. If the geocoder
 * throws IOException, the trace is printed and the text view is left unchanged.
 */
package com.melvodor.bm11.recoroid;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class geotest extends Activity{
	private LocationListener locationListener;
	private LocationManager lm;
	private  TextView tv;
	private String classname = "geotest";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		tv = (TextView)findViewById(R.id.txv1);

		StringBuilder sb = new StringBuilder();

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only the cached fix is read. No fresh location is requested here; without one the screen
		// stays empty.
		Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (loc == null) {
			return;
		}
		double lat = loc.getLatitude();
		double lng = loc.getLongitude();
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());

		try {
			// Asks for at most 8 results; the list may hold fewer, and an empty list sets the text
			// view to an empty string.
			List<Address> addresses = geocoder.getFromLocation(lat,lng,8);
			for(Address addr : addresses) {
				int index = addr.getMaxAddressLineIndex();
				DBG.LogOut(Log.DEBUG,"index",":"+index);
				// Starts at 1 and runs up to the max index, so each address's field dump repeats
				// once per line after the first. An address whose max index is 0 shows it once.
				for (int i = index > 0 ? 1 : 0; i <= index; i++) {
					sb.append("--").append("//").append(debugginPlace(addr)).append("//\n");
				}
			}

			String addressstring = sb.toString();
			saveData(addressstring);
			tv.setText(addressstring);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void saveData(String addressstring) {

	}

	/**
	 * Builds a marker string that starts with -A-. Each non-null field is then appended, followed
	 * by its own letter marker, from B after admin area through N after URL. A missing field
	 * therefore leaves its letter out. For example, an address with only locality X and postal
	 * code Y gives -A-X-F-Y-H-.
	 */
	private String debugginPlace(Address address) {
		StringBuilder sb = new StringBuilder();
		sb.append("-A-");
		if(address.getAdminArea()!=null){
			sb.append(address.getAdminArea());
			sb.append("-B-");
		}
		if(address.getCountryCode()!=null){
			sb.append(address.getCountryCode());
			sb.append("-C-");
		}
		if(address.getCountryName()!=null){
			sb.append(address.getCountryName());
			sb.append("-D-");
		}
		if(address.getFeatureName()!=null){
			sb.append(address.getFeatureName());
			sb.append("-E-");
		}
		if(address.getLocality()!=null){
			sb.append(address.getLocality());
			sb.append("-F-");
		}
		if(address.getPhone()!=null){
			sb.append(address.getPhone());
			sb.append("-G-");
		}
		if(address.getPostalCode()!=null){
			sb.append(address.getPostalCode());
			sb.append("-H-");
		}
		if(address.getPremises()!=null){
			sb.append(address.getPremises());
			sb.append("-I-");
		}
		if(address.getSubAdminArea()!=null){
			sb.append(address.getSubAdminArea());
			sb.append("-J-");
		}
		if(address.getSubLocality()!=null){
			sb.append(address.getSubLocality());
			sb.append("-K-");
		}
		if(address.getSubThoroughfare()!=null){
			sb.append(address.getSubThoroughfare());
			sb.append("-L-");
		}
		if(address.getThoroughfare()!=null){
			sb.append(address.getThoroughfare());
			sb.append("-M-");
		}
		if(address.getUrl()!=null){
			sb.append(address.getUrl());
			sb.append("-N-");
		}
		return sb.toString();
	}
	

}
