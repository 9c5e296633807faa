/*
 * Gets a single location fix. It listens to the GPS and network providers, whichever are enabled,
 * and a 20 second timer falls back to the newest last known location. Whichever of a fix, the
 * timer or the no-provider case comes first calls finish, which reports once and stops both the
 * listener and the timer.
 */
package com.quasano.pictwitter.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Asks the device for one location fix, from GPS or the network, whichever answers first. When
 * no fix arrives in time, the newest last known location is given, or null when there is none.
 */
public class PicLocationMgr {
	/**
	 * Twenty seconds, in milliseconds.
	 */
	private static final long TIMEOUT = 20000;
	private LocationManager lm;
	private LocationResult locationResult;
	private Handler handler;
	/**
	 * done is never reset, so each instance gives at most one result.
	 */
	private boolean done = false;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	/**
	 * Gives false, after gotLocation(null), when no provider is enabled.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A provider that cannot be queried counts as disabled.
		boolean gpsEnabled = isEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = isEnabled(LocationManager.NETWORK_PROVIDER);
		try {
			if (gpsEnabled)
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
			if (networkEnabled)
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		} catch (SecurityException e) {
			// Without location permission, both providers count as disabled and the call ends with
			// a null result.
			gpsEnabled = networkEnabled = false;
		}
		if (!gpsEnabled && !networkEnabled) {
			// handler is still null here, which is why finish checks it before removing the timer.
			finish(null);
			return false;
		}
		// The main looper makes the timeout, and so the result in that case, run on the main
		// thread.
		handler = new Handler(context.getMainLooper());
		handler.postDelayed(timeout, TIMEOUT);
		return true;
	}

	private boolean isEnabled(String provider) {
		try {
			return lm.isProviderEnabled(provider);
		} catch (Exception e) {
			return false;
		}
	}

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			finish(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private final Runnable timeout = new Runnable() {
		public void run() {
			Location best = null;
			// Each provider's last fix is compared by time, and the newer one wins; a provider
			// that throws for lack of permission is skipped.
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				try {
					Location l = lm.getLastKnownLocation(provider);
					if (l != null && (best == null || l.getTime() > best.getTime()))
						best = l;
				} catch (SecurityException e) {
				}
			}
			finish(best);
		}
	};

	/** Gives the result once and stops listening. */
	private void finish(Location location) {
		// A late fix, or a timer that fires after a fix, finds done already set and is dropped.
		if (done)
			return;
		done = true;
		// Stops both providers, since the same listener was registered for each.
		lm.removeUpdates(listener);
		if (handler != null)
			handler.removeCallbacks(timeout);
		locationResult.gotLocation(location);
	}
}
