/*
 * Background service that takes one round of environment readings for each intent and hands them
 * to the subclass. onHandleIntent refreshes the BaseObject and asks the subclass which reading
 * types to take. It fills an array indexed by reading type with NaN, may wait for a GPS elevation,
 * then turns the sensors on and spins until every providing sensor has passed a buffer of events
 * and reported a changed value, or a time limit runs out. The listener callbacks below write into
 * that array as values arrive, so it must exist before the sensors start. The abstract
 * onHandleIntent then gets the array with two timestamps, and onDestroy switches sensors and GPS
 * off and releases wakelocks.
 */
package com.garrevik.weatherstationlibrary.BaseClasses;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ElevationProvider;
import com.garrevik.weatherstationlibrary.EnvironmentSensorsProvider;
import com.garrevik.weatherstationlibrary.Interfaces.GPSElevationChangeListener;
import com.garrevik.weatherstationlibrary.Interfaces.SensorValuesChangeListener;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

public abstract class BaseBackgroundSensingIntentService extends IntentService 
implements SensorValuesChangeListener, GPSElevationChangeListener {
	private BaseObject base_object = null;
	
	/**
	 * One slot per reading type, at the type's getIndex(); NaN marks a reading that never arrived.
	 * Rebuilt for every intent.
	 */
	private double[] raw_environment_reading_values;
	/**
	 * One flag per sensor used, at the position of its sensor type in sensor_types_used_v2; set by
	 * the callbacks and read by KeepSensing.
	 */
	private boolean[] raw_sensor_value_changed;

	/**
	 * With redelivery on, if the process dies before onHandleIntent returns, the system restarts
	 * the service and delivers the most recent intent again.
	 */
	protected BaseBackgroundSensingIntentService(String name, boolean setIntentRedelivery) {
		super(name);
		setIntentRedelivery(setIntentRedelivery);
	}
	
	protected BaseObject getBaseObject() {
		if (base_object == null){
			base_object = new BaseObject(this);
		}
		return base_object;
	}
	
	@Override
	public void onDestroy(){
		// Runs even when onHandleIntent was cut short, so sensors and GPS are switched off before
		// the subclass releases its wakelocks.
		getBaseObject().turnOffBaseSensorObject();
		getBaseObject().unregisterGPSElevationProvider();
		releaseWakelocks();
		super.onDestroy();
	}
	
	protected abstract void releaseWakelocks();
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected abstract void setAlarmKitkat();
	
	@Override
	protected void onHandleIntent(Intent intent) {
		getBaseObject().Refresh();
		Enums.EnvironmentReadingTypes[] types = getWhatToSenseFor();
		// Reset so that a null or empty request passes null to the subclass rather than the
		// previous intent's values.
		raw_environment_reading_values = null;
		if(types != null && types.length > 0){
			// Prefilled with NaN so a type that was not requested, or whose sensor never reported,
			// reads as missing rather than zero.
			raw_environment_reading_values = new double[Enums.EnvironmentReadingTypes.count];
			for(int index=0;index<Enums.EnvironmentReadingTypes.count;index++){
				raw_environment_reading_values[index]=Double.NaN;
			}
			boolean get_pressure_for_pressure = false, 
					get_gps_altitude_reading = false,
					get_sensor_readings = false;
			// GPS altitude is taken from GPS only when the device has a GPS provider that supports
			// altitude. Otherwise it is treated like any sensor type, so a request for just
			// GPS_ALTITUDE on a device without such a provider sets get_sensor_readings instead.
			for(Enums.EnvironmentReadingTypes type : types){
				if(type != Enums.EnvironmentReadingTypes.GPS_ALTITUDE || !ElevationProvider.isThereAGPSProviderAvailableOnTheDeviceAndDoesItSupportAltitude(this)){
					get_sensor_readings = true;
					if(type == Enums.EnvironmentReadingTypes.PRESSURE){
						get_pressure_for_pressure = true;
					}
				}else{
					get_gps_altitude_reading = true;
				}
			}
			
			// GPS starts for a GPS altitude reading, or for pressure when both the altimeter and
			// GPS settings are on, because the altimeter-corrected pressure needs an elevation.
			if(get_gps_altitude_reading || 
					(get_pressure_for_pressure && getBaseObject().isAltimeterSettingEnabled() && 
					getBaseObject().isGPSSettingEnabled())){
				getBaseObject().setElevationProvider(new ElevationProvider(this, getBaseObject().getPrefs(), 
						getBaseObject().getEditor(), this));
				// Wait up to 90 seconds for a useful GPS elevation.
				if(getBaseObject().getElevationProvider().registerGPS(0, Looper.getMainLooper()) && 
						ElevationProvider.isGPSEnabled(this)){
					// Spins until the provider reports a useful elevation or the allowed interval
					// passes; skipped entirely when registration fails or GPS is off.
					long start_time_elapsed = SystemClock.elapsedRealtime();
					while(!getBaseObject().getElevationProvider().
							isGPSElevationUseful() && SystemClock.elapsedRealtime()-
							start_time_elapsed<NumericConstants.time_interval_allowed_for_gps_altitude_fix_v2){
					}
				}
				// With the GPS setting on, the elevation is also saved to preferences; otherwise
				// GPS is only stopped.
				if(getBaseObject().isGPSSettingEnabled()){
					getBaseObject().getElevationProvider().unregisterGPSAndPutElevationToPrefs();
				}else{
					getBaseObject().getElevationProvider().unregisterGPS();
				}
			}else{
				// A provider is still set because onPressureChanged reads its elevation when the
				// altimeter setting is on; this one gets only the preferences and no listener.
				getBaseObject().setElevationProvider(new ElevationProvider(this, getBaseObject().getPrefs()));
				// Unregistering no GPS not required.
			}
			
			if(get_sensor_readings){
				// Allocated before the sensors start so callbacks never find a null array; every
				// flag starts false.
				raw_sensor_value_changed = new boolean[EnvironmentSensorsProvider.number_of_sensors_used];
				getBaseObject().setBaseSensorObject(this, types);
				getBaseObject().turnOnBaseSensorObject(NumericConstants.SENSOR_DELAY_BG_SERVICES);
				
				long start_time_elapsed = SystemClock.elapsedRealtime();
				// The first sleep gives the sensors time to start before checks begin; the second
				// lets late events arrive before they are switched off.
				DoNothing(NumericConstants.time_buffer_for_sensors_bg_services_before_sensing);
				while(KeepSensing(start_time_elapsed)){ }
				DoNothing(NumericConstants.time_buffer_for_sensors_bg_services_after_sensing);
				getBaseObject().turnOffBaseSensorObject();
			}
		}
		onHandleIntent(raw_environment_reading_values, System.currentTimeMillis(), SystemClock.elapsedRealtime());
	}
	
	protected abstract Enums.EnvironmentReadingTypes[] getWhatToSenseFor();
	
	/**
	 * An interrupt just ends the sleep early.
	 */
	private static void DoNothing(long length_milliseconds) {
        try {
            Thread.sleep(length_milliseconds);
        } catch (InterruptedException e1) {}
    }
	
	/**
	 * Returns true while time remains and some sensor that provides values has fewer raw events
	 * than the buffer count or no value change yet. For example, a pressure sensor with enough
	 * events but no onPressureChanged call keeps the loop going. Once the time limit passes it
	 * returns false whatever the sensors' state.
	 */
	private boolean KeepSensing(long start_time_elapsed) {
		boolean keep_sensing = false;
		if(SystemClock.elapsedRealtime() - start_time_elapsed <= NumericConstants.time_interval_allowed_for_bg_service_sensors_v2){
			for(int i=0;i<EnvironmentSensorsProvider.number_of_sensors_used;i++){
				if(getBaseObject().getBaseSensorObject().getEnvironmentSensorsProvider().providesSensorValues()[i] && 
						(getBaseObject().getBaseSensorObject().getRawSensorEvents()[i]<NumericConstants.number_buffer_events_bg_service_sensors || 
						raw_sensor_value_changed[i] == false)){
					keep_sensing = true;
					break;
				}
			}
		}else{
			keep_sensing = false;
		}
		return keep_sensing;
	}
	
	/**
	 * Receives the readings array (null when nothing was requested) plus the wall-clock time and
	 * elapsed realtime, both taken after sensing ends.
	 */
	protected abstract void onHandleIntent(double[] raw_environment_values, long timestamp_millis, long elapsed_realtime_millis);
	
	@Override
	public void onTemperatureChanged(double raw_temperature) {
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.TEMPERATURE.getIndex()] = 
				raw_temperature;
		raw_sensor_value_changed[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(Sensor.TYPE_AMBIENT_TEMPERATURE)]=true;
	}

	@Override
	public void onPressureChanged(double raw_pressure) {
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.PRESSURE.getIndex()] =
				raw_pressure;
		// With the altimeter setting on, the raw value is replaced by the altimeter setting
		// computed from it and the provider's current elevation.
		if(getBaseObject().isAltimeterSettingEnabled()){
			raw_environment_reading_values[Enums.EnvironmentReadingTypes.PRESSURE.getIndex()] = 
					UtilityMethods.getAltimeterSetting(raw_pressure, getBaseObject().getElevationProvider().getElevation());
		}
		
		raw_sensor_value_changed[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(Sensor.TYPE_PRESSURE)]=true;
	}

	@Override
	public void onRelativeHumidityChanged(double raw_rel_humidity) {
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.RELATIVE_HUMIDITY.getIndex()] =
				raw_rel_humidity;
		raw_sensor_value_changed[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(Sensor.TYPE_RELATIVE_HUMIDITY)]=true;
	}

	@Override
	public void onAbsoluteHumidityChanged(double raw_absol_hum) {
		// This reading has no entry in the change flags, so storing it does not affect
		// KeepSensing; the same holds for dew point, mixing ratio, heat index, barometric and
		// density altitude.
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.ABSOLUTE_HUMIDITY.getIndex()]= raw_absol_hum;
	}

	@Override
	public void onDewPointChanged(double raw_dew_point) {
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.DEW_POINT.getIndex()]=raw_dew_point;
	}

	@Override
	public void onMixingRatioChanged(double raw_mixing_ratio) {
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.MIXING_RATIO.getIndex()]=raw_mixing_ratio;
	}

	@Override
	public void onHeatIndexChanged(double raw_heat_index) {
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.HEAT_INDEX.getIndex()] = raw_heat_index;
	}

	@Override
	public void onLightChanged(double raw_illuminance) {
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.ILLUMINANCE.getIndex()] = raw_illuminance;
        raw_sensor_value_changed[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(Sensor.TYPE_LIGHT)]=true;
	}

	@Override
	public void onMagneticFieldChanged(double raw_magnitude_mag_field) {
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.MAGNITUDE_MAG_FIELD.getIndex()] = raw_magnitude_mag_field;
		raw_sensor_value_changed[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(Sensor.TYPE_MAGNETIC_FIELD)]=true;
	}

	@Override
	public void onBaroAltitudeChanged(double raw_baro_altitude) {
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.BARO_ALTITUDE.getIndex()] = raw_baro_altitude;
	}

	@Override
	public void onDensityAltitudeChanged(double raw_density_altitude) {
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.DENSITY_ALTITUDE.getIndex()] = raw_density_altitude;
	}
	
	@Override
	public void onGPSElevationChanged(double elevation) {
		// Each elevation that arrives overwrites the GPS altitude slot, so the last one before GPS
		// stops is kept.
		raw_environment_reading_values[Enums.EnvironmentReadingTypes.GPS_ALTITUDE.getIndex()] = elevation;
	}

}
