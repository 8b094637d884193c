/*
 * Finds the user's country and reports it through a MapLocationListener. retrieveLocation first
 * takes the newest last-known fix from the GPS and network providers and geocodes it at once. With
 * no fix, it registers locationListener for live updates; that listener geocodes the first usable
 * update and then unregisters. The context and listener are kept in fields because the live-update
 * callback runs later and needs them.
 */
package ru.tellevan.android.mttphone;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapLocationRetriever {

	private boolean locRecieved;
	private Geocoder geocoder;
	private Context context;
	private MapLocationListener listener;

	public MapLocationRetriever() {
	}

	public void retrieveLocation(Context context, MapLocationListener listener) {

		// Null arguments end the call with no callback at all.
		if (context == null || listener == null) {
			return;
		}

		this.context = context;
		this.listener = listener;

		Location loc = getUserLocation(context);
		geocoder = new Geocoder(context, Locale.getDefault());

		if (loc == null) {
			subscribe(context, locationListener);
		} else {
			try {
				// Geocoder.getFromLocation is a blocking lookup, so it runs on the calling thread.
				// A null or empty result goes down the same failure path as an IOException.
				List<Address> adrs = geocoder.getFromLocation(loc.getLatitude(),
						loc.getLongitude(), 1);
				if (adrs == null || adrs.isEmpty()) {
					throw new IOException("No address for location");
				}
				Address adr = adrs.get(0);

				listener.onMapLocationReceived(adr.getCountryCode(), adr
						.getCountryName());

			} catch (IOException e) {
				listener.onMapLocationReceived();
			}
		}
	}

	private static void subscribe(Context context, LocationListener listener) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		final boolean isNet = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (isNet) {
			// Zero minimum time and distance ask for every update. A disabled provider is skipped,
			// and if both are disabled no callback will ever arrive.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		}
		final boolean isGps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (isGps) {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, listener);
		}
	}

	private static void unsubscribe(Context context, LocationListener listener) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(listener);
	}

	public static Location getUserLocation(Context context) {
		Location l1 = getLocationByProvider(LocationManager.GPS_PROVIDER,
				context);
		Location l2 = getLocationByProvider(LocationManager.NETWORK_PROVIDER,
				context);
		if (l1 == null && l2 == null)
			return null;
		// A missing fix counts as time 0, and ties go to the network fix. For example, GPS at 5000
		// ms and network at 7000 ms returns the network fix.
		long time1 = l1 == null ? 0 : l1.getTime();
		long time2 = l2 == null ? 0 : l2.getTime();
		if (time1 > time2) {
			return l1;
		} else {
			return l2;
		}
	}

	private static Location getLocationByProvider(String provider,
			Context context) {
		Location location = null;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (locationManager.isProviderEnabled(provider)) {
				location = locationManager.getLastKnownLocation(provider);
			}
		} catch (IllegalArgumentException ill) {
			return location;
		}
		return location;
	}

	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			geocoder = new Geocoder(context, Locale.getDefault());

			try {
				Address adr = null;
				List<Address> adrs = geocoder.getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (adrs == null || adrs.isEmpty()) {
					throw new IOException("No address for location");
				}
				adr = adrs.get(0);
				listener.onMapLocationReceived(adr.getCountryCode(), adr
						.getCountryName());
				// Unsubscribing removes the listener from both providers, so one successful lookup
				// ends the updates.
				unsubscribe(context, locationListener);
				locRecieved = true;
			} catch (IOException e) {
				Log.i("location", "cant get last country location");
			}

			// After a failed lookup the listener stays registered. Each later update retries, and
			// a failure is reported once per failed update.
			if (!locRecieved) {
				locRecieved = false;
				listener.onMapLocationReceived();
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
	};

}
