package com.garrevik.weatherstationlibrary.Interfaces;

/**
 * Interface for when sensor values have changed 
 * 
 */
public interface SensorValuesChangeListener {
	
	/**
	 * 
	 * Temperature has changed
	 * 
	 * @param new_temperature_value New temperature value
	 */
	void onTemperatureChanged(double new_temperature_value);
	

	/**
	 * 
	 * Light intensity has changed
	 * 
	 * @param new_light_value New light intensity value
	 */
	void onLightChanged(double new_light_value);
	
	/**
	 * 
	 * Magnetic field value has changed
	 * 
	 * @param new_magnetic_field_value New magnetic field value
	 */
	void onMagneticFieldChanged(double new_magnetic_field_value);
	
	/**
	 * 
	 * Pressure has changed
	 * 
	 * @param new_pressure_value New pressure value
	 */
	void onPressureChanged(double new_pressure_value);
	
	/**
	 * 
	 * Relative humidity has changed
	 * 
	 * @param new_relative_humidity_value New relative humidity value
	 */
	void onRelativeHumidityChanged(double new_relative_humidity_value);
	
	/**
	 * 
	 * Absolute humidity has changed
	 * 
	 * @param new_absolute_humidity_value New absolute humidity value
	 */
	void onAbsoluteHumidityChanged(double new_absolute_humidity_value);
	
	/**
	 * 
	 * Mixing ratio has changed
	 * 
	 * @param new_mixing_ratio_value New mixing ratio value
	 */
	void onMixingRatioChanged(double new_mixing_ratio_value);
	
	/**
	 * 
	 * Dew point has changed
	 * 
	 * @param new_dew_point_value New dew point value
	 */
	void onDewPointChanged(double new_dew_point_value);
	
	/**
	 * 
	 * Barometric altitude has changed
	 * 
	 * @param new_baro_altitude_value New barometric altitude value
	 */
	void onBaroAltitudeChanged(double new_baro_altitude_value);
	
	/**
	 * 
	 * Density altitude has changed
	 * 
	 * @param new_density_altitude_value New density altitude value
	 */
	void onDensityAltitudeChanged(double new_density_altitude_value);
	

	/**
	 * 
	 * Heat index value has changed
	 * 
	 * @param new_heat_index_value New heat index value
	 */
	void onHeatIndexChanged(double new_heat_index_value);
	

}
