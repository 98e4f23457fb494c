/*
 * Guard methods that throw IllegalArgumentException when a time or coordinate falls outside its
 * range, and otherwise return without effect.
 */
package com.garrevik.weatherstationlibrary.Utilities;

public final class Validator {

	private Validator() {
		// This class is not publicly instantiable
		throw new AssertionError();
	}
	
	private static final String FORMAT_ONE_PARAM_BETWEEN = "Input paramater must be between %s and %s";
	private static final String FORMAT_ONE_PARAM_GREATER_THAN = "Input parameter must be greater than %s";
	
	public static void validateTimeMillis(long time_millis) {
		// Uses a lower bound of 0, so negative millisecond values are rejected and 0 passes.
		validateTimeMillis(time_millis, 0);
	}
	
	public static void validateTimeMillis(long time_millis, long least_valid_value) {
		if (time_millis < least_valid_value) {
			throw new IllegalArgumentException(String.format(FORMAT_ONE_PARAM_GREATER_THAN, least_valid_value));
		}
	}
	
	public static void validateLatitudeDeg(double latitude) {
		long limit_deg = 90;
		// Both bounds are inclusive: -90 and 90 pass, and 90.0001 throws.
		if (latitude < -limit_deg || latitude > limit_deg) {
			throw new IllegalArgumentException(String.format(FORMAT_ONE_PARAM_BETWEEN, -limit_deg, limit_deg));
		}
	}
	
	public static void validateLongitudeDeg(double longitude) {
		// Accepts any value from -360 to 360 inclusive, so 200 or -270 pass.
		long limit_deg = 360;
		if (longitude < -limit_deg || longitude > limit_deg) {
			throw new IllegalArgumentException(String.format(FORMAT_ONE_PARAM_BETWEEN, -limit_deg, limit_deg));
		}
	}
	
}
