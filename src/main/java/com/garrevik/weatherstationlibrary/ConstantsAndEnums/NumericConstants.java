/*
 * Collects the library's numeric constants: time spans in milliseconds, limits for sensor values
 * and offsets, display and graphing sizes, calibration targets, and coefficients used in
 * calculations. Most are literals, but several are derived from others: the hour and day spans
 * from one_hour, the maximum offsets from the minimum offsets, and alt_c2 from alt_c1 and
 * pressure_standard_atmosphere. Changing one base value therefore moves every value built on it.
 * The private constructor throws, so the class cannot be instantiated.
 */
package com.garrevik.weatherstationlibrary.ConstantsAndEnums;

public final class NumericConstants {

	private NumericConstants() {
		throw new AssertionError();
	}
	
	/**
	 * 604800000 ms is 7 × 24 × 3600 × 1000, and two_weeks below is exactly double it.
	 */
	public static final long one_week = 604800000; //ms
	public static final long two_weeks = 1209600000; //ms
	
	public static final long three_hours = 10800000; //ms
	public static final double alt_c1 = 0.19026648829647197;
	/**
	 * The reciprocal of alt_c1 to the precision shown (0.19026648829647197 × 5.25578628666235 ≈
	 * 1.0000000), so the two must be changed together.
	 */
	public static final double alt_c1_inv = 5.25578628666235;
	public static final long half_a_minute = 30000; //ms
	public static final long one_hour = 3600000; //ms
	/**
	 * Each span from here builds on an earlier one, so one_day resolves to 3600000 × 6 × 2 × 2 =
	 * 86400000 ms.
	 */
	public static final long two_hours = one_hour * 2; //ms
	public static final long six_hours = one_hour * 6; //ms
	
	public static final long twelve_hours = six_hours * 2; //ms
	
	public static final float EPSILON_FLOAT_COMPARE = 0.0000001f; // ~ 2^-23
	public static final long one_minute = 60000;
	public static final long fifteen_minutes = one_minute * 15;
	public static final long thirty_minutes = one_minute * 30;
	public static final long one_day = twelve_hours * 2; //ms
	/**
	 * 93600000 ms equals one_day (86400000) plus two_hours (7200000), but it is written as a
	 * literal rather than derived from them.
	 */
	public static final long time_interval_allowed_for_indicators = 93600000; //ms (one day plus two hours)
	/**
	 * 60000 × 1.5 is computed in double and cast back, giving 90000 ms; the battery request
	 * interval below works the same way and gives 15000 ms.
	 */
	public static final long time_interval_allowed_for_bg_service_sensors_v2 = (long)(one_minute * 1.5); //ms
	public static final long time_interval_between_sensor_battery_temp_requests_v2 = (long)(one_minute * 0.25); //ms
	public static final double min_pressure = 1.401298464324817e-45;
	public static final float graphing_buffer_left_margin = 3.1f;
	public static final float graphing_buffer_right_margin = 2.65f;
	public static final float graphing_multi_buffer_left_right_margin = 1.5f;
	public static final float graphing_buffer_bottom_margin = 0.2f;
	public static final float graphing_line_width = 1.5f;
	public static final float graphing_point_size = 2.5f;
	public static final float graphing_close_maxima_buffer_scale_y = 0.1f;
	public static final long six_tenths_second = 600; //ms
	
	public static final int max_text_size = 700; //sp
	/**
	 * Integer division of the negated maximum gives -70, so text sizes range from -70 to 700 sp.
	 */
	public static final int min_text_size = -max_text_size / 10;
	public static final double T_n = 243.12; //degrees Celsius
	public static final double m_cons = 17.62; //no units
	
	public static final double min_temperature = -100.0; //deg C
	public static final double max_temperature = 150.0; //deg C
	public static final double min_pressure_offset = -500.0; //mbars
	public static final double min_temperature_offset = -100.0; //deg C
	public static final double min_rel_hum_offset = -40.0; //percent
	public static final double min_illuminance_offset = -1000.0; //lux
	public static final double min_mag_field_offset = -5000.0; //uGauss
	public static final double min_elevation_offset = -500.0; //meters
	/**
	 * Each maximum offset is the absolute value of its minimum, so every offset range is symmetric
	 * about zero: for example, pressure offsets run from -500 to 500 mbar. Changing a minimum also
	 * changes its maximum.
	 */
	public static final double max_temperature_offset = Math.abs(min_temperature_offset); //deg C
	public static final double max_pressure_offset = Math.abs(min_pressure_offset); //mbars
	public static final double max_rel_hum_offset = Math.abs(min_rel_hum_offset); //percent
	public static final double max_illuminance_offset = Math.abs(min_illuminance_offset); //lux
	public static final double max_mag_field_offset = Math.abs(min_mag_field_offset); //uGauss
	public static final double max_elevation_offset = Math.abs(min_elevation_offset); //meters
	public static final double min_slp = 800.0; //mbars
	public static final double max_slp = 1150.0; //mbars
	public static final double min_rel_hum = 0.0; //percent
	public static final double max_rel_hum = 150.0; //percent
	public static final double min_absol_hum = 0.0; //g/m^3
	public static final double max_absol_hum = 10000.0; //g/m^3
	public static final double min_mixing_ratio = 0.0; //g/kg
	public static final double max_mixing_ratio = 10000.0; //g/kg
	public static final double min_illuminance = 0.0; //lux
	public static final double max_illuminance = 1000000.0; //lux
	public static final double min_mag_field = 0.0; //uGauss
	public static final double max_mag_field = 20000000.0; //uGauss
	public static final double max_pressure = 10000.0; //mBars
	public static final double min_gps_elevation = -1000; //meters
	public static final double max_gps_elevation = 20200000.0; //meters
	public static final double min_baro_altitude = -2000.0; //meters
	public static final double min_density_altitude = -4000.0; //meters
	public static final double max_baro_altitude = 20200000.0; //meters
	/**
	 * 1e14 ms is roughly 3170 years of 365.25 days; the _ago value below is its negation.
	 */
	public static final long over_three_centuries = 100000000000000L; //ms
	public static final long over_three_centuries_ago = -over_three_centuries;
	public static final double delta_default_indicators = 0.01; //all
	public static final double delta_altitude_indicators = 0.3; //altitude
	public static final float minimum_delta_battery_temp = 0.1f; //deg C
	public static final long time_buffer_for_bg_readings_handle_intent = one_minute; //ms
	public static final long time_buffer_for_sensors_records = 600; // ms
	public static final long time_buffer_for_sensors_bg_services_before_sensing = 720; // ms
	public static final long time_buffer_for_sensors_bg_services_after_sensing = 600; // ms
	public static final long time_interval_allowed_for_gps_altitude_fix_v2 = (long)(one_minute * 1.5); //ms
	public static final int pressure_int_value_unit_sensor_default = 0;
	public static final int temperature_int_value_unit_sensor_default = 1;
	public static final int elevation_int_value_unit_sensor_default = 1;
	public static final int absolute_humidity_mixing_ratio_int_value_unit_sensor_default = 0;
	public static final float ideal_temperature_battery_calib = 21.0f;
	public static final float ideal_rel_hum_battery_calib = 50.0f;
	/**
	 * The pro count is exactly twice the free count, and only the pro value is exposed through
	 * number_of_saved_bg_readings.
	 */
	private static final int number_of_saved_bg_readings_free = 673;
	private static final int number_of_saved_bg_readings_pro = 1346;
	public static final int number_of_saved_bg_readings = number_of_saved_bg_readings_pro;
	public static final float pro_new_widget_lockscreen_scale_factor = 0.8f;
	public static final float widget_lockscreen_text_scale_tall_single = 4.5f;
	public static final float widget_lockscreen_text_scale_wide = 1.4f;
	public static final float pro_new_widget_values_max_sp = 27.5f; //sp
	public static final float pro_new_widget_titles_max_sp = 17.5f; //sp
	public static final double pressure_standard_atmosphere = 1013.25;
	public static final double TWO_PI = 2 * Math.PI;
	// Coefficients for the density altitude calculation
	public static final double dens_alt_c1 = 44330.76923076923;
	public static final double dens_alt_c2 = 0.2349742051507623;
	public static final double dens_alt_c3 = 0.28438193930421907;
	/**
	 * Math.pow is not a compile-time constant, so this value is computed when the class
	 * initializes, whereas the literal constants are inlined into callers at compile time. It
	 * reads alt_c1 and pressure_standard_atmosphere, both declared above it.
	 */
	public static final double alt_c2 = Math.pow(pressure_standard_atmosphere, alt_c1) * 0.0065 / 288.15;
	public static final long INTERVAL_TIME_BG_BATTERY_SERVICE = 30000; //ms
	public static final long INTERVAL_TIME_INFINITY_HOURS = -1; //hours

	public static final int INVALID_COLOR = 0x01FFFFFF;
	public static final int SENSOR_DELAY_INIT = 3;
	public static final int SENSOR_DELAY_UI = 700000;
	public static final int SENSOR_DELAY_BG_SERVICES = 0;

	public static final int ui_filtering_size_max = 30;
	public static final int elevations_size_max = 5;
	public static final long number_buffer_events_bg_service_sensors = 1;
	public static final float elevation_accuracy_threshold = 16; // Meters

	/**
	 * Same 20200000 m upper bound as max_baro_altitude and max_gps_elevation.
	 */
	public static final double max_density_altitude = max_baro_altitude;

	/**
	 * 30000 / 2 gives 15000 ms in long arithmetic; the cast does not change the value.
	 */
	public static final long quarter_a_minute = (long)(half_a_minute / 2);
	
	public final static int max_status_bar_notification_value = 120;
	public final static int min_status_bar_notification_value = -20;
	public final static long two_and_a_half_seconds = 2500; //ms
	public final static long ten_minutes = one_minute * 10; //ms
	/**
	 * 15000 × 6 gives 90000 ms, the same span as time_interval_allowed_for_bg_service_sensors_v2,
	 * computed another way.
	 */
	public final static long one_and_a_half_minutes = quarter_a_minute * 6; //ms
	public final static int screenshot_quality = 100;
	public final static int random_string_length = 15;
	/**
	 * Multiplying 90000 ms by 60 gives 5400000 ms, i.e. ninety minutes.
	 */
	public final static long one_and_a_half_hours = one_and_a_half_minutes * 60;
	public final static long elevation_updates_threshold = 20;
	
	public final static long ALARM_WINDOW_DENOM =  4;
}
