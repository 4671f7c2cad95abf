/*
 * Keeps a coarse device location in PreferenceStore. run picks a location provider allowed by the
 * granted permissions, saves its last known fix and registers for updates, saving each fix as it
 * arrives. getInstance creates one shared tracker and calls run again once ten minutes have passed
 * since the last run. getLocationString and getLocationAge read the stored latitude, longitude and
 * fix time back.
 */
package cn.evranex.adsdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class LocationTracker extends Thread {
	/**
	 * Single shared tracker; it keeps the context from the first getInstance call.
	 */
	private static  LocationTracker instance = null;
	/**
	 * Start time of the last run, shared across calls; the starting 0 makes the first getInstance
	 * run at once.
	 */
	private static long lastUpdateTime = 0L;
	Context context = null;
	// one listener, so each new request replaces the last one
	private final LocationUpdater updater = new LocationUpdater();
	private LocationTracker(Context context) {
		this.context = context;
	}
	
	public static synchronized LocationTracker getInstance(Context context) {
		if(instance==null) {
			instance = new LocationTracker(context);
		}
		
		// run is called directly, so the provider lookup and registration happen on the caller's
		// thread while this lock is held.
		if(System.currentTimeMillis()-lastUpdateTime>=10*60*1000L) {
			instance.run();
		}
		
		return instance;
	}
	
	/**
	 * The timestamp is stored first, so a run that finds no provider still counts toward the
	 * ten-minute interval.
	 */
	@Override
	public void run() {
		lastUpdateTime = System.currentTimeMillis();
		Debug.trace();
	    LocationManager lm = null;
	    Criteria cri = null;
	    String bestProvider = null;
	    // Coarse accuracy is tried first; with true as its second argument, getBestProvider
	    // returns only enabled providers.
	    if(context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED){
		    lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		    cri = new Criteria();
		    cri.setAccuracy(Criteria.ACCURACY_COARSE);
		    cri.setAltitudeRequired(false);
		    cri.setBearingRequired(false);
		    cri.setCostAllowed(true);
		    bestProvider = lm.getBestProvider(cri, true);
	    }

	    // Fine accuracy is tried only when no coarse provider was found and fine location
	    // permission is granted.
	    if(bestProvider==null && context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED){
		    lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		    cri = new Criteria();
		    cri.setAccuracy(Criteria.ACCURACY_FINE);
		    cri.setAltitudeRequired(false);
		    cri.setBearingRequired(false);
		    cri.setCostAllowed(true);
		    bestProvider = lm.getBestProvider(cri, true);
	    }
	    // With no permission or no enabled provider, nothing is saved and no updates are
	    // registered.
	    if(bestProvider==null) return;
	    
	    Location loc = lm.getLastKnownLocation(bestProvider);
	    saveLocation(loc);
	    
	    // Asks for updates at most every 15 minutes and 700 metres, delivered on the main looper.
	    lm.requestLocationUpdates(bestProvider, 1000*60*15, 700, updater, context.getMainLooper());
	}

  /**
   * Stores latitude, longitude and fix time as decimal strings; a null fix leaves the stored
   * values unchanged.
   */
  private void saveLocation(Location loc) {
    if(loc==null) return;
    PreferenceStore storage = PreferenceStore.getInstance(context);
    storage.putString("LAT_K", loc.getLatitude()+"");
    storage.putString("Lon_K", loc.getLongitude()+"");
    storage.putString("Loc_T_K", loc.getTime()+"");
  }
	
	final class LocationUpdater implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			if(location!=null) {
				saveLocation(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {	
		}
		
	}
	
  /**
   * Returns "lat,lon" only when all three stored values exist, e.g. "31.2,121.4"; otherwise it
   * returns null.
   */
  public String getLocationString() {
    PreferenceStore storage = PreferenceStore.getInstance(context);
    String lat = storage.getString("LAT_K", null);
    String lon = storage.getString("Lon_K", null);
    String tim = storage.getString("Loc_T_K", null);
    if(lat!=null && lon!=null && tim!=null) {
      // the stored timestamp must still parse as a number
      Long t = Long.parseLong(tim);

      return lat + "," + lon;
    } else {
      return null;
    }
  }

  /**
   * Returns the age in milliseconds between now and the stored fix time, as a string: a fix stored
   * at 1000 and read at 61000 gives "60000".
   */
  public String getLocationAge() {
    PreferenceStore storage = PreferenceStore.getInstance(context);
    String lat = storage.getString("LAT_K", null);
    String lon = storage.getString("Lon_K", null);
    String tim = storage.getString("Loc_T_K", null);
    if(lat!=null && lon!=null && tim!=null) {
      long t = Long.parseLong(tim);

      return (System.currentTimeMillis()-t)+"";
    } else {
      return null;
    }
  }
}
