/*
 * Runs periodic background sensing and records each sensed environment value. The intent handler
 * skips sensing when the last reading is too recent, and always reschedules the next alarm on
 * KitKat and later. When sensing returns values, the second onHandleIntent briefly waits for the
 * widgets service to go idle. It then handles each sensed type in turn: it appends the value to a
 * capped per-type data file, optionally writes a tab-separated auto-log line, and raises a
 * notification when the value crosses a user limit. It also stages the new last reading for the
 * next comparison. getWhatToSenseFor picks the types from per-sensor background preferences.
 */
package com.garrevik.weatherstationlibrary;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseBackgroundSensingIntentService;
import com.garrevik.weatherstationlibrary.BaseClasses.BaseObject;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.Utilities.Alarms;
import com.garrevik.weatherstationlibrary.Utilities.Notifications;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackgroundReadingsService extends BaseBackgroundSensingIntentService {

	private final static String name =  "BackgroundReadingsService";
	
	public BackgroundReadingsService() {
		super(name, false);
	}

	/**
	 * Gates sensing on the elapsed time since the stored last reading against
	 * time_buffer_for_bg_readings_handle_intent. Rescheduling and wakelock release happen whether
	 * or not sensing ran.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		//sense only if the last reading is more than a minute old
		if(SystemClock.elapsedRealtime()-getBaseObject().getPrefs().getLong("time_last_reading_elapsed", NumericConstants.over_three_centuries_ago)>NumericConstants.time_buffer_for_bg_readings_handle_intent){
			//background sensing
			super.onHandleIntent(intent);
		}
		
		if(BaseObject.KITKAT_PLUS){
			//set the next alarm
			setAlarmKitkat();
		}
		releaseWakelocks();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void setAlarmKitkat() {
		Alarms.setBackgroundReadingsAlarm(this, getBaseObject().getPrefs());			
	}

	@Override
	protected void onHandleIntent(double[] raw_environment_reading_values, long end_sensing_time_millis, long end_sensing_time_elapsed) {
		// Without readings nothing is written, so time_last_reading keeps its old value.
		if(raw_environment_reading_values==null){
			return;
		}
		
		// Fetched once for the whole pass; the helper also stages the location in the editor
		// committed at the end.
		Location last_known_location = UtilityMethods.getLastKnownLocationAndPutToPrefs(this, getBaseObject().getPrefs(), getBaseObject().getEditor());

		//wait for the background widgets service to finish, at most three minutes
		long start_time_elapsed = SystemClock.elapsedRealtime();
		// Polls BackgroundWidgetsService.isProcessing in a loop without sleeping. It leaves once
		// that reports idle or 180000 ms (three minutes) have passed.
		final long time_interval_allowed = 180000L;
		while(true){
			if(!BackgroundWidgetsService.isProcessing() || SystemClock.elapsedRealtime()-start_time_elapsed>=time_interval_allowed){
				break;
			}
		}

		// The values array is indexed by reading-type index; NaN marks a type that was not sensed,
		// and that type is skipped.
		for(int i = 0; i<Enums.EnvironmentReadingTypes.count; i++){

			double raw_environment_reading_value = raw_environment_reading_values[i];			
			if(!Double.isNaN(raw_environment_reading_value)){
				Enums.EnvironmentReadingTypes environment_reading_type = Enums.EnvironmentReadingTypes.getEnvironmentReadingType(i);
				
				//save raw environment sensor value to the data files
				saveRawSensorReadingToFileData(environment_reading_type, raw_environment_reading_value, end_sensing_time_millis);

				if(getBaseObject().getPrefs().getBoolean("pref_auto_logging", false)){
					appendToAutoLoggingFile(raw_environment_reading_value, end_sensing_time_millis, environment_reading_type, last_known_location);
				}

				// Preferences only reflect staged values after the commit at the end of this
				// method, so the check compares against the reading stored by the previous pass.
				sendNotificationIfNecessary(raw_environment_reading_value, end_sensing_time_millis, environment_reading_type, i);
				
				try {
					//also save last reading, for the next notification check
					getBaseObject().getEditor().putFloat(StringConstants.MySharedPreferencesKeys.last_readings[i], (float) raw_environment_reading_value);
					//update last readings' time
					getBaseObject().getEditor().putLong(StringConstants.MySharedPreferencesKeys.time_last_readings[i], end_sensing_time_millis);
				} catch (Exception e) {
				}
			}
		}
		// Stamped even when every value was NaN; the elapsed time feeds the gate in
		// onHandleIntent(Intent).
		getBaseObject().getEditor().putLong("time_last_reading", end_sensing_time_millis);
		getBaseObject().getEditor().putLong("time_last_reading_elapsed", end_sensing_time_elapsed);
		getBaseObject().getEditor().commit();
	}
	
	private boolean appendToAutoLoggingFile(double raw_sensor_value, long time, Enums.EnvironmentReadingTypes environment_reading_type, Location location){
		BufferedWriter bw = null;
		boolean success = false;
		// The location fields stay empty when no location or accuracy is known, so the columns
		// keep their positions.
		String latitude = ""; String longitude = ""; String accuracy = "";
		try {
			File directory = new File(StringConstants.directory);
		    directory.mkdir();
		    File file = new File(directory, environment_reading_type.getEnglishFileName() + StringConstants.filename_readings_auto_logging_appendage);
		    boolean file_exists = false;
		    if(file!=null){file_exists = file.exists();}
			// Opened in append mode; the heading is written only when the file did not exist
			// before this call.
			bw = new BufferedWriter(new FileWriter(file, true));
			if(!file_exists){
				bw.write(getString(R.string.auto_logging_heading));
			}
			if(location!=null){
				latitude = location.getLatitude()+"";
				longitude = location.getLongitude()+"";
				if(location.hasAccuracy()){
					accuracy = location.getAccuracy()+"";
				}
			}
			// Each record begins with a carriage return and the platform line separator, so the
			// heading needs no trailing break.
			bw.write("\r");
			bw.newLine();
			// Tab-separated columns: time in whole seconds (1234567 ms becomes 1234), the value
			// converted with the unit preferences, the unit, then latitude, longitude and
			// accuracy.
			bw.write(time/1000+"\t"+UtilityMethods.getConvertedValue(getBaseObject().getPrefs(), getBaseObject().getResources(), environment_reading_type, raw_sensor_value)
					+"\t"+UtilityMethods.getUnit(getBaseObject().getPrefs(), getBaseObject().getResources(), environment_reading_type)
					+"\t"+latitude
					+"\t"+longitude
					+"\t"+accuracy);
			success = true;
		} catch (Exception e) {
		}
		finally{
			// Flush and close are tried separately so a failed flush still closes the file;
			// success reflects only the writes.
			if(bw!=null){
				try {
					bw.flush();
				} catch (IOException e1) {
				}
				try {
					bw.close();
				} catch (IOException e1) {
				}
			}
		}
		return success;
	}
	
	private boolean saveRawSensorReadingToFileData(Enums.EnvironmentReadingTypes environment_reading_type, double raw_sensor_value, long time) {
		boolean saved = false;
		List<UtilityClasses.Reading> data_from_file = UtilityMethods.getRawSensorData(this,environment_reading_type, true);
		if (data_from_file == null) data_from_file = new ArrayList<UtilityClasses.Reading>();
		try {
			data_from_file.add(new UtilityClasses.Reading(time, (float) raw_sensor_value));
			// Rolling window: when the append brings the list to one over
			// number_of_saved_bg_readings, the oldest entry at index 0 is dropped. A list of N
			// therefore stays at N.
			if (data_from_file.size() == NumericConstants.number_of_saved_bg_readings + 1)
				data_from_file.remove(0);
			saved = UtilityMethods.saveRawSensorData(this,data_from_file,
					environment_reading_type.getEnglishFileName());
		} catch (Exception e) {
		}
		return saved;
	}
	
	private void sendNotificationIfNecessary(double raw_environment_reading_value, long time, Enums.EnvironmentReadingTypes environment_reading_type, int index) {
		boolean pref_notification_enabled = getBaseObject().getPrefs().getBoolean(StringConstants.MySharedPreferencesKeys.pref_notifications_enabled[index], false);
		if(pref_notification_enabled){
			//Check if there have been saved last readings
				float last_reading = getBaseObject().getPrefs().getFloat(StringConstants.MySharedPreferencesKeys.last_readings[index], Float.NaN);
				// No alert when there is no valid previous value to compare against.
				if(!Float.isNaN(last_reading) && !Float.isInfinite(last_reading)){
					float limit_value;
					try {
						limit_value = Float.parseFloat(getBaseObject().getPrefs().getString(StringConstants.MySharedPreferencesKeys.pref_notifications_values[index], UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[index]));
					} catch (NumberFormatException e) {
						// An unparsable limit string skips the alert for this pass.
						return;
					}
					boolean is_pressure = false;
					String rf_default_value;
					if(environment_reading_type==Enums.EnvironmentReadingTypes.PRESSURE){
						rf_default_value = "1";
						is_pressure = true;
					}else{
						rf_default_value = "0";
					}
					// rise is true when the stored direction is "0"; by default pressure watches
					// for falls and every other type watches for rises.
					boolean rise = "0".equals(getBaseObject().getPrefs().getString(StringConstants.MySharedPreferencesKeys.pref_notifications_rf[index], rf_default_value));
					String rise_or_fall;
					// Fires only on a crossing: a rise needs last < limit <= current, a fall needs
					// last > limit >= current. Example: limit 25, last 24, current 25.3 fires a
					// rise; a last of exactly 25 does not.
					if(limit_value>last_reading && limit_value<=raw_environment_reading_value && rise){
						rise_or_fall = UtilityMethods.getPrefNotificationsWhenEntries(getBaseObject().getResources())[0];
					}
					else if(limit_value<last_reading && limit_value>=raw_environment_reading_value && !rise){
						rise_or_fall = UtilityMethods.getPrefNotificationsWhenEntries(getBaseObject().getResources())[1];
					}else{
						return;
					}
										
					String title = UtilityMethods.getTitle(getBaseObject().getResources(), environment_reading_type);
					//Red color is for rising past the limit, blue for falling past it. Pressure is the reverse.
					
					Enums.LEDColorTypes color = is_pressure?
							rise?Enums.LEDColorTypes.BLUE:Enums.LEDColorTypes.RED
							:rise?Enums.LEDColorTypes.RED:Enums.LEDColorTypes.BLUE;
					
					// The notification shows the limit value, not the current reading.
					String value_unit = UtilityMethods.getFormattedValueAndUnit(getBaseObject().getPrefs(), getBaseObject().getResources(), environment_reading_type, limit_value, true);
					Notification notification =
							Notifications.buildNotification(this, getBaseObject().getPrefs(),
									environment_reading_type, time,
									title, color, rise_or_fall, value_unit);
					
					// The reading-type index is the notification id, so a new alert for a type
					// replaces that type's earlier one.
					Notifications.getNotificationManager(this).notify(index, notification);
				}
			}
		}


	/**
	 * True only when the type depends on at least one sensor and each of those sensors has
	 * background readings enabled; a missing preference counts as enabled. A null type or an empty
	 * sensor list gives false.
	 */
	private boolean canAddEnvironmentReadingTypeBasedOnDependentSensors(Enums.EnvironmentReadingTypes environment_reading_type) {
		boolean can = false;
		if(environment_reading_type!=null){
			List<Integer> sensor_types = EnvironmentSensorsProvider.getSensorTypesOfEnvironmentReadingType(environment_reading_type);
			if(sensor_types!=null){
				for(Integer sensor_type:sensor_types){
					if(getBaseObject().getPrefs().getBoolean(StringConstants.MySharedPreferencesKeys.pref_bg_readings[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(sensor_type)], true)==false){
						return false;
					}else{
						//means that there is at least one sensor, which is allowed
						can = true;
					}
				}
			}
		}
		return can;
	}
	
	@Override
	protected Enums.EnvironmentReadingTypes[] getWhatToSenseFor() {
		// Walks each used sensor type whose background preference is on and collects the reading
		// types it yields that pass the dependency check. Duplicates are skipped, so a type fed by
		// several sensors appears once.
		List<Enums.EnvironmentReadingTypes> types  = new ArrayList<Enums.EnvironmentReadingTypes>();
		for(int sensor_type:EnvironmentSensorsProvider.sensor_types_used_v2){
			if(getBaseObject().getPrefs().getBoolean(StringConstants.MySharedPreferencesKeys.pref_bg_readings[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(sensor_type)], true)){
				List<Enums.EnvironmentReadingTypes> types_based_on_sensor = EnvironmentSensorsProvider.getEnvironmentReadingTypesFromSensorType(sensor_type);
				if(types_based_on_sensor!=null && types_based_on_sensor.size()>0){
					for(Enums.EnvironmentReadingTypes type:types_based_on_sensor){
						if(canAddEnvironmentReadingTypeBasedOnDependentSensors(type)){
							if(!types.contains(type)){
								types.add(type);
							}
						}
					}
				}
			}
		}
		// GPS altitude has its own preference slot, off by default, and is added independently of
		// the sensor loop.
		if(getBaseObject().getPrefs().getBoolean(StringConstants.MySharedPreferencesKeys.pref_bg_readings[ElevationProvider.INDEX_GPS_ALTITUDE_BG_READING], false)){
			types.add(Enums.EnvironmentReadingTypes.GPS_ALTITUDE);		
		}
		
		return types.toArray(new Enums.EnvironmentReadingTypes[types.size()]);		
	}	

	@Override 
	protected void releaseWakelocks(){
		// Releases both PowerManagerWX locks, the aggressive one first.
		PowerManagerWX.staticReleaseAggressive();
		PowerManagerWX.staticRelease();
	}
}
