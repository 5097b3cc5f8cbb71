/*
 * Background service that finds the device's position once and stores its reverse-geocoded address
 * in the pos column of the file_tbl row whose _id equals the current row count. On creation it
 * requests GPS and network updates and starts a timer. The first fix from either provider goes to
 * gotpos, which stops updates and the timer, geocodes one address and saves it. If no fix arrives
 * within 30 seconds, TimerEnd uses the cached GPS fix or saves a no-data text. Every path that
 * finishes ends in stopSelf.
 */
package com.melvodor.bm11.recoroid;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class getposSvc extends Service {

	private String classname = "getposSvc";
	private Boolean gettingflg = true;
	private LocationListener locationListener;
	private LocationManager lm;
	/**
	 * Seconds before the first timeout check; the timer then repeats every 10 seconds.
	 */
	private int Maxtime = 30;
	/**
	 * Daemon timer whose task only posts TimerEnd to handler, so TimerEnd runs on the thread that
	 * created the service rather than on the timer thread.
	 */
	final Timer timer = new Timer(true);
	final Handler handler = new Handler();
	private String myid;

	  @Override
	  public void onCreate() {
		  // getID gives the row count plus one, and subtracting one leaves the row count. For
		  // example, 3 rows give "3", so the address is written to the row with _id 3.
		  myid = config.getID(this);
			int ii = Integer.parseInt(myid)-1;
			myid = Integer.toString(ii);
	    DBG.LogOut(Log.DEBUG,classname,"svID:"+myid +":"+ gettingflg);
		// gettingflg starts true, so init always runs on creation; killsensorfunc clears it later.
		if(gettingflg){
			init();
		}
	  }
	
	@Override
	public IBinder onBind(Intent intent) {
	    DBG.LogOut(Log.DEBUG,classname,"onBind");
		return null;
	}

	private void TimerEnd() {
		// On timeout, if there is no cached GPS fix, updates are removed and "no GPS Data" is
		// written to pos. If a fix exists, gotpos saves its place.
		Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Cancelling here keeps the repeating task from scheduling TimerEnd again.
		if (timer != null)
			timer.cancel();

	    DBG.LogOut(Log.DEBUG,classname,"TimerEnd");
		if(loc==null){
			killsensorfunc();
			saveData("no GPS Data");
		}else{
			gotpos(loc);
		}
		stopSelf();
	}

	private void Toasts(boolean b) {
		// Shows the success or failure text, then stops the service in both cases.
		if(b){
			Toast toast = Toast.makeText(this, getString(R.string.nmGPSok), Toast.LENGTH_LONG);
			toast.show();
		}
			else{
				Toast toast = Toast.makeText(this, getString(R.string.nmGPSng), Toast.LENGTH_LONG);
				toast.show();
			}
		
		stopSelf();
	}
	private void init() {

		locationListener = new LocationListener() {
			public void onLocationChanged(android.location.Location location) {
				DBG.LogOut(Log.DEBUG,classname,"onLocationChanged");
				gotpos(location);
			};

			public void onProviderDisabled(String provider) {
			};

			public void onProviderEnabled(String provider) {
			};

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			};
		};

		lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);  
		// Uses a minimum time of 0 ms and a minimum distance of 1000 m for both providers. The
		// first callback from either one ends listening, because gotpos removes the listener.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1000,  
				locationListener);
		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 1000,  
				locationListener);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// handlerを通じてUI Threadへ処理をキューイング
				handler.post(new Runnable() {
					public void run() {
						TimerEnd();
					}
				});
			}
		}, Maxtime * 1000, 10000);
	}

	private void killsensorfunc() {
		// Stops both the timer and the listener, so a second fix or a later timeout cannot save
		// again.
		gettingflg = false;
		timer.cancel();
		lm.removeUpdates(locationListener);
	}

	private void gotpos(Location location  ) {
		
		killsensorfunc();
		
		DBG.LogOut(Log.DEBUG,classname,"gotpos:"+location.getLatitude()+":" +location.getLongitude());
		StringBuilder sb = new StringBuilder();
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());

		try {
			// Only one address is requested, so the saved text comes from a single result.
			List<Address> addresses = geocoder.getFromLocation(lat,lng,1);
			if(addresses.size() > 0){
				for(Address addr : addresses) {
					int index = addr.getMaxAddressLineIndex();
					DBG.LogOut(Log.DEBUG,"index",":"+index);
					// Line 0 is skipped unless it is the only line; lines 1 to the max index are joined
					// with no separator.
					for (int i = index > 0 ? 1 : 0; i <= index; i++) {
						sb.append(addr.getAddressLine(i));
					}
				}
			}else{
				// An empty result saves nothing.
				Toasts(false);
				return;
			}

			String addressstring = sb.toString();
			saveData(addressstring);

		} catch (IOException e) {
			e.printStackTrace();
			Toasts(false);
		}

	}

	/**
	 * Builds a field dump with "--" around each non-null field; for example, locality X alone
	 * gives --X--.
	 */
	private String debugginPlace(Address address) {
		StringBuilder sb = new StringBuilder();
		sb.append("--");
		if(address.getAdminArea()!=null){
			sb.append(address.getAdminArea());
			sb.append("--");
		}
		if(address.getCountryName()!=null){
			sb.append(address.getCountryName());
			sb.append("--");
		}
		if(address.getFeatureName()!=null){
			sb.append(address.getFeatureName());
			sb.append("--");
		}
		if(address.getLocality()!=null){
			sb.append(address.getLocality());
			sb.append("--");
		}
		if(address.getPremises()!=null){
			sb.append(address.getPremises());
			sb.append("--");
		}
		if(address.getSubAdminArea()!=null){
			sb.append(address.getSubAdminArea());
			sb.append("--");
		}
		if(address.getSubLocality()!=null){
			sb.append(address.getSubLocality());
			sb.append("--");
		}
		if(address.getSubThoroughfare()!=null){
			sb.append(address.getSubThoroughfare());
			sb.append("--");
		}
		if(address.getThoroughfare()!=null){
			sb.append(address.getThoroughfare());
			sb.append("--");
		}
		return sb.toString();
	}

	private void saveData(String addressstring) {
    	DBG.LogOut(Log.DEBUG,classname,"saveData:"+addressstring+":"+myid);
    	//更新
	    FileSql Fevents = new FileSql(this);  
		  
    	SQLiteDatabase db = Fevents.getWritableDatabase();

    	ContentValues cValues = new ContentValues();
    	cValues.put("pos",addressstring);

    	// The update matches by _id, so the text lands only in the row chosen in onCreate; if that
    	// row is missing, nothing changes.
    	db.update("file_tbl", cValues, "_id=" + myid, null);
		db.close();
		Toasts(true);
	}
}
