/*
 * Tracks the station elevation, starting from the elevation preference and, when a change listener
 * is supplied, refining it from GPS fixes. The constructor seeds the value and builds a
 * LocationListener that averages recent altitudes over a sliding window. The listener clamps the
 * mean, reports it through the listener, and may store it as a GPS altitude record. Callers
 * register with registerGPS and later call unregisterGPS or unregisterGPSAndPutElevationToPrefs;
 * the latter writes the current elevation back to preferences. Those writes commit synchronously
 * when the context is an IntentService and apply otherwise.
 */
package com.garrevik.weatherstationlibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Toast;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.Interfaces.GPSElevationChangeListener;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.ArrayList;
import java.util.List;

public class ElevationProvider {

	/**
	 * Index just past the sensor slots, equal to
	 * EnvironmentSensorsProvider.number_of_sensors_used.
	 */
	public static final int INDEX_GPS_ALTITUDE_BG_READING = EnvironmentSensorsProvider.number_of_sensors_used;

	private double elevation;
	/**
	 * Set by the location listener once enough fixes have arrived and never cleared afterwards.
	 */
	private boolean is_gps_elevation_useful;

	private final LocationListener locationListener;
	private final GPSElevationChangeListener gps_elev_listener;

	private final Context ctx;
	private final boolean intent_service;
	private final SharedPreferences prefs;
	private final SharedPreferences.Editor editor;

	/**
	 * NaN means not yet read; the first call parses the offset preference and caches it, caching 0
	 * on a parse failure.
	 */
	private float gps_altitude_offset = Float.NaN;
	private float getGPSAltitudeOffset() {
		if(Float.isNaN(gps_altitude_offset))
			try {
				gps_altitude_offset = Float.parseFloat(prefs.getString("pref_offset_values_gps_altitude", "0"));
			} catch(NumberFormatException e) {
				gps_altitude_offset = 0;
			}
		return gps_altitude_offset;
	}

	public ElevationProvider(Context ctx, SharedPreferences prefs) {
		this(ctx, prefs, null, null);
	}

	public ElevationProvider(Context ctx, SharedPreferences prefs, SharedPreferences.Editor editor, GPSElevationChangeListener gps_elev_listener) {
		this.ctx = ctx;
		intent_service = ctx instanceof IntentService; // for intent service do *commit* on *editor*!
		this.prefs = prefs;
		this.editor = editor;
		this.gps_elev_listener = gps_elev_listener;
		try {
			// A missing or unparsable preference leaves the elevation at 0.
			elevation = Double.parseDouble(prefs.getString("pref_elevation", "0"));
		} catch(NumberFormatException e) {
			elevation = 0;
		}
		if(gps_elev_listener != null) {
			// Relies on prefs, editor and gps_elev_listener already being assigned, because the
			// last-known-fix path may store a record and report through the listener; with no
			// usable fix the preference value is kept.
			elevation = getLastKnownElevationFromGPS();
			// Define a listener to receive GPS-based location updates
			locationListener = new LocationListener() {
				// Sliding window of offset-adjusted altitudes; these listener fields persist
				// across fixes.
				private List<Double> elevations = new ArrayList<Double>();
				private long updates = 0;
				private boolean accuracy_threshold_reached = false;
				private boolean there_is_accuracy = false;
				
				public void onLocationChanged(Location location) {
					if(location.hasAltitude()) {
						// After elevation_updates_threshold altitude fixes, usefulness turns true
						// if any fix had accuracy below elevation_accuracy_threshold, or if no fix
						// reported accuracy at all. If every fix reports poor accuracy, it stays
						// false.
						if(!is_gps_elevation_useful) {
							if(location.hasAccuracy()) {
								there_is_accuracy = true;
								if(location.getAccuracy() < NumericConstants.elevation_accuracy_threshold)
									accuracy_threshold_reached = true;
							}
							updates++;
							if(updates >= NumericConstants.elevation_updates_threshold && (accuracy_threshold_reached || !there_is_accuracy))
								is_gps_elevation_useful = true;
						}
						elevations.add(location.getAltitude() + getGPSAltitudeOffset());
						// Elevation is updated only once the window holds elevations_size_max
						// entries, and a record is stored only after GPS is deemed useful. The
						// oldest entry is then dropped, giving a moving average. With a maximum of
						// 3 and altitudes 100, 102, 104 the mean is 102; a following 106 gives
						// 104.
						int size = elevations.size();
						double mean_elevation = 0;
						for(double elevationsEntry : elevations)
							mean_elevation += elevationsEntry;
						mean_elevation /= size;
						if(size == NumericConstants.elevations_size_max) {
							elevation = getWXGPSElevation(mean_elevation, location.getTime(), true, is_gps_elevation_useful);
							elevations.remove(0);
						}
					}
				}

				public void onStatusChanged(String provider, int status, Bundle extras) {}
				public void onProviderEnabled(String provider) {}
				// Losing GPS clears the window, so averaging restarts from empty; the toast is
				// skipped in an IntentService.
				public void onProviderDisabled(String provider) {
					if(!intent_service)
						Toast.makeText(ElevationProvider.this.ctx, R.string.gps_disabled, Toast.LENGTH_LONG).show();
					elevations.clear();
				}
			};
		} else
			locationListener = null;
	}

	public double getElevation() {
		return elevation;
	}

	public boolean isGPSElevationUseful() {
		return is_gps_elevation_useful;
	}

	/**
	 * Gets elevation from GPS provider.
	 *
	 * @param minTime - the minimum time interval for notifications, in milliseconds.
	 * @return true on success, false if no GPS provider supporting altitude is available or the registration fails.
	 */
	public boolean registerGPS(long minTime, Looper looper) {
		boolean registered = false;
		// Registration is tried only when the device's GPS provider supports altitude; an
		// IllegalArgumentException from the location manager leaves the result false.
		if(isThereAGPSProviderAvailableOnTheDeviceAndDoesItSupportAltitude(ctx)) {
			try {
				// Register the listener with the Location Manager to receive location updates,
				// using minimum distance of 0.0f.
				UtilityMethods.getLocationManager(ctx).requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, locationListener, looper);
				registered = true;
			} catch(IllegalArgumentException ignore) { }
		}
		return registered;
	}

	/**
	 *
	 * @return false if unsuccessful
	 */
	public boolean unregisterGPSAndPutElevationToPrefs() {
		boolean unregistered = unregisterGPS();
		// Elevation is written back only after a successful unregister, and any failure while
		// writing is ignored.
		if(unregistered)
			try { putElevationToPrefs(); } catch(Exception ignore) { }
		return unregistered;
	}

	/**
	 * Unregisters the GPS listener.
	 *
	 * @return false if unsuccessful
	 */
	public boolean unregisterGPS() {
		boolean unregistered = false;
		try {
			UtilityMethods.getLocationManager(ctx).removeUpdates(locationListener);
			unregistered = true;
			// When an editor exists, the last known location is also saved to preferences after
			// removal.
			if(editor != null)
				UtilityMethods.getLastKnownLocationAndPutToPrefs(ctx, prefs, editor);
		} catch(IllegalArgumentException ignore) { }
		return unregistered;
	}

	private double getWXGPSElevation(double elevation_in, long time, boolean report_through_listener, boolean set_record) {
		double return_elevation;
		// The value is clamped to the range [min_gps_elevation, max_gps_elevation]. It is stored
		// as a GPS altitude record only when set_record is true, an editor exists and setRecord
		// returns true. It is reported only when requested and a listener exists.
		if(elevation_in > NumericConstants.max_gps_elevation)
			return_elevation = NumericConstants.max_gps_elevation;
		else if(elevation_in < NumericConstants.min_gps_elevation)
			return_elevation = NumericConstants.min_gps_elevation;
		else
			return_elevation = elevation_in;
		if(set_record && editor != null && UtilityMethods.setRecord(prefs, editor, Enums.EnvironmentReadingTypes.GPS_ALTITUDE, return_elevation, time))
			editor.apply();
		if(report_through_listener && gps_elev_listener != null)
			gps_elev_listener.onGPSElevationChanged(return_elevation);
		return return_elevation;
	}

	/**
	 * Gets the last known GPS elevation, if there is one.
	 * @return last known GPS elevation, or the current elevation otherwise.
	 */
	private double getLastKnownElevationFromGPS() {
		double m_elevation = elevation;
		Location location = UtilityMethods.getLastKnownLocationFromGPS(ctx);
		if (location != null && location.hasAltitude()) {
			// In PreferencesActivity no record is set and the listener is not told. Elsewhere a
			// record is allowed unless the fix reports an accuracy that is not below
			// elevation_accuracy_threshold.
			boolean can_set_record = !(ctx instanceof PreferencesActivity);
			if(can_set_record) {
				if (location.hasAccuracy()) {
					if (location.getAccuracy() < NumericConstants.elevation_accuracy_threshold)
						can_set_record = true;
					else
						can_set_record = false;
				} else
					can_set_record = true;
			}
			m_elevation = getWXGPSElevation(location.getAltitude() + getGPSAltitudeOffset(), location.getTime(), !(ctx instanceof PreferencesActivity), can_set_record);
		}
		return m_elevation;
	}

	public static boolean isGPSEnabled(Context ctx) {
		boolean enabled = false;
		// Reports false when the location manager rejects the provider name.
		try {
			enabled = UtilityMethods.getLocationManager(ctx).isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch(IllegalArgumentException ignore) { }
		return enabled;
	}

	/**
	 * Cached for the lifetime of the process after the first check; a missing provider or an
	 * IllegalArgumentException caches false.
	 */
	private static Boolean device_has_altitude_gps = null;
	public static boolean isThereAGPSProviderAvailableOnTheDeviceAndDoesItSupportAltitude(Context ctx) {
		if(device_has_altitude_gps == null) {
			device_has_altitude_gps = false;
			try {
				LocationProvider gps = UtilityMethods.getLocationManager(ctx).getProvider(LocationManager.GPS_PROVIDER);
				if(gps != null)
					device_has_altitude_gps = gps.supportsAltitude();
			} catch(IllegalArgumentException ignore) { }
		}
		return device_has_altitude_gps;
	}

	private void putElevationToPrefs() {
		if(editor != null) {
			// Stored in the double's string form so the constructor's parseDouble can read it
			// back; does nothing without an editor.
			if (intent_service)
				editor.putString("pref_elevation", elevation + "").commit();
			else
				editor.putString("pref_elevation", elevation + "").apply();
		}
	}
}
