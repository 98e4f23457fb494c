/*
 * Fits a straight-line correction between the battery temperature and how far sensed ambient
 * temperature and relative humidity lie from fixed calibration references. Each pass first records
 * a starting (battery temperature, reading) point. After that it keeps a second point whose
 * battery temperature lies farthest from the first, and rebuilds preliminary slope and constant
 * keys from the pair. Once ten minutes have passed since a stored start time, the preliminary
 * values become the final ones and the battery alarm is cancelled instead of re-armed, through the
 * cancel_battery_alarm flag that setAlarmKitkat reads. Every preference write is staged in one
 * editor and committed once per pass.
 */
package com.garrevik.weatherstationlibrary;

import android.annotation.TargetApi;
import android.os.Build;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseQueueCheckBackgroundSensingIntentService;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.Utilities.Alarms;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.ArrayList;
import java.util.List;

public class BackgroundBatteryService extends BaseQueueCheckBackgroundSensingIntentService {

	private static final String name =  "BackgroundBatteryService";
	private final static Object sync_lock = new Object();
	/**
	 * Static counter shared by all instances; getQueue and setQueue go through sync_lock, while
	 * isProcessing reads the volatile field directly so callers can poll it without locking.
	 */
	private static volatile int queue = 0;
		
	public static boolean isProcessing() {
		return queue>0;
	}
	
	@Override
	protected int getQueue() {
		synchronized (sync_lock) {return queue;}
	}
	@Override
	protected void setQueue(int queue) {
		synchronized(sync_lock){BackgroundBatteryService.queue = queue;}
	}  
	
	public BackgroundBatteryService() {
		super(name);
	}
	
	private boolean cancel_battery_alarm;
	
	/**
	 * Builds the line from two points given as (battery temperature, offset): the stored first
	 * battery temperature with the offset of the stored first ambient temperature, and the current
	 * battery temperature with the current offset. Results are only staged; onHandleIntent commits
	 * them.
	 */
	private void setTemperaturePrelimPrefs(double temperature, float bttobt1, float battery_temperature) {
		//offsets from a 21 degree reference temperature
		float off2 = NumericConstants.ideal_temperature_battery_calib-(float) temperature;
		float off1 = NumericConstants.ideal_temperature_battery_calib-getBaseObject().getPrefs().getFloat("battery_temperature_temperature_offset_ambient_temp1", Float.NaN);
		float slope = (float) UtilityMethods.getSlope(bttobt1, off1, battery_temperature, off2);
		float constant = (float) UtilityMethods.getConstantForLineEquation(slope, battery_temperature, off2);
		getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_slope_prelim", slope);
		getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_constant_prelim", constant);
	}

	/**
	 * Same two-point line as setTemperaturePrelimPrefs, with offsets taken from the
	 * relative-humidity reference and the first point from the stored first humidity reading.
	 */
	private void setRelHumPrelimPrefs(double rel_hum, float btrhobt1, float battery_temperature) {
		//offsets from a 50% reference relative humidity
		float off2 = NumericConstants.ideal_rel_hum_battery_calib-(float) rel_hum;
		float off1 = NumericConstants.ideal_rel_hum_battery_calib-getBaseObject().getPrefs().getFloat("battery_temperature_rel_hum_offset_rel_hum1", Float.NaN);
		float slope = (float) UtilityMethods.getSlope(btrhobt1, off1, battery_temperature, off2);
		float constant = (float) UtilityMethods.getConstantForLineEquation(slope, battery_temperature, off2);
		getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_slope_prelim", slope);
		getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_constant_prelim", constant);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void setAlarmKitkat() {
		// No re-arm when the latest pass promoted the calibration and cancelled the alarm.
		if (!cancel_battery_alarm) {
			Alarms.setBatteryAlarm(this, getBaseObject().getPrefs(), true);
		}
	}

	@Override
	protected void onHandleIntent(double[] raw_environment_reading_values, long end_sensing_time_millis, long end_sensing_time_elapsed) {
		if(raw_environment_reading_values!=null){
			// A NaN battery temperature skips both calibrations, but the ten-minute promotion
			// below still runs.
			float battery_temperature = UtilityMethods.getBatteryTemperature(this);
			if(!Float.isNaN(battery_temperature)){
				double temperature = raw_environment_reading_values[Enums.EnvironmentReadingTypes.TEMPERATURE.getIndex()];
				double rel_hum = raw_environment_reading_values[Enums.EnvironmentReadingTypes.RELATIVE_HUMIDITY.getIndex()];
				if(!Double.isNaN(temperature)){
					float bttobt1 = getBaseObject().getPrefs().getFloat("battery_temperature_temperature_offset_battery_temp1", Float.NaN);
					float bttobtmd = getBaseObject().getPrefs().getFloat("battery_temperature_temperature_offset_battery_temp_max_delta", 0f);
					// While bttobt1 is NaN this difference is NaN too, so the first-time branch is
					// taken.
					float diff_batt_temp_temp = Math.abs(bttobt1-battery_temperature);
					if(Float.isNaN(bttobt1)){
						//save data for the first time
						try {
							getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_ambient_temp1", (float) temperature);
							getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_battery_temp1", battery_temperature);
						} catch (Exception e) {
						}
					}else if(diff_batt_temp_temp>bttobtmd && diff_batt_temp_temp>=NumericConstants.minimum_delta_battery_temp){
						//save better data points
						try {
							// A second point replaces the previous one only when the battery
							// temperature has moved farther from the first point than any earlier
							// accepted point, and by at least minimum_delta_battery_temp. Example:
							// first point 30, stored max delta 4, current 36 gives 6, so the line
							// is rebuilt and 6 becomes the max; a later 33 gives 3 and is ignored.
							setTemperaturePrelimPrefs(temperature, bttobt1, battery_temperature);
							getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_battery_temp_max_delta", diff_batt_temp_temp);
						} catch (Exception e) {
						}
					}
				}
				if(!Double.isNaN(rel_hum)){
					float btrhobt1 = getBaseObject().getPrefs().getFloat("battery_temperature_rel_hum_offset_battery_temp1", Float.NaN);
					float btrhobtmd = getBaseObject().getPrefs().getFloat("battery_temperature_rel_hum_offset_battery_temp_max_delta", 0f);
					// Same first-point and widest-spread logic, kept under separate keys so the
					// humidity calibration advances independently of the temperature one.
					float diff_batt_temp_rh = Math.abs(btrhobt1-battery_temperature);
					if(Float.isNaN(btrhobt1)){
						//save data for the first time
						try {
							getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_rel_hum1", (float) rel_hum);
							getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_battery_temp1", battery_temperature);
						} catch (Exception e) {
						}
					}else if(diff_batt_temp_rh>btrhobtmd && diff_batt_temp_rh>=NumericConstants.minimum_delta_battery_temp){
						//save better data points
						try {
							setRelHumPrelimPrefs(rel_hum, btrhobt1, battery_temperature);
							getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_battery_temp_max_delta", diff_batt_temp_rh);
						} catch (Exception e) {
						}						
					}
				}
			}
		}

		cancel_battery_alarm = false;
		//10 minute threshold
		if(end_sensing_time_elapsed-getBaseObject().getPrefs().getLong("battery_temp_time_started_readings", 0)>NumericConstants.ten_minutes){
			getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_slope", getBaseObject().getPrefs().getFloat("battery_temperature_temperature_offset_slope_prelim", Float.NaN));
			getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_constant", getBaseObject().getPrefs().getFloat("battery_temperature_temperature_offset_constant_prelim", Float.NaN));
			getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_slope", getBaseObject().getPrefs().getFloat("battery_temperature_rel_hum_offset_slope_prelim", Float.NaN));
			getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_constant", getBaseObject().getPrefs().getFloat("battery_temperature_rel_hum_offset_constant_prelim", Float.NaN));						
			cancel_battery_alarm = true;
		}
		// Commits the first-point, prelim and promoted values staged above in one write.
		getBaseObject().getEditor().commit();
		if(cancel_battery_alarm){
			Alarms.cancelBatteryAlarm(this, getBaseObject().getPrefs(), true);
		}
	}
	
	@Override
	protected Enums.EnvironmentReadingTypes[] getWhatToSenseFor() {
		List<Enums.EnvironmentReadingTypes> types  = new ArrayList<Enums.EnvironmentReadingTypes>();
		// Requests only the readings whose offset UtilityMethods still reports as needed; if
		// neither is, the array is empty.
		if(UtilityMethods.shouldSetBatteryTemperatureTemperatureOffset(this, getBaseObject().getPrefs())){
			types.add(Enums.EnvironmentReadingTypes.TEMPERATURE);
		}
		if(UtilityMethods.shouldSetBatteryTemperatureRelHumOffset(this, getBaseObject().getPrefs())){
			types.add(Enums.EnvironmentReadingTypes.RELATIVE_HUMIDITY);
		}
		return types.toArray(new Enums.EnvironmentReadingTypes[types.size()]);		
	}

	@Override 
	protected void releaseWakelocks(){
		super.releaseWakelocks();
		PowerManagerWX.staticBatteryRelease();
	}
}
