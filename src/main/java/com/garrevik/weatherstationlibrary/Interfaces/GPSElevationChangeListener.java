package com.garrevik.weatherstationlibrary.Interfaces;

/**
 *
 * Interface for when the GPS elevation has changed
 * 
 */
public interface GPSElevationChangeListener {
	

	/**
	 * 
	 * The GPS elevation has changed
	 * 
	 * @param new_value New gps elevation value
	 */
	void onGPSElevationChanged(double new_value);
	

}
