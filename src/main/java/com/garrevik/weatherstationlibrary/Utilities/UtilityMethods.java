/*
 * Static helpers for a weather station app. They convert raw sensor values to the user's chosen
 * units and format them with their unit and a trend indicator, and they derive absolute humidity,
 * dew point, mixing ratio, heat index and altitude values. They also track a maximum and minimum
 * record per reading type and load, save and delete serialized reading lists in private files.
 * Preference and resource lookups are cached in static fields behind one read/write lock, while
 * the raw reading files and their per-type in-memory cache sit behind a second lock. A display
 * string is built by getFormattedAndConvertedValueAndUnitAndIndicator through getIndicatorType,
 * getConvertedValue, getFormatter and getUnit, each of which picks a unit index from the cached
 * preference choice. refreshAllRelevantPrivateStaticFields must run after preferences change so
 * those caches are reloaded on next use.
 */
package com.garrevik.weatherstationlibrary.Utilities;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextPaint;
import android.view.View;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseObject;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.DecimalFormatterTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.IndicatorTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.LegacyWidgetProviderTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.MoonPhaseTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.ScreenCompartmentTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.SimpleDateFormatterTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants.MySharedPreferencesKeys;
import com.garrevik.weatherstationlibrary.ElevationProvider;
import com.garrevik.weatherstationlibrary.EnvironmentSensorsProvider;
import com.garrevik.weatherstationlibrary.MultiGraphingActivity;
import com.garrevik.weatherstationlibrary.R;
import com.garrevik.weatherstationlibrary.SingleGraphingActivity;
import com.garrevik.weatherstationlibrary.SubMainActivity1;
import com.garrevik.weatherstationlibrary.SubMainActivity2;
import com.garrevik.weatherstationlibrary.SubMainActivity3;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses.Reading;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class UtilityMethods {
	
	private static final int app_widget_host_id = -715668309;
	/**
	 * Temperature conversion rows, one per unit choice: column 0 is a multiplier and column 1 an
	 * added constant, loaded once from resources by getTempConversionArray.
	 */
	private static double[][] temp_conversion_array;
	/**
	 * Multiplier-only conversion tables indexed by the stored unit choice; absolute humidity and
	 * mixing ratio share one table.
	 */
	private static double[] pressure_conversion_array, absol_hum_mixing_ratio_conversion_array, 
							elevation_conversion_array;
	/**
	 * records holds a maximum at each even slot and a minimum at the following odd slot for each
	 * reading type; last_readings holds the last stored value per type index and is meaningful
	 * only where show_indicators is true.
	 */
	private static float[] records, last_readings;
	private static boolean[] show_indicators;
	/**
	 * Resource strings cached on first use; a null field means not yet loaded, and
	 * refreshAllRelevantPrivateStaticFields resets most of them to null.
	 */
	private static String[] pref_notifications_when_entries, moon_phase_names, pref_temp_units_entries, 
							pref_pressure_units_entries, pref_absol_hum_units_entries, pref_mixing_ratio_units_entries, 
							pref_elevation_units_entries, default_notifications_values, additional_colors;
	private static String illuminance_unit_entry, mag_field_unit_entry, rel_hum_unit_entry;
	/**
	 * In-memory copy of each reading type's file, indexed by type index; a null slot means the
	 * file has not been read since the cache was last reset.
	 */
	private static List<List<Reading>> raw_sensor_data;
	private static LocationManager location_manager;
	private static AppWidgetManager app_widget_manager;
	private static AppWidgetHost app_widget_host;
	/**
	 * Unit choices parsed from preference strings, boxed so that null can mark a value that must
	 * be read again from preferences.
	 */
	private static Integer int_value_tu, int_value_pu, int_value_ahu, int_value_mru, int_value_eleu;
	/**
	 * Reused by getBatteryTemperature, which registers with no receiver only to read the sticky
	 * battery intent.
	 */
	private static final IntentFilter intent_filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	
	/**
	 * Points at the same directory and file name that setScreenShot writes, so sharing this URI
	 * only makes sense after a successful screenshot.
	 */
	public static final Uri URI_SCREENSHOT = Uri.parse("file://" + StringConstants.directory
														+ "/" + StringConstants.filename_screenshot);
	
	/**
	 * Guards the cached preference and resource fields; refreshAllRelevantPrivateStaticFields
	 * takes the write side so no getter sees a half-reset set of caches.
	 */
	private static final ReadWriteLock lock = new ReentrantReadWriteLock();
	private static final Lock read_lock = lock.readLock(); 
	private static final Lock write_lock = lock.writeLock();
	
	/**
	 * Separate lock for the raw reading files and the raw_sensor_data cache, so file work does not
	 * block the preference caches.
	 */
	private static final ReadWriteLock lock_files = new ReentrantReadWriteLock();
	private static final Lock read_files_lock = lock_files.readLock(); 
	private static final Lock write_files_lock = lock_files.writeLock();
	
	static{
		//Create the list that contains the raw sensor data readings arrays,
		//one slot for each of the 12 reading types.
		raw_sensor_data = new ArrayList<List<Reading>>(EnvironmentReadingTypes.count);
		// Passes true because no lock is held yet during class initialization; every slot starts
		// null, so the first getRawSensorData call for each type reads its file.
		refreshRawSensorData(true);
	}
	
	private UtilityMethods() {
		// Throwing keeps the class uninstantiable even if the private constructor is reached by
		// reflection.
		throw new AssertionError();
	}
	
	//This method nulls out all of the elements in the List containing the
	//raw sensor data readings reference arrays.
	private static void refreshRawSensorData(boolean need_to_write_files_lock) {
		// Callers that already hold the write files lock, such as deleteRawSensorData, pass false
		// so the lock is not taken a second time.
		if(need_to_write_files_lock) {
			write_files_lock.lock();
		}
		try {
			// Clearing and then re-adding nulls keeps the list size equal to the type count, so
			// get and set by type index stay in range.
			raw_sensor_data.clear();
			for(int i = 0; i < EnvironmentReadingTypes.count; i++) {
				raw_sensor_data.add(null);
			}
		}
		finally {
			if(need_to_write_files_lock) {
				try {
					write_files_lock.unlock();
				} catch (IllegalMonitorStateException ignored) {
				}
			}
		}
	}
	
	/**
	 * Records are loaded lazily under the read lock, by one thread at a time, so no caller gets an
	 * array that is still being filled.
	 */
	public static float[] getRecords(SharedPreferences prefs) {
		read_lock.lock();
		try {
			synchronized(UtilityMethods.class) {
				if(records == null) {
					//Two records (maximum and minimum) for each of the 12 reading types.
					int count_times_two = 24;
					records = new float[count_times_two];
					String record;
					for(int i = 0; i < count_times_two; i++) {
						record = MySharedPreferencesKeys.records[i];
						// Slots without a stored record fall back to negative infinity for maxima
						// and positive infinity for minima, so the first finite reading of a type
						// becomes both its maximum and its minimum record.
						records[i] = prefs.getFloat(record, getRecordDefaultValueBasedOnIndex(i));
					}
				}
			}
			// The cached array itself is returned, not a copy, so writes made by setRecord are
			// seen by every caller holding it.
			return records;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	public static void setRecords(float[] method_records) {
		write_lock.lock();
		try {
			// The passed array replaces the cache by reference and should keep the same layout of
			// a maximum followed by a minimum per type index.
			records = method_records;
		}
		finally {
			try {
				write_lock.unlock();
			} catch (IllegalMonitorStateException ignored) {
			}
		}
	}
	
	private static void setRecord(float record, int index) {
		write_lock.lock();
		try {
			// When records has not been loaded yet nothing is written; the public setRecord calls
			// getRecords first, which loads them.
			if(records != null) {
				records[index] = record;
			}
		}
		finally {
			try {
				write_lock.unlock();
			} catch (IllegalMonitorStateException ignored) {
			}
		}
	}
	
	public static String[] getPrefNotificationsWhenEntries(Resources res) {
		read_lock.lock();
		try {
			if(pref_notifications_when_entries == null) {
				// Loaded on the first call and kept until refreshAllRelevantPrivateStaticFields
				// clears it, so later calls skip the resource lookup.
				pref_notifications_when_entries = res.getStringArray(R.array.pref_notifications_when_entries);
			}
			return pref_notifications_when_entries;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	private static String[] getMoonPhaseNames(Resources res) {
		read_lock.lock();
		try {
			if(moon_phase_names == null) {
				// getMoonPhaseName indexes this array by MoonPhaseTypes index, so the resource
				// array order must follow that enum's indexes.
				moon_phase_names = res.getStringArray(R.array.moon_phase_names);
			}
			return moon_phase_names;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	public static String[] getPrefTempUnitsEntries(Resources res) {
		read_lock.lock();
		try {
			if(pref_temp_units_entries == null) {
				// Indexed by the temperature unit choice from getIntValueTU, the same index that
				// selects a row of the temperature conversion table, so both resources must list
				// units in the same order.
				pref_temp_units_entries = res.getStringArray(R.array.pref_temp_units_entries);
			}
			return pref_temp_units_entries;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	public static String[] getPrefPressureUnitsEntries(Resources res) {
		read_lock.lock();
		try {
			if(pref_pressure_units_entries == null) {
				// Entries must line up with pressure_conversion_array; getFormatter gives pressure
				// unit index 3 three decimals.
				pref_pressure_units_entries = res.getStringArray(R.array.pref_pressure_units_entries);
			}
			return pref_pressure_units_entries;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	public static String[] getPrefAbsolHumUnitsEntries(Resources res) {
		read_lock.lock();
		try {
			if(pref_absol_hum_units_entries == null) {
				// Absolute humidity and mixing ratio have separate label arrays but share one
				// conversion table, so both label arrays must follow that table's order.
				pref_absol_hum_units_entries = res.getStringArray(R.array.pref_absol_hum_units_entries);
			}
			return pref_absol_hum_units_entries;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	public static String[] getPrefMixingRatioUnitsEntries(Resources res) {
		read_lock.lock();
		try {
			if(pref_mixing_ratio_units_entries == null) {
				pref_mixing_ratio_units_entries = res.getStringArray(R.array.pref_mixing_ratio_units_entries);
			}
			return pref_mixing_ratio_units_entries;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	public static String[] getPrefElevationUnitsEntries(Resources res) {
		read_lock.lock();
		try {
			if(pref_elevation_units_entries == null) {
				// Entries must line up with elevation_conversion_array and serve all three
				// altitude types.
				pref_elevation_units_entries = res.getStringArray(R.array.pref_elevation_units_entries);
			}
			return pref_elevation_units_entries;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	public static String getIlluminanceUnitEntry(Resources res) {
		read_lock.lock();
		try {
			if(illuminance_unit_entry == null) {
				// Illuminance, magnetic field and relative humidity each have one fixed unit,
				// matching the unit index 0 that getIntValueForUnits gives them.
				illuminance_unit_entry = res.getString(R.string.illuminance_unit_entry);
			}
			return illuminance_unit_entry;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	public static String getMagFieldUnitEntry(Resources res) {
		read_lock.lock();
		try {
			if(mag_field_unit_entry == null) {
				mag_field_unit_entry = res.getString(R.string.mag_field_unit_entry);
			}
			return mag_field_unit_entry;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	public static String getRelHumUnitEntry(Resources res) {
		read_lock.lock();
		try {
			if(rel_hum_unit_entry == null) {
				rel_hum_unit_entry = res.getString(R.string.rel_hum_unit_entry);
			}
			return rel_hum_unit_entry;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	private static boolean[] getShowIndicators(SharedPreferences prefs) {
		read_lock.lock();
		try {
			//last_readings is filled here as well, so getLastReadings only needs to call this method.
			//Both are filled by one thread at a time, so no caller gets an array that is still being filled.
			synchronized(UtilityMethods.class) {
				// If either array is missing, both are rebuilt, so they always describe the same
				// snapshot of preferences.
				if(show_indicators == null || last_readings == null) {
					show_indicators = new boolean[EnvironmentReadingTypes.count];
					last_readings = new float[EnvironmentReadingTypes.count];
					String pref;
					// One current time is shared by all types, so every type is judged against the
					// same instant.
					long current_time = System.currentTimeMillis(), last_time;
					for(int i = 0; i < EnvironmentReadingTypes.count; i++) {
						pref = MySharedPreferencesKeys.time_last_readings[i];
						// A missing time defaults to 0, which makes the age huge and keeps that
						// type's indicator hidden.
						last_time = prefs.getLong(pref, 0);
						pref = MySharedPreferencesKeys.last_readings[i];
						// A missing value defaults to NaN, which also hides the indicator.
						fillPrivateStaticIndicatorArraysAtIndex(i, current_time, last_time, prefs.getFloat(pref, Float.NaN));
					}
				}
			}
			return show_indicators;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	private static void fillPrivateStaticIndicatorArraysAtIndex(int index, long current_time, long last_time, float last_value) {
		//Last readings older than 26 hours are not used for indicators.
		if(current_time - last_time <= NumericConstants.time_interval_allowed_for_indicators) {
			last_readings[index] = last_value;
			// NaN or infinite stored values cannot give a meaningful difference, so the indicator
			// is turned off for them.
			if(!Float.isNaN(last_readings[index]) && !Float.isInfinite(last_readings[index])) {
				show_indicators[index] = true;
			}
			else {
				show_indicators[index] = false;
			}
		}
		else {
			// last_readings keeps its default 0 here, which getIndicatorType never uses because it
			// reads the value only where show_indicators is true.
			show_indicators[index] = false;
		}
	}
	
	private static float[] getLastReadings(SharedPreferences prefs) {
		read_lock.lock();
		try {
			//Since each time show_indicators is getting filled last_readings is also getting filled
			//this method does not have to actually fill last readings.
			synchronized(UtilityMethods.class) {
				if(last_readings == null) {
					getShowIndicators(prefs);
				}
			}
			return last_readings;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	private static int fillIntValueForUnit(String int_value_string) {
		// Null or unparseable strings give 0, the first unit, so a corrupt preference falls back
		// instead of failing; for example "2" gives 2 and "x" gives 0.
		int int_value = 0;
		try {
			int_value = Integer.parseInt(int_value_string);
		}
		catch(NumberFormatException ignored) {
		}
		return int_value;
	}
	
	private static int getIntValueTU(SharedPreferences prefs) {
		read_lock.lock();
		try {
			if(int_value_tu == null) {
				// The default "0" selects the first temperature unit when the preference was never
				// set; the parsed value is kept until refreshUnitChoices clears it.
				int_value_tu = fillIntValueForUnit(prefs.getString("pref_temperature_units", "0") );
			}
			return int_value_tu;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	private static int getIntValuePU(SharedPreferences prefs) {
		read_lock.lock();
		try {
			if(int_value_pu == null) {
				int_value_pu = fillIntValueForUnit(prefs.getString("pref_pressure_units", "0") );
			}
			return int_value_pu;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	private static int getIntValueAHU(SharedPreferences prefs) {
		read_lock.lock();
		try {
			if(int_value_ahu == null) {
				int_value_ahu = fillIntValueForUnit(prefs.getString("pref_absol_hum_units", "0") );
			}
			return int_value_ahu;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	private static int getIntValueMRU(SharedPreferences prefs) {
		read_lock.lock();
		try {
			if(int_value_mru == null) {
				int_value_mru = fillIntValueForUnit(prefs.getString("pref_mixing_ratio_units", "0") );
			}
			return int_value_mru;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	private static int getIntValueELEU(SharedPreferences prefs) {
		read_lock.lock();
		try {
			if(int_value_eleu == null) {
				int_value_eleu = fillIntValueForUnit(prefs.getString("pref_elevation_units", "0") );
			}
			return int_value_eleu;
		}
		finally {
			read_lock.unlock();
		}
	}
	
	public static String[] getDefaultNotificationsValues(Resources res) {
		// Unlike the locked caches, this one is not cleared by
		// refreshAllRelevantPrivateStaticFields, so it lasts for the life of the process.
		if(default_notifications_values == null) {
			default_notifications_values = res.getStringArray(R.array.default_notifications_values);
		}
		return default_notifications_values;
	}
	
	public static AppWidgetHost getAppWidgetHost(Context ctx) {
		if(app_widget_host == null) {
			// Built from the application context so the cached host does not hold on to the
			// calling activity.
			app_widget_host = new AppWidgetHost(ctx.getApplicationContext(), app_widget_host_id);
		}
		return app_widget_host;
	}
	
	public static AppWidgetManager getAppWidgetManager(Context ctx) {
		if(app_widget_manager == null) {
			// Cached after the first lookup; later calls ignore the passed context and return the
			// same manager.
			app_widget_manager = AppWidgetManager.getInstance(ctx.getApplicationContext());
		}
		return app_widget_manager;
	}
	
	public static LocationManager getLocationManager(Context ctx) {
		if(location_manager == null) {
			// Later calls ignore ctx and return the cached service.
			location_manager = (LocationManager) ctx.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
		return location_manager;
	}
	
	/**
	 * Synchronized on the class, the same monitor used by getRecords and getShowIndicators, so the
	 * table is built once even when several threads convert values at the same time.
	 */
	private static synchronized double[][] getTempConversionArray(Resources res) {
		if(temp_conversion_array == null) {
			String[] conversion_array_multiplier = res.getStringArray(R.array.temp_conversion_array_multiplier);
			String[] conversion_array_constant = res.getStringArray(R.array.temp_conversion_array_constant);
			// The row count comes from the multiplier array; in each row, an entry that fails to
			// parse or is out of range, and any entry after it in that row, stays 0.0.
			int size_conv_array = conversion_array_multiplier.length;
			temp_conversion_array = new double[size_conv_array][2];
			for(int i = 0; i < size_conv_array; i++) {
				try {
					temp_conversion_array[i][0] = Double.parseDouble( conversion_array_multiplier[i] );
					temp_conversion_array[i][1] = Double.parseDouble( conversion_array_constant[i] );
				}
				catch(Exception e) {
					
				}
			}
		}
		return temp_conversion_array;
	}
	
	private static synchronized double[] getPressureConversionArray(Resources res) {
		if(pressure_conversion_array == null) {
			String[] conversion_array_multiplier = res.getStringArray(R.array.pressure_conversion_array_multiplier);
			int size_conv_array = conversion_array_multiplier.length;
			pressure_conversion_array = new double[size_conv_array];
			for(int i = 0; i < size_conv_array; i++) {
				try {
					// A failed parse leaves that multiplier at 0.0, so every value in that unit
					// converts to 0.
					pressure_conversion_array[i] = Double.parseDouble( conversion_array_multiplier[i] );
				}
				catch(Exception e) {
					
				}
			}
		}
		return pressure_conversion_array;
	}
	
	private static synchronized double[] getAbsolHumMixingRatioConversionArray(Resources res) {
		if(absol_hum_mixing_ratio_conversion_array == null) {
			String[] conversion_array_multiplier = res.getStringArray(R.array.absol_hum_mixing_ratio_conversion_array_multiplier);
			int size_conv_array = conversion_array_multiplier.length;
			absol_hum_mixing_ratio_conversion_array = new double[size_conv_array];
			for(int i = 0; i < size_conv_array; i++) {
				try {
					absol_hum_mixing_ratio_conversion_array[i] = Double.parseDouble( conversion_array_multiplier[i] );
				}
				catch(Exception e) {
					
				}
			}
		}
		return absol_hum_mixing_ratio_conversion_array;
	}
	
	private static synchronized double[] getElevationConversionArray(Resources res) {
		if(elevation_conversion_array == null) {
			String[] conversion_array_multiplier = res.getStringArray(R.array.elevation_conversion_array_multiplier);
			int size_conv_array = conversion_array_multiplier.length;
			elevation_conversion_array = new double[size_conv_array];
			for(int i = 0; i < size_conv_array; i++) {
				try {
					elevation_conversion_array[i] = Double.parseDouble( conversion_array_multiplier[i] );
				}
				catch(Exception e) {
					
				}
			}
		}
		return elevation_conversion_array;
	}
	
	private static String[] getAdditionalColors(Resources res) {
		if(additional_colors == null) {
			// Like the other unlocked caches, this one is not reset by
			// refreshAllRelevantPrivateStaticFields.
			additional_colors = res.getStringArray(R.array.additional_colors);
		}
		return additional_colors;
	}
	
	public static void refreshAllRelevantPrivateStaticFields() {
		write_lock.lock();
		try {
			// Each field set to null here is reloaded from preferences or resources the next time
			// its getter runs, so call this after the user changes units, records or indicator
			// data.
			records = null;
			pref_notifications_when_entries = null;
			moon_phase_names = null;
			refreshPrivateStaticUnitStringsFields();
			refreshPrivateStaticIndicatorFields();
			refreshUnitChoices();
		}
		finally {
			try {
				write_lock.unlock();
			} catch (IllegalMonitorStateException ignored) {
			}
		}
	}
	
	private static void refreshPrivateStaticUnitStringsFields() {
		pref_temp_units_entries = null;
		pref_pressure_units_entries = null;
		pref_absol_hum_units_entries = null;
		pref_mixing_ratio_units_entries = null;
		pref_elevation_units_entries = null;
		illuminance_unit_entry = null;
		mag_field_unit_entry = null;
		rel_hum_unit_entry = null;
	}
	
	private static void refreshPrivateStaticIndicatorFields() {
		show_indicators = null;
		last_readings = null;
	}
	
	private static void refreshUnitChoices() {
		int_value_tu = null;
		int_value_pu = null;
		int_value_ahu = null;
		int_value_mru = null;
		int_value_eleu = null;
	}
	
	public static Intent getScreenshotShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// Declared as JPEG to match the format setScreenShot compresses to.
		shareIntent.setType("image/jpeg");
		shareIntent.putExtra(Intent.EXTRA_STREAM, URI_SCREENSHOT);
		return shareIntent;
	}
	
	public static boolean setScreenShot(View view, boolean timestamp_bottom_left, TextPaint textpaint, 
										float textsize, int edge_buffer_timestamp) {
		boolean success = false;
		// A view with zero width or height makes createBitmap throw before the try below, so that
		// exception reaches the caller instead of returning false.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Draws the view's current state at its own size, so the view must already be laid out.
		view.draw(canvas);
		if (bitmap != null) {
			if(timestamp_bottom_left) {
				// The stamp is drawn into the same bitmap in place, before it is compressed.
				bitmap = addTimestamp(bitmap, textpaint, textsize, edge_buffer_timestamp);
			}
			FileOutputStream out = null;
			try {
				File screenshot_dir = new File(StringConstants.directory);
				// mkdir creates only the last directory level and its result is ignored; if the
				// parent is missing, opening the stream throws and the method returns false.
				screenshot_dir.mkdir();
				File screenshot_file = new File(screenshot_dir, StringConstants.filename_screenshot);
				out = new FileOutputStream(screenshot_file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, NumericConstants.screenshot_quality, out);
				out.flush();
				// Syncing forces the bytes to storage before success is reported, so a share
				// started right after this call sees the whole file.
				out.getFD().sync();
				success = true;
			} 
			catch(Exception e) {
				
			}
			finally {
				if(out != null) {
					try {
						out.close();
					}
					catch(IOException ignored) {
						
					}
				}
				if(bitmap != null) {
					// The bitmap is recycled on every path, so it cannot be reused after this
					// call.
					bitmap.recycle();
				}
			}
		}
		return success;
	}
	
	private static Bitmap addTimestamp(Bitmap source, TextPaint textpaint, float textsize,
										int edge_buffer_timestamp) {
		Canvas canvas = new Canvas(source);
		// Short date and time of the moment the screenshot is saved.
		DateFormat format = Formatters.getSimpleDateFormatter(SimpleDateFormatterTypes.SHORT_DATE_SHORT_TIME);
		String text = format.format(new Date(System.currentTimeMillis()));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG |
				                Paint.DITHER_FLAG);
		// Paint.set copies every setting of textpaint, including its flags, so the flags passed to
		// the constructor are replaced; the text size is then overridden by textsize.
		paint.set(textpaint);
		paint.setTextSize(textsize);
		// x is the buffer from the left edge and y is the text baseline the same buffer above the
		// bottom; for example, height 800 and buffer 10 put the baseline at 790, so descenders
		// fall inside the buffer.
		canvas.drawText(text, edge_buffer_timestamp, (source.getHeight() - edge_buffer_timestamp), paint);
		return source;
	}
	
	private static int getIntValueForUnits(SharedPreferences prefs, EnvironmentReadingTypes type) {
		int int_value;
		// Maps each type to the unit choice of its group: the three temperature-like types share
		// one choice and the three altitude types share another.
		switch(type) {
			case TEMPERATURE:
			case DEW_POINT:
			case HEAT_INDEX:
				int_value = getIntValueTU(prefs);
				break;
			case PRESSURE:
				int_value = getIntValuePU(prefs);
				break;
			case RELATIVE_HUMIDITY:
			case ILLUMINANCE:
			case MAGNITUDE_MAG_FIELD:
				// These types have a single unit each, so index 0 always selects it.
				int_value = 0;
				break;
			case ABSOLUTE_HUMIDITY:
				int_value = getIntValueAHU(prefs);
				break;
			case MIXING_RATIO:
				int_value = getIntValueMRU(prefs);
				break;
			case BARO_ALTITUDE:
			case GPS_ALTITUDE:
			case DENSITY_ALTITUDE:
				int_value = getIntValueELEU(prefs);
				break;
			// Any type not listed uses unit index 0.
			default:
				int_value = 0;
		}
		return int_value;
	}
	
	public static double getConvertedValue(SharedPreferences prefs, Resources res, EnvironmentReadingTypes type,
											double raw_sensor_value) {
		double converted_value = Double.NaN;
		try {
			// The same index selects a row of the conversion table here and an entry of the unit
			// label arrays in getUnit, so a value and its label agree.
			int index = getIntValueForUnits(prefs, type);
			switch(type) {
				// Linear conversion, multiplier times raw value plus constant; for example, a row
				// holding 2 and 1 would turn a raw 10 into 21.
				case TEMPERATURE:
				case DEW_POINT:
				case HEAT_INDEX:
					//Do not need to check for Double.isNaN() because if raw_sensor_value is NaN then
					//converted_value will also be NaN and since converted_value is already NaN no action needs to be taken.
					converted_value = (getTempConversionArray(res)[index][0] * raw_sensor_value) +
							getTempConversionArray(res)[index][1];
					break;
				case PRESSURE:
					// Multipliers only, so zero maps to zero in every pressure unit.
					converted_value = (raw_sensor_value * getPressureConversionArray(res)[index]);
					break;
				case RELATIVE_HUMIDITY:
				case ILLUMINANCE:
				case MAGNITUDE_MAG_FIELD:
					// Single-unit types pass through unchanged.
					converted_value = raw_sensor_value;
					break;
				case ABSOLUTE_HUMIDITY:
				case MIXING_RATIO:
					converted_value = (raw_sensor_value * getAbsolHumMixingRatioConversionArray(res)[index]);
					break;
				case BARO_ALTITUDE:
				case GPS_ALTITUDE:
				case DENSITY_ALTITUDE:
					converted_value = (raw_sensor_value * getElevationConversionArray(res)[index]);
					break;
			}
			
		}
		catch(Exception ignored) {
			
		}
		// An out-of-range unit index or an unreadable table is caught and gives NaN; a type not
		// listed in the switch also gives NaN.
		return converted_value;
	}
	
	public static String getTitle(Resources res, EnvironmentReadingTypes type) {
		String title = "";
		// An unlisted type leaves the title empty.
		switch(type) {
			case TEMPERATURE:
				title = res.getString(R.string.temperature);
				break;
			case PRESSURE:
				title = res.getString(R.string.pressure);
				break;
			case RELATIVE_HUMIDITY:
				title = res.getString(R.string.relative_humidity);
				break;
			case ABSOLUTE_HUMIDITY:
				title = res.getString(R.string.absolute_humidity);
				break;
			case DEW_POINT:
				title = res.getString(R.string.dew_point);
				break;
			case MIXING_RATIO:
				title = res.getString(R.string.mixing_ratio);
				break;
			case HEAT_INDEX:
				title = res.getString(R.string.heat_index);
				break;
			case ILLUMINANCE:
				title = res.getString(R.string.illuminance);
				break;
			case MAGNITUDE_MAG_FIELD:
				title = res.getString(R.string.magnetic_field);
				break;
			case BARO_ALTITUDE:
				title = res.getString(R.string.barometric_altitude);
				break;
			case GPS_ALTITUDE:
				title = res.getString(R.string.gps_altitude);
				break;
			case DENSITY_ALTITUDE:
				title = res.getString(R.string.density_altitude);
				break;
		}
		return title;
	}
	
	public static String getUnit(SharedPreferences prefs, Resources res, EnvironmentReadingTypes type) {
		String unit = "";
		try {
			int index = getIntValueForUnits(prefs, type);
			switch(type) {
				case TEMPERATURE:
				case DEW_POINT:
				case HEAT_INDEX:
					// getIntValueForUnits gives index 0 for the three single-unit types, so the
					// index matters only for types with a unit choice.
					unit = getPrefTempUnitsEntries(res)[index];
					break;
				case PRESSURE:
					unit = getPrefPressureUnitsEntries(res)[index];
					break;
				case RELATIVE_HUMIDITY:
					unit = getRelHumUnitEntry(res);
					break;
				case ABSOLUTE_HUMIDITY:
					unit = getPrefAbsolHumUnitsEntries(res)[index];
					break;
				case MIXING_RATIO:
					unit = getPrefMixingRatioUnitsEntries(res)[index];
					break;
				case ILLUMINANCE:
					unit = getIlluminanceUnitEntry(res);
					break;
				case MAGNITUDE_MAG_FIELD:
					unit = getMagFieldUnitEntry(res);
					break;
				case BARO_ALTITUDE:
				case GPS_ALTITUDE:
				case DENSITY_ALTITUDE:
					unit = getPrefElevationUnitsEntries(res)[index];
					break;
			}
		}	
		catch(Exception e) {
			
		}
		// An out-of-range unit index leaves the unit empty, and getFormattedValueAndUnit then ends
		// with a trailing space.
		return unit;
	}
	
	public static DecimalFormat getFormatter(SharedPreferences prefs, EnvironmentReadingTypes type) {
		int int_value = getIntValueForUnits(prefs, type);
		DecimalFormat formatter;
		// The formatter depends on both the type and its stored unit choice: unit choice 1 for
		// absolute humidity or mixing ratio gets scientific notation, pressure unit 3 gets three
		// decimals, and everything else gets two.
		if((type == EnvironmentReadingTypes.ABSOLUTE_HUMIDITY || type == EnvironmentReadingTypes.MIXING_RATIO) && int_value == 1) {
			formatter = Formatters.getDecimalFormatter(Enums.DecimalFormatterTypes.SCIENTIFIC_NOTATION);
		}
		else if(int_value == 3 && type == EnvironmentReadingTypes.PRESSURE) {
			formatter = Formatters.getDecimalFormatter(Enums.DecimalFormatterTypes.THREE_DECIMAL);
		}
		else {
			formatter = Formatters.getDecimalFormatter(Enums.DecimalFormatterTypes.TWO_DECIMAL);
		}
		return formatter;
	}
	
	public static String getFormattedValue(DecimalFormat formatter, double value) {
		String formatted_value = "";
		if(formatter != null) {
			// U+200E is the left-to-right mark; the prefix keeps the number and its sign in order
			// inside right-to-left text. A null formatter gives an empty string.
			formatted_value = "\u200e" + formatter.format(value);
		}
		return formatted_value;
	}
	
	public static String getFormattedValue(SharedPreferences prefs, EnvironmentReadingTypes type, double value) {
		return getFormattedValue(getFormatter(prefs, type), value);
	}
	
	public static String getFormattedValueAndUnit(SharedPreferences prefs, Resources res, EnvironmentReadingTypes type,
													double value, boolean convert) {
		// convert is false when the caller already has a value in display units; the unit label is
		// appended in both cases, after one space.
		String value_and_unit =  getFormattedValue(prefs, type, (convert ? getConvertedValue(prefs, res, type, value) : value) ) +
				" " + getUnit(prefs, res, type);
		return value_and_unit;
	}
	
	public static IndicatorTypes getIndicatorType(SharedPreferences prefs, EnvironmentReadingTypes type,
													double raw_sensor_value) {
		IndicatorTypes return_type = null;
		int index = type.getIndex();
		// No indicator is given when the type's last reading is stale or unusable or when the new
		// value is NaN; the result is then null and no symbol is appended.
		if( getShowIndicators(prefs)[index] && !Double.isNaN(raw_sensor_value) ) {
			// The new value is compared with the last stored reading before any unit conversion.
			double diff = raw_sensor_value - getLastReadings(prefs)[index];
			double delta;
			//limit for altitudes is rising when more than 0.3 m and falling when less than -0.3 m
			if( type.isAltitudeType() ) {
				delta = NumericConstants.delta_altitude_indicators;
			}
			//limit for everything else is rising when more than 0.01 units greater and falling
			//when more than 0.01 units lesser
			else {
				delta = NumericConstants.delta_default_indicators;
			}
			// Both comparisons are strict, so with a delta d a diff of 2d is RISING, a diff of -2d
			// is FALLING, and a diff of exactly d or -d is STEADY.
			if(diff > delta) {
				return_type = IndicatorTypes.RISING;
			}
			else if(diff < -delta) {
				return_type = IndicatorTypes.FALLING;
			}
			//If diff is equal to exactly the delta then the arrow is considered to mean steady
			else {
				return_type = IndicatorTypes.STEADY;
			}
		}
		return return_type;
	}
	
	//The below method processes a reading by converting the reading to the user's preferred units;
	//then properly formatting the reading; then putting the reading together with the proper unit symbol;
	//then putting the reading, the unit symbol and a string indicating increase or decrease 
	//(compared to a previous reading) into one string.
	public static String getFormattedAndConvertedValueAndUnitAndIndicator(SharedPreferences prefs, Resources res, EnvironmentReadingTypes type,
																			double raw_sensor_value) {
		return getFormattedAndConvertedValueAndUnitAndIndicator(prefs, res, type, raw_sensor_value,
																getIndicatorType(prefs, type, raw_sensor_value));
	}
	
	//Same as the method above, but uses an indicator type passed in by the caller.
	public static String getFormattedAndConvertedValueAndUnitAndIndicator(SharedPreferences prefs, Resources res, EnvironmentReadingTypes type,
																			double raw_sensor_value, IndicatorTypes indicator_type) {
		String value_and_unit_and_indicator = getFormattedValueAndUnit(prefs, res, type, raw_sensor_value, true);
		if(indicator_type != null) {
			// A null indicator type adds nothing, so the string ends at the unit.
			value_and_unit_and_indicator += " " + indicator_type.getUnicodeIndicator();
		}
		return value_and_unit_and_indicator;
	}
	
	public static double getAbsoluteHumidity(double raw_ambient_temp, double raw_rel_hum) {
		// The divisor adds 273.15 to the temperature to turn Celsius into kelvin, so the inputs
		// are expected in Celsius and percent; the result grows linearly with raw_rel_hum.
		double absol_hum = 13.244704 * raw_rel_hum * Math.exp( (NumericConstants.m_cons * raw_ambient_temp) / (NumericConstants.T_n + raw_ambient_temp) )
							/ (273.15 + raw_ambient_temp);
		return absol_hum;
	}
	
	public static double getDewPoint(double raw_ambient_temp, double raw_rel_hum) {
		// At 100 percent humidity the log term is 0 and the formula gives back the air temperature
		// exactly; at 0 percent the log is negative infinity and the result is NaN.
		double dew_point_pre_calc = Math.log(raw_rel_hum / 100) + ( (NumericConstants.m_cons * raw_ambient_temp) / (NumericConstants.T_n + raw_ambient_temp) );
		double dew_point = (NumericConstants.T_n * dew_point_pre_calc) / (NumericConstants.m_cons - dew_point_pre_calc);
		return dew_point;
	}
	
	public static double getMixingRatio(double raw_ambient_temp, double raw_pressure, double raw_rel_hum) {
		// 0.0611 times the humidity in percent equals 6.11 times the humidity fraction, the same
		// base factor getDensityAltitude uses, so raw_pressure must be in the same pressure unit;
		// a pressure equal to this value divides by zero.
		double mixing_ratio_pre_calc = 0.0611 * raw_rel_hum *
										Math.exp( (NumericConstants.m_cons * raw_ambient_temp) / (NumericConstants.T_n + raw_ambient_temp) );
		//Value of mixing ratio in grams per kilogram:
		double mixing_ratio = (622 * mixing_ratio_pre_calc) /
								(raw_pressure - mixing_ratio_pre_calc);
		return mixing_ratio;
	}
	
	public static double getHeatIndex(double raw_ambient_temp, double raw_rel_hum) {
		double heat_index = raw_ambient_temp;
		// Below 26.67 the regression is not used and the temperature is returned unchanged; for
		// example, 25 returns 25.
		if(raw_ambient_temp >= 26.67) {
			heat_index = -8.7847 
						 + 
						 1.6114 * raw_ambient_temp 
						 +
						 2.3385 * raw_rel_hum
						 - 
						 0.1461 * raw_ambient_temp * raw_rel_hum
						 -
						 0.0123 * raw_ambient_temp * raw_ambient_temp
						 -
						 0.0164 * raw_rel_hum * raw_rel_hum
						 +
						 0.0022117 * raw_ambient_temp * raw_ambient_temp * raw_rel_hum
						 +
						 0.00072546 * raw_ambient_temp * raw_rel_hum * raw_rel_hum
						 -
						 0.000003582 * raw_ambient_temp * raw_ambient_temp * raw_rel_hum * raw_rel_hum;
			// Low-humidity correction: at 35 and 10 percent, 1.8 x 35 - 63 is 0, the root is 1,
			// and 0.13889 x 3 x 1 takes about 0.417 off the regression result.
			if(raw_rel_hum < 13 && raw_ambient_temp > 26.67 && raw_ambient_temp < 44.44) {
				heat_index -= 0.1388888888889 * ( 13 - raw_rel_hum ) * 
						 Math.sqrt(1 - ( Math.abs( 1.8 * raw_ambient_temp - 63 ) ) / 17 );
			}
			else if(raw_rel_hum > 85 && raw_ambient_temp > 26.67 && raw_ambient_temp < 30.56) {
				// High-humidity correction: at 28 and 95 percent it adds 0.05556 x 10 x (11 -
				// 10.08), about 0.511.
				heat_index += 0.055555555556 * ( raw_rel_hum - 85 ) * ( 11 - 0.36 * raw_ambient_temp );
			}
		}
		return heat_index;
	}
	
	public static double getAltimeterSetting(double raw_pressure, double elevation) {
		// At elevation 0 the inner term is raw_pressure raised to alt_c1, so the result is
		// raw_pressure raised to alt_c1 times alt_c1_inv.
		double param = Math.pow( Math.pow(raw_pressure, NumericConstants.alt_c1) + NumericConstants.alt_c2 * elevation,
									NumericConstants.alt_c1_inv );
		return param;
	}
	
	public static double getBaroAltitude(double reference_pressure, double raw_pressure) {
		double altitude = 0;
		try {
			// SensorManager.getAltitude takes floats, so both pressures are narrowed first; equal
			// pressures give an altitude of 0.
			float reference_pressure_float = (float)reference_pressure;
			float raw_pressure_float = (float)raw_pressure;
			altitude = SensorManager.getAltitude(reference_pressure_float, raw_pressure_float);
		}
		catch(Exception e) {
			
		}
		return altitude;
	}
	
	public static double getDensityAltitude(double raw_ambient_temp, double raw_pressure, double raw_rel_hum) {
		// The steps run in order: dew point, then vapour pressure at that dew point, then virtual
		// temperature in kelvin, then density altitude from the ratio of pressure to virtual
		// temperature.
		double dew_point = getDewPoint(raw_ambient_temp, raw_rel_hum);
		double vapor_pressure = 6.11 * Math.exp( ( NumericConstants.m_cons * dew_point ) / 
												( NumericConstants.T_n + dew_point ) );
		// Moisture raises the temperature used: the larger the vapour pressure relative to
		// raw_pressure, the smaller the divisor and the higher the virtual temperature.
		double virtual_temp_K = ( 273.15 + raw_ambient_temp ) / 
								( 1 - 0.378 * ( vapor_pressure / raw_pressure ) );
		double density_alt = 44330.769230769230769230769230769 *
								( 1 - Math.pow( NumericConstants.dens_alt_c3 * raw_pressure / virtual_temp_K, NumericConstants.dens_alt_c2 ) );
		return density_alt;
	}
	
	public static double getMagnitudeOfVector(double x, double y, double z) {
		// Example: (3, 4, 0) gives 5.
		double magnitude = Math.sqrt( (x * x) + (y * y) + (z * z) );
		return magnitude;
	}
	
	public static double getSlope(double x1, double y1, double x2, double y2) {
		// Example: points (0, 1) and (2, 5) give 2; equal x values divide by zero and give
		// infinity, or NaN when the y values are equal too.
		double slope = (y2 - y1) / (x2 - x1);
		return slope;
	}
	
	public static double getConstantForLineEquation(double slope, double x1, double y1) {
		// With the example above, slope 2 and point (0, 1) give 1, so the line is y = 2x + 1.
		double constant = y1 - (slope*x1);
		return constant;
	}
	
	//Method returns true if a record has been set. This makes no assumptions about needing to do more work
	//in the requesting method after setRecord is finished.
	//It is up to the caller to do whatever work they think is necessary for that case.
	public static boolean setRecord(SharedPreferences prefs, Editor editor, EnvironmentReadingTypes type,
										double current_raw_value_double, long time) {
		boolean record_set = false;
		//Check for isInfinite and not for isNaN because if current_raw_value
		//happens to be NaN then neither of the two if statements will be executed and therefore no records
		//will have been set so we are losing nothing by casting a NaN value to a float.
		if(!Double.isInfinite(current_raw_value_double)) {
			float current_raw_value = (float) current_raw_value_double;
			int index_max;
			try {
				// Each type owns two adjacent slots: for a type index of 3 the maximum is slot 6
				// and the minimum is slot 7.
				index_max = type.getIndex() * 2;
			}
			catch(Exception e) {
				return record_set;
			}
			try {
				// getRecords loads the records from preferences on first use, so this comparison
				// always has a baseline to compare against.
				if( current_raw_value > getRecords(prefs)[index_max] ) {
					setRecord(current_raw_value, index_max);
					// Only the editor is changed here; the caller must apply or commit it for the
					// new record and its time to persist.
					editor.putFloat(MySharedPreferencesKeys.records[index_max], getRecords(prefs)[index_max]);
					editor.putLong(MySharedPreferencesKeys.records_times[index_max], time);
					// Both the maximum and the minimum branch can set a record in one call, as
					// happens for the first reading of a type.
					record_set = true;
				}
			}
			//Since getRecords can possibly return null (not likely but yes possible), a null
			//pointer exception needs to be caught.
			catch(Exception e) {
			
			}
			int index_min = index_max + 1;
			try {
				if( current_raw_value < getRecords(prefs)[index_min] ) {
					setRecord(current_raw_value, index_min);
					editor.putFloat(MySharedPreferencesKeys.records[index_min], getRecords(prefs)[index_min]);
					editor.putLong(MySharedPreferencesKeys.records_times[index_min], time);
					record_set = true;
				}
			}
			//Since getRecords can possibly return null (not likely but yes possible), a null
			//pointer exception needs to be caught.
			catch(Exception e) {
			
			}
		}
		return record_set;
	}
	
	public static int deleteRawSensorData(Context ctx, SortedSet<EnvironmentReadingTypes> types) {
		// Holding the write files lock keeps getRawSensorData from reading a file while it is
		// being deleted.
		write_files_lock.lock();
		int count = 0;
		try {
			if(types != null) {
				for(EnvironmentReadingTypes type : types) {
					try {
						// deleteFile returns false for a file that does not exist, so count is
						// only the number of files actually removed.
						if(ctx.deleteFile(type.getEnglishFileName())) {
							count++;
						}
					}
					catch(Exception ignored) {
						
					}
				}
			}
			// Every cached list is dropped, not only those of the deleted types, so every type is
			// read from its file again next time.
			refreshRawSensorData(false);
		}
		finally {
			try {
				write_files_lock.unlock();
			} catch (IllegalMonitorStateException ignored) {
			}
		}
		return count;
	}
	
	//Method returns true if successful.
	public static boolean saveRawSensorData(Context ctx, List<Reading> raw_sensor_data, String filename) {
		write_files_lock.lock();
		boolean saved = false;
		try {
			// A null filename, a null list or an empty list writes nothing and returns false, so
			// an existing file is never replaced by an empty one.
			if(filename != null && raw_sensor_data != null) {
				if(raw_sensor_data.size() > 0) {
					FileOutputStream fos = null; 
					ObjectOutputStream out = null;
					try {
						// MODE_PRIVATE replaces any earlier file of that name with the whole list.
						fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
						out = new ObjectOutputStream(fos);
						// The raw_sensor_data cache is not updated here; readers see the new file
						// only after passing get_fresh_raw_sensor_data or after the cache is
						// reset.
						out.writeObject(raw_sensor_data);
						saved = true;
					}
					catch(IOException ignored) {
						
					}
					finally {
						// The object stream is closed first, which flushes its buffered data into
						// the file stream before that is closed.
						if(out != null) {
							try {
								out.close();
							}
							catch(IOException e) {
								
							}
						}
						if(fos != null) {
							try {
								fos.flush();
							}
							catch(IOException e) {
								
							}
							try {
								fos.close();
							}
							catch(IOException e) {
								
							}
						}
					}
				}
			}
		}
		finally {
			try {
				write_files_lock.unlock();
			} catch (IllegalMonitorStateException ignored) {
			}
		}
		return saved;
	}
	
	//Saves readings imported from the free version, whose files hold lists of lists of lists of
	//{time in epoch milliseconds, raw value} String arrays. The flattened readings are sorted by time,
	//oldest first, as every reader of the data files expects. Returns true if successful.
	public static boolean saveRawSensorData(Context ctx, ArrayList<ArrayList<ArrayList<String[]>>> free_sensor_data,
											String filename) {
		List<Reading> readings = null;
		if(free_sensor_data != null) {
			readings = new ArrayList<Reading>();
			for(ArrayList<ArrayList<String[]>> outer : free_sensor_data) {
				for(ArrayList<String[]> inner : outer) {
					for(String[] reading : inner) {
						// A malformed number throws NumberFormatException out of this method
						// before any file is written.
						readings.add(new Reading(Long.parseLong(reading[0]), Float.parseFloat(reading[1])));
					}
				}
			}
			Collections.sort(readings, new Comparator<Reading>() {
				@Override
				public int compare(Reading r1, Reading r2) {
					// Compares explicitly rather than subtracting, so times far apart cannot
					// overflow an int result.
					return r1.time < r2.time ? -1 : (r1.time == r2.time ? 0 : 1);
				}
			});
		}
		// A null input passes a null list on, which saves nothing and returns false.
		return saveRawSensorData(ctx, readings, filename);
	}
	
	public static List<Reading> getRawSensorData(Context ctx, EnvironmentReadingTypes type,
													boolean get_fresh_raw_sensor_data) {
		read_files_lock.lock();
		try {
			int index = type.getIndex();
			// The file is read only when the slot for that type is empty or a fresh read is
			// requested.
			if(raw_sensor_data.get(index) == null || get_fresh_raw_sensor_data) {
				FileInputStream fis = null;
				ObjectInputStream in = null;
				try {
					// Each type has its own file named by getEnglishFileName, the same name that
					// deleteRawSensorData removes.
					fis = ctx.openFileInput(type.getEnglishFileName());
					in = new ObjectInputStream(fis);
					//The file is expected to hold the ArrayList written by saveRawSensorData.
					raw_sensor_data.set(index, (ArrayList<Reading>) in.readObject() );
				}
				catch(FileNotFoundException e) {

				}
				catch(StreamCorruptedException e) {

				}
				catch(IOException e) {

				}
				catch(ClassNotFoundException e) {

				}
				finally {
					// On any failure the slot keeps its previous content, which may be null, and
					// the caller receives that.
					if(fis != null) {
						try {
							fis.close();
						}
						catch(IOException e) {
							
						}
					}
					if(in != null) {
						try {
							in.close();
						}
						catch(IOException e) {
							
						}
					}
				}
			}
			// The cached list itself is returned, so any change a caller makes to it shows up for
			// later callers of this type.
			return raw_sensor_data.get(index);
		}
		finally {
			read_files_lock.unlock();
		}
	}
	
	private static List<Reading> getConvertedSensorData(SharedPreferences prefs, Resources res,
														List<Reading> raw_sensor_data, EnvironmentReadingTypes type) {
		List<Reading> converted_sensor_data = null;
		// Null or empty input returns null rather than an empty list.
		if(raw_sensor_data != null && raw_sensor_data.size() > 0) {
			converted_sensor_data = new ArrayList<Reading>();
			for(Reading reading : raw_sensor_data) {
				try {
					// Each reading keeps its time and gets a converted value narrowed to float; a
					// failed conversion gives NaN instead of dropping the reading.
					converted_sensor_data.add( new Reading(reading.time, (float)getConvertedValue(prefs, res, type, reading.value)) );
				}
				catch(Exception ignored) {
					
				}
			}
		}
		return converted_sensor_data;
	}
	
	public static List<Reading> getConvertedSensorData(Context ctx, SharedPreferences prefs, Resources res,
														EnvironmentReadingTypes type, boolean get_fresh_raw_sensor_data) {
		// Reads or reuses the cached raw list and then converts a new copy, so the cache itself
		// stays in raw units.
		return getConvertedSensorData(prefs, res, getRawSensorData(ctx, type, get_fresh_raw_sensor_data), type);
	}
	
	public static boolean isAtLeastOneBackgroundReadingEnabledAndAssociatedSensorAvailable(Context ctx, SharedPreferences prefs) {
		boolean at_least_one_enabled = false;
		// The availability array is indexed in the same order as the background reading preference
		// keys for the first number_of_sensors_used slots.
		boolean[] sensor_available_on_device = EnvironmentSensorsProvider.getWhichSensorsAreAvailableOnTheDevice(ctx);
		for(int i = 0; i < EnvironmentSensorsProvider.number_of_sensors_used; i++) {
			// A sensor's background readings count as enabled when its preference was never set.
			if( prefs.getBoolean(MySharedPreferencesKeys.pref_bg_readings[i], true) &&
					sensor_available_on_device[i] ) {
				at_least_one_enabled = true;
				break;
			}
		}
		if(!at_least_one_enabled) {
			// GPS altitude is checked only when no sensor qualified, and unlike the sensors its
			// preference defaults to off.
			if( prefs.getBoolean(MySharedPreferencesKeys.pref_bg_readings[ElevationProvider.INDEX_GPS_ALTITUDE_BG_READING],
									false) &&
								ElevationProvider.isThereAGPSProviderAvailableOnTheDeviceAndDoesItSupportAltitude(ctx) ) {
				at_least_one_enabled = true;
			}
		}
		return at_least_one_enabled;
	}
	
	public static int getCurrentNumberOfEnabledWidgets(Context ctx) {
		int widgets = 0;
		// Adds the widget ids of every provider class under the first package name, then those of
		// one provider under the second package name.
		for(LegacyWidgetProviderTypes type : LegacyWidgetProviderTypes.values()) {
			widgets += getAppWidgetManager(ctx).getAppWidgetIds( new ComponentName(
																StringConstants.application_package_name,
																type.getClassName() ) ).length;
		}
		widgets += getAppWidgetManager(ctx).getAppWidgetIds( new ComponentName(
														StringConstants.application_package_name_pro,
														StringConstants.widget_provider_pro_new_class_name ) ).length;
		return widgets;
	}
	
	public static boolean isOngoingNotificationEnabled(SharedPreferences prefs) {
		return prefs.getBoolean("pref_ongoing_notification_enable", false);
	}
	
	public static long getIntervalTimeForBackgroundReadings(SharedPreferences prefs) {
		// Code "2" and any unknown value both give one hour.
		String time_interval_setting = prefs.getString("pref_graph_interval", "2");
		long interval_time;
		if( "0".equals(time_interval_setting) ) {
			interval_time = NumericConstants.fifteen_minutes;
		}
		else if( "1".equals(time_interval_setting) ) {
			interval_time = NumericConstants.thirty_minutes;
		}
		else if( "3".equals(time_interval_setting) ) {
			interval_time = NumericConstants.three_hours;
		}
		else if( "4".equals(time_interval_setting) ) {
			interval_time = NumericConstants.six_hours;
		}
		else if( "5".equals(time_interval_setting) ) {
			interval_time = NumericConstants.twelve_hours;
		}
		else if( "6".equals(time_interval_setting) ) {
			interval_time = NumericConstants.one_day;
		}
		else {
			interval_time = NumericConstants.one_hour;
		}
		return interval_time;
	}
	
	public static long getIntervalTimeForWidgetReadings(SharedPreferences prefs) {
		// Same scheme as the background interval with different steps; code "7" selects
		// INTERVAL_TIME_INFINITY_HOURS, and "2" or any unknown value gives one hour.
		String time_interval_setting = prefs.getString("pref_widget_interval", "2");
		long interval_time;
		if( "0".equals(time_interval_setting) ) {
			interval_time = NumericConstants.fifteen_minutes;
		}
		else if( "1".equals(time_interval_setting) ) {
			interval_time = NumericConstants.thirty_minutes;
		}
		else if( "3".equals(time_interval_setting) ) {
			interval_time = NumericConstants.one_and_a_half_hours;
		}
		else if( "4".equals(time_interval_setting) ) {
			interval_time = NumericConstants.two_hours;
		}
		else if( "5".equals(time_interval_setting) ) {
			interval_time = NumericConstants.three_hours;
		}
		else if( "6".equals(time_interval_setting) ) {
			interval_time = NumericConstants.six_hours;
		}
		else if( "7".equals(time_interval_setting) ) {
			interval_time = NumericConstants.INTERVAL_TIME_INFINITY_HOURS;
		}
		else {
			interval_time = NumericConstants.one_hour;
		}
		return interval_time;
	}
	
	public static float getScaleFromPercent(String string_percent) {
		int percent = 0;
		try {
			percent = Integer.parseInt(string_percent);
		}
		catch(NumberFormatException ignored) {
			
		}
		// Example: "25" gives 1.25, "-10" gives 0.9, and null or "abc" gives 1.0.
		return 1 + ((float)percent / 100);
	}
	
	public static EnvironmentReadingTypes getTemperatureOtherTypeFromStringCode(String code) {
		EnvironmentReadingTypes return_type = null;
		// The codes are the pref_temperature_other values read by
		// getEnvironmentReadingTypeFromMainScreenCompartmentType; any other code gives null.
		if( "0".equals(code) ) {
			return_type = EnvironmentReadingTypes.TEMPERATURE;
		}
		else if( "1".equals(code) ) {
			return_type = EnvironmentReadingTypes.ILLUMINANCE;
		}
		else if( "2".equals(code) ) {
			return_type = EnvironmentReadingTypes.MAGNITUDE_MAG_FIELD;
		}
		return return_type;
	}
	
	public static EnvironmentReadingTypes getTemperatureOtherTypeFromIntCode(int code) {
		// Example: 1 becomes "1" and gives ILLUMINANCE.
		return getTemperatureOtherTypeFromStringCode( Integer.toString(code) );
	}
	
	public static int getTemperatureOtherIndexOfType(EnvironmentReadingTypes type) {
		// Reverse of the code mapping: the returned index equals the code, and types outside this
		// group give -1.
		int index = -1;
		switch(type) {
			case TEMPERATURE:
				index = 0;
				break;
			case ILLUMINANCE:
				index = 1;
				break;
			case MAGNITUDE_MAG_FIELD:
				index = 2;
				break;
			default:
		}
		return index;
	}
	
	public static EnvironmentReadingTypes getPressureAltitudeTypeFromStringCode(String code) {
		EnvironmentReadingTypes return_type = null;
		// Codes 0 to 3 select pressure and the three altitude types;
		// getPressureAltitudeIndexOfType returns the same numbers for the reverse lookup.
		if( "0".equals(code) ) {
			return_type = EnvironmentReadingTypes.PRESSURE;
		}
		else if( "1".equals(code) ) {
			return_type = EnvironmentReadingTypes.BARO_ALTITUDE;
		}
		else if( "2".equals(code) ) {
			return_type = EnvironmentReadingTypes.GPS_ALTITUDE;
		}
		else if( "3".equals(code) ) {
			return_type = EnvironmentReadingTypes.DENSITY_ALTITUDE;
		}
		return return_type;
	}
	
	public static EnvironmentReadingTypes getPressureAltitudeTypeFromIntCode(int code) {
		return getPressureAltitudeTypeFromStringCode( Integer.toString(code) );
	}
	
	public static int getPressureAltitudeIndexOfType(EnvironmentReadingTypes type) {
		int index = -1;
		switch(type) {
			case PRESSURE:
				index = 0;
				break;
			case BARO_ALTITUDE:
				index = 1;
				break;
			case GPS_ALTITUDE:
				index = 2;
				break;
			case DENSITY_ALTITUDE:
				index = 3;
				break;
			default:
		}
		return index;
	}
	
	public static EnvironmentReadingTypes getHumidityTypeFromStringCode(String code) {
		EnvironmentReadingTypes return_type = null;
		// Codes 0 to 4 select the five humidity-derived types; getHumidityIndexOfType returns the
		// same numbers for the reverse lookup, and any other code gives null.
		if( "0".equals(code) ) {
			return_type = EnvironmentReadingTypes.RELATIVE_HUMIDITY;
		}
		else if( "1".equals(code) ) {
			return_type = EnvironmentReadingTypes.ABSOLUTE_HUMIDITY;
		}
		else if( "2".equals(code) ) {
			return_type = EnvironmentReadingTypes.DEW_POINT;
		}
		else if( "3".equals(code) ) {
			return_type = EnvironmentReadingTypes.MIXING_RATIO;
		}
		else if( "4".equals(code) ) {
			return_type = EnvironmentReadingTypes.HEAT_INDEX;
		}
		return return_type;
	}
	
	public static EnvironmentReadingTypes getHumidityTypeFromIntCode(int code) {
		return getHumidityTypeFromStringCode( Integer.toString(code) );
	}
	
	public static int getHumidityIndexOfType(EnvironmentReadingTypes type) {
		int index = -1;
		switch(type) {
			case RELATIVE_HUMIDITY:
				index = 0;
				break;
			case ABSOLUTE_HUMIDITY:
				index = 1;
				break;
			case DEW_POINT:
				index = 2;
				break;
			case MIXING_RATIO:
				index = 3;
				break;
			case HEAT_INDEX:
				index = 4;
				break;
			default:
		}
		return index;
	}
	
	public static EnvironmentReadingTypes getEnvironmentReadingTypeFromMainScreenCompartmentType(SharedPreferences prefs, 
							ScreenCompartmentTypes main_screen_compartment) {
		EnvironmentReadingTypes return_type = null;
		String pref_type;
		// Only these three compartments map to a type; any other compartment gives null.
		switch(main_screen_compartment) {
			case TOP_LEFT:
				pref_type = prefs.getString("pref_temperature_other", "0");
				return_type = getTemperatureOtherTypeFromStringCode(pref_type);
				break;
			case MIDDLE:
				pref_type = prefs.getString("pref_pressure_altitude", "0");
				return_type = getPressureAltitudeTypeFromStringCode(pref_type);
				break;
			case BOTTOM_RIGHT:
				pref_type = prefs.getString("pref_humidity", "0");
				return_type = getHumidityTypeFromStringCode(pref_type);
				break;
			default:
		}
		return return_type;
	}
	
	private static String getPrefCodeForEnvironmentReadingTypeFromScreenCompartmentType(SharedPreferences prefs,
															ScreenCompartmentTypes screen_compartment,
															String[] pref_keys) {
		int index = screen_compartment.getIndex();
		// When the key is unset, the compartment's own index is used as the code, so by default
		// compartment index 2 shows type code 2.
		return prefs.getString( pref_keys[index], Integer.toString(index) );
	}
	
	public static EnvironmentReadingTypes getEnvironmentReadingTypeFromPressureAltitudeScreenCompartmentType(SharedPreferences prefs,
													ScreenCompartmentTypes pressure_screen_compartment) {
		return getPressureAltitudeTypeFromStringCode( getPrefCodeForEnvironmentReadingTypeFromScreenCompartmentType(
														prefs, pressure_screen_compartment, MySharedPreferencesKeys.ppasrcomps) );
	}
	
	public static EnvironmentReadingTypes getEnvironmentReadingTypeFromHumidityScreenCompartmentType(SharedPreferences prefs,
													ScreenCompartmentTypes humidity_screen_compartment) {
		return getHumidityTypeFromStringCode( getPrefCodeForEnvironmentReadingTypeFromScreenCompartmentType(
										prefs, humidity_screen_compartment, MySharedPreferencesKeys.phsrcomps) );
	}
	
	public static Class<?> getSubMainActivityClassFromEnvironmentReadingType(EnvironmentReadingTypes type) {
		Class<?> return_cls = null;
		// The groups follow the same three families as the code mappings: temperature and other,
		// pressure and altitude, and humidity.
		switch( type ) {
			case TEMPERATURE:
			case ILLUMINANCE:
			case MAGNITUDE_MAG_FIELD:
				return_cls = SubMainActivity1.class;
				break;
			case PRESSURE:
			case BARO_ALTITUDE:
			case GPS_ALTITUDE:
			case DENSITY_ALTITUDE:
				return_cls = SubMainActivity2.class;
				break;
			case RELATIVE_HUMIDITY:
			case ABSOLUTE_HUMIDITY:
			case DEW_POINT:
			case MIXING_RATIO:
			case HEAT_INDEX:
				return_cls = SubMainActivity3.class;
				break;
		}
		return return_cls;
	}
	
	//Even indexes hold maximum records and odd indexes hold minimum records.
	public static float getRecordDefaultValueBasedOnIndex(int index) {
		float f_default;
		// Example: index 4 is a maximum and defaults to negative infinity, so any finite reading
		// exceeds it; index 5 is a minimum and defaults to positive infinity.
		if(index % 2 == 0) {
			f_default = Float.NEGATIVE_INFINITY;
		}
		else {
			f_default = Float.POSITIVE_INFINITY;
		}
		return f_default;
	}
	
	public static float getBatteryTemperature(Context ctx, Handler handler) {
		float temperature = Float.NaN;
		// Registering a null receiver subscribes to nothing; it only returns the last sticky
		// battery broadcast, or null if there is none.
		Intent battery_info_intent = ctx.registerReceiver(null, intent_filter, null, handler);
		if(battery_info_intent != null) {
			int battery_temp_i = battery_info_intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
			// Integer.MIN_VALUE marks a missing extra, which leaves the result NaN.
			if(battery_temp_i != Integer.MIN_VALUE) {
				// The battery reports tenths of a degree Celsius, so 312 becomes 31.2.
				temperature = (float)battery_temp_i / 10;
			}
		}
		return temperature;
	}
	
	public static float getBatteryTemperature(Context ctx) {
		return getBatteryTemperature(ctx, null);
	}
	
	public static boolean shouldSetBatteryTemperatureTemperatureOffset(Context ctx, SharedPreferences prefs) {
		boolean should = false;
		if(prefs.getBoolean("pref_battery_calibration_enable", false)) {
			// A stored slope means calibration was already done, so only an unset slope, read as
			// NaN, asks for it.
			if(Float.isNaN( prefs.getFloat("battery_temperature_temperature_offset_slope",
											Float.NaN) )) {
				// The ambient temperature sensor must also be present on the device.
				if( EnvironmentSensorsProvider.getWhichSensorsAreAvailableOnTheDevice(ctx)[ EnvironmentSensorsProvider.
				                                 sensor_types_used_v2.indexOf(Sensor.TYPE_AMBIENT_TEMPERATURE)] ) {
					should = true;
				}
			}
		}
		return should;
	}
	
	public static boolean shouldSetBatteryTemperatureRelHumOffset(Context ctx, SharedPreferences prefs) {
		boolean should = false;
		if(prefs.getBoolean("pref_battery_calibration_rh_enable", false)) {
			if(Float.isNaN( prefs.getFloat("battery_temperature_rel_hum_offset_slope",
											Float.NaN) )) {
				if( EnvironmentSensorsProvider.getWhichSensorsAreAvailableOnTheDevice(ctx)[ EnvironmentSensorsProvider.
				                                 sensor_types_used_v2.indexOf(Sensor.TYPE_RELATIVE_HUMIDITY)] ) {
					should = true;
				}
			}
		}
		return should;
	}
	
	public static boolean shouldSetBatteryTemperatureTemperatureOrRelHumOffset(Context ctx, SharedPreferences prefs) {
		boolean should = false;
		if(shouldSetBatteryTemperatureTemperatureOffset(ctx, prefs) || shouldSetBatteryTemperatureRelHumOffset(ctx, prefs)) {
			should = true;
		}
		return should;
	}
	
	public static int getTheme(SharedPreferences prefs) {
		// Codes other than "1" and "2", and any failure reading the preference, keep the device
		// default theme.
		int resid = android.R.style.Theme_DeviceDefault;
		try {
			String code = prefs.getString("pref_application_theme_new", "0");
			if( "0".equals(code) ) {
				resid = android.R.style.Theme_DeviceDefault;
			}
			else if( "1".equals(code) ) {
				resid = android.R.style.Theme_Holo;

			}
			else if( "2".equals(code) ) {
				resid = android.R.style.Theme_Holo_Light_DarkActionBar;
			}
		}
		catch(Exception e) {
			
		}
		return resid;
	}
	
	public static int parseColor(Resources res, String colorString) {
		Integer return_color = null;
		if(colorString != null) {
			//Try to parse colorString with Color.parseColor.
			//If successful return the parsed color as an int.
			try {
				// Color.parseColor accepts forms such as #RRGGBB and its own color names and
				// throws for anything else; that failure falls through to the name lookup below.
				return_color = Color.parseColor(colorString);
			}
			catch(Exception e) {
				
			}
			if(return_color == null) {
				// Lowercasing with Locale.US keeps matching the same on devices whose default
				// locale has different letter case rules.
				String s = colorString.trim().toLowerCase(Locale.US);
				for(String additional_color : getAdditionalColors(res)) {
					//The color resource name is the color name with each " " replaced by a "_".
					if(s.equals(additional_color)) {
						return_color = res.getColor( res.getIdentifier(s.replace(" ", "_"), "color", 
															StringConstants.application_package_name) );
						break;
					}
				}
			}
		}
		if(return_color == null) {
			// A null input or a name found nowhere throws IllegalArgumentException, so callers
			// must catch it.
			throw new IllegalArgumentException();
		}
		else {
			return return_color;
		}
	}
	
	public static Class<?> getGraphingActivityClass(SharedPreferences prefs) {
		Class<?> return_cls;
		if(prefs.getBoolean("pref_graph_multi", false)) {
			return_cls = MultiGraphingActivity.class;
		}
		else {
			return_cls = SingleGraphingActivity.class;
		}
		return return_cls;
	}
	
	public static float getWidgetFontScaleFactorBasedOnLineCount(int line_count, boolean single_type,
																	boolean tall_type, boolean lockscreen_type) {
		float scale = 1;
		// Lockscreen widgets change scale only when tall; any line count outside 2 to 5 keeps a
		// scale of 1.
		if(lockscreen_type) {
			if(tall_type) {
				switch(line_count) {
					case 2:
						scale = 0.925f;
						break;
					case 3:
						scale = 0.667f;
						break;
					case 4:
						scale = 0.5f;
						break;
					case 5:
						scale = 0.375f;
						break;
				}
			}
		}
		else {
			// Single or tall home screen widgets shrink slightly less than wide ones for the same
			// line count, for example 0.667 against 0.65 at three lines.
			if(single_type || tall_type) {
				switch(line_count) {
				case 2:
					scale = 0.75f;
					break;
				case 3:
					scale = 0.667f;
					break;
				case 4:
					scale = 0.625f;
					break;
				case 5:
					scale = 0.6f;
					break;
				}
			}
			else {
				switch(line_count) {
				case 2:
					scale = 0.725f;
					break;
				case 3:
					scale = 0.65f;
					break;
				case 4:
					scale = 0.6125f;
					break;
				case 5:
					scale = 0.56f;
					break;
				}
			}
		}
		return scale;
	}
	
	public static String getMultipleOperationsCompletionMessage(int count_done, int count_total,
																String end_text) {
		// Example: 3, 10 and "done" give 3/10 done, with left-to-right marks around each number
		// and the slash so the order holds in right-to-left layouts.
		return "\u200e" + Formatters.getDecimalFormatter(DecimalFormatterTypes.WHOLE_NUMBER)
									.format(count_done) +
				"\u200e/\u200e" + Formatters.getDecimalFormatter(DecimalFormatterTypes.WHOLE_NUMBER)
											.format(count_total) +
				"\u200e" + " " + end_text;
	}
	
	private static Location getLastKnownLocation(Context ctx, String provider) {
		Location location = null;
		try {
			// An unknown provider name throws IllegalArgumentException, which gives null here; any
			// other exception reaches the caller.
			location = getLocationManager(ctx).getLastKnownLocation(provider);
		}
		catch(IllegalArgumentException ignored) {
			
		}
		return location;
	}
	
	public static Location getLastKnownLocationFromGPS(Context ctx) {
		return getLastKnownLocation(ctx, LocationManager.GPS_PROVIDER);
	}
	
	private static Location getLastKnownLocationFromNetwork(Context ctx) {
		return getLastKnownLocation(ctx, LocationManager.NETWORK_PROVIDER);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static Location getLastKnownLocationAndPutToPrefs(Context ctx, SharedPreferences prefs, Editor editor) {
		Location return_location = null;
		//Use the more recent of the gps and network locations.
		Location loc_gps = getLastKnownLocationFromGPS(ctx);
		Location loc_net = getLastKnownLocationFromNetwork(ctx);
		if (loc_gps != null && loc_net != null) {
			if(BaseObject.JELLY_BEAN_17_PLUS) {
				// Elapsed realtime is compared where available because wall clock changes do not
				// affect it, and older platforms fall back to getTime; a tie picks the GPS
				// location.
				if( loc_gps.getElapsedRealtimeNanos() >= loc_net.getElapsedRealtimeNanos() ) {
					return_location = loc_gps;
				}
				else {
					return_location = loc_net;
				}
			}
			else {
				if( loc_gps.getTime() >= loc_net.getTime() ) {
					return_location = loc_gps;
				}
				else {
					return_location = loc_net;
				}
			}
		}
		else {
			if (loc_gps != null) {
				return_location = loc_gps;
			} else if (loc_net != null) {
				return_location = loc_net;
			}
			//If both gps and network locations are null, then fall back to the location
			//last saved in the preferences.
			else {
				// Saved coordinates are used only when both of them are set.
				float lat = prefs.getFloat("last_latitude", Float.NaN);
				float lon = prefs.getFloat("last_longitude", Float.NaN);
				if(!Float.isNaN(lat) && !Float.isNaN(lon)) {
					return_location = new Location("");
					return_location.setLatitude(lat);
					return_location.setLongitude(lon);
				}
			}
		}
		if(return_location != null) {
			editor.putFloat("last_latitude", (float)return_location.getLatitude());
			editor.putFloat("last_longitude", (float)return_location.getLongitude());
			// apply writes every change pending on the passed editor, not only these two
			// coordinates; even a location rebuilt from the saved values is written back.
			editor.apply();
		}
		return return_location;
	}
	
	public static String getMoonPhaseName(Resources res, MoonPhaseTypes type) {
		String phase = res.getString(R.string.not_avail);
		try {
			if(type != null) {
				// A null type or an index beyond the names array gives the not available text.
				phase = getMoonPhaseNames(res)[type.getIndex()];
			}
		}
		catch(Exception e) {
			
		}
		return phase;
	}
	
	public static int getImageResource(Resources res, EnvironmentReadingTypes type) {
		int resource_id = android.R.drawable.ic_dialog_alert;
		try {
			if(type != null) {
				// Builds a name such as icon_type_3 from the type index; getIdentifier returns 0
				// when no such drawable exists, and that 0 is returned as is.
				resource_id = res.getIdentifier("icon_type_" + type.getIndex(), "drawable",
										StringConstants.application_package_name);
			}
		}
		catch(Exception e) {
			
		}
		return resource_id;
	}
}
