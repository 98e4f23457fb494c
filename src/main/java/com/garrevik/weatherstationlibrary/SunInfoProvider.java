/*
 * Estimates sunrise and sunset for one calendar day at one place. The constructor turns the
 * timestamp into a day number and derives a chain of solar quantities in a fixed order, each from
 * the ones before it. Latitude and longitude are kept in radians and can be changed later. The
 * sunrise half-angle and the solar noon are computed lazily as fractions of a day and cached, and
 * each setter clears the cached value its coordinate feeds. Sunrise and sunset take solar noon
 * minus or plus that half-angle, scale it to milliseconds and add it to the start of the day.
 */
package com.garrevik.weatherstationlibrary;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.Utilities.Validator;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

public class SunInfoProvider {
	
	private final long julian_day_number;
	private final long millis_at_start_of_day;
	private final double julian_century;
	private final double geom_mean_long_sun;
	private final double geom_mean_anom_sun;
	private final double eccent_earth_orbit;
	private final double sun_eq_of_ctr;
	private final double sun_true_long;
	private final double N2;
	private final double sun_app_long;
	private final double mean_obliq_ecliptic;
	private final double obliq_corr;
	private final double sun_declin;
	private final double var_y;
	private final double eq_of_time;
	
	private double latitude;
	private double longitude;
	/**
	 * NaN marks a cached value as not yet computed.
	 */
	private double half_angle_sunrise = Double.NaN;
	private double solar_noon = Double.NaN;
	
	public SunInfoProvider(final long time_millis, final double latitude_deg, final double longitude_deg) {
		
		Validator.validateTimeMillis(time_millis);
		
		// The day number comes from the time shifted into the default zone. The start of day is
		// UTC midnight of the default zone's calendar date, so sunrise and sunset are offsets from
		// that UTC midnight.
		julian_day_number 	= DateTimeUtils.toJulianDayNumber(DateTimeZone.getDefault().convertUTCToLocal(time_millis));
		millis_at_start_of_day = new LocalDate(time_millis).toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis();
		// The order matters because each getter reads fields assigned above it; a final field read
		// before it is assigned would yield 0.0.
		julian_century 		= getJulianCentury();
		geom_mean_long_sun 	= getGeomMeanLongSun();
		geom_mean_anom_sun 	= getGeomMeanAnomSun();
		eccent_earth_orbit 	= getEccentEarthOrbit();
		sun_eq_of_ctr 		= getSunEqOfCtr();
		sun_true_long 		= getSunTrueLong();
		N2 					= getN2();
		sun_app_long 		= getSunAppLong();
		mean_obliq_ecliptic = getMeanObliqEcliptic();
		obliq_corr 			= getObliqCorr();
		sun_declin 			= getSunDeclin();
		var_y 				= getVarY();
		eq_of_time 			= getEqOfTime();
		
		setLatitudeDeg(latitude_deg);
		setLongitudeDeg(longitude_deg);
		
	}
	
	private double getJulianCentury() {
		
		return (julian_day_number - 2451545.0)/36525.0;
		
	}
	
	private double getGeomMeanLongSun() {
		
		return Math.toRadians((280.46646 + julian_century * (36000.76983 + julian_century * 0.0003032)) % 360.0);
		
	}
	
	// In radians
	private double getGeomMeanAnomSun() {
		
		return 6.24006 + julian_century * (628.30195515 - 2.682571060315284e-06 * julian_century);
		
	}
	
	private double getEccentEarthOrbit() {
		
		return 0.016708634 - julian_century * (0.000042037 + 0.0000001267 * julian_century);
		
	}
	
	private double getSunEqOfCtr() {
		
		return Math.sin(geom_mean_anom_sun) * (1.914602 - julian_century * (0.004817 + 0.000014 * julian_century))
				+ Math.sin(2.0 * geom_mean_anom_sun) * (0.019993 - 0.000101 * julian_century)
				+ Math.sin(3.0 * geom_mean_anom_sun) * 0.000289;
		
	}
	
	private double getSunTrueLong() {
		
		// The equation of centre is in degrees and is converted before it is added to the mean
		// longitude, which is in radians.
		return geom_mean_long_sun + Math.toRadians(sun_eq_of_ctr);
		
	}
	
	// In radians
	private double getN2() {
		
		return 2.18235969669371 - 33.75704138135305 * julian_century;
		
	}
	
	private double getSunAppLong() {
		
		return sun_true_long - 9.930923443847735e-05 - 8.342673824532896e-05 * Math.sin(N2);
		
	}
	
	// In radians
	private double getMeanObliqEcliptic() {
		
		return 0.4089888 + (21.448 - julian_century * (46.815 + julian_century * (0.00059 - julian_century * 0.001813))) * 4.84813681109536e-06;
		
	}
	
	private double getObliqCorr() {
		
		return mean_obliq_ecliptic + 4.468042885105484e-05 * Math.cos(N2);
		
	}
	
	private double getSunDeclin() {
		
		return Math.asin(Math.sin(obliq_corr) * Math.sin(sun_app_long));
		
	}
	
	private double getVarY() {
		
		final double var_y = Math.tan(obliq_corr/2);
		
		return var_y * var_y;
		
	}
	
	private double getEqOfTime() {
		
		return var_y * Math.sin(2.0 * geom_mean_long_sun) - 2.0 * eccent_earth_orbit * Math.sin(geom_mean_anom_sun) + 4.0 * eccent_earth_orbit * var_y * Math.sin(geom_mean_anom_sun) * Math.cos(2.0 * geom_mean_long_sun) - 0.5 * var_y * var_y * Math.sin(4.0 * geom_mean_long_sun) - 1.25 * eccent_earth_orbit * eccent_earth_orbit * Math.sin(2.0 * geom_mean_anom_sun);
		
	}
	
	private double getHalfAngleSunrise() {
		
		if (Double.isNaN(half_angle_sunrise)) {
			
			// Dividing the arccos by 2π turns the angle into a fraction of a day. If the arccos
			// argument lies outside -1..1, the result is NaN and the cache never fills. The casts
			// in sunrise and sunset then turn NaN into 0, so both return just the start of day.
			half_angle_sunrise = Math.acos(-0.01453816103/(Math.cos(latitude) * Math.cos(sun_declin)) - Math.tan(latitude) * Math.tan(sun_declin))/NumericConstants.TWO_PI;
			
		}
		
		return half_angle_sunrise;
		
	}
	
	private double getSolarNoon() {
		
		if (Double.isNaN(solar_noon)) {
			
			// Example: a longitude of 0 with eq_of_time 0 gives 0.5, which is noon after the UTC
			// start of day; a longitude of +90° gives 0.25, six hours earlier.
			solar_noon = (Math.PI - longitude - eq_of_time)/NumericConstants.TWO_PI;
			
		}
		
		return solar_noon;
		
	}
	
	public long getJulianDayNumber() {
		
		return julian_day_number;
		
	}
	
	public double getLatitudeDeg() {
		
		return Math.toDegrees(latitude);
		
	}
	
	public void setLatitudeDeg(final double latitude) {
		
		Validator.validateLatitudeDeg(latitude);
		this.latitude = Math.toRadians(latitude);
		// The half-angle depends on latitude, so it is cleared here; solar noon depends only on
		// longitude and stays cached.
		half_angle_sunrise = Double.NaN;
		
	}
	
	public double getLongitudeDeg() {
		
		return Math.toDegrees(longitude);
		
	}
	
	public void setLongitudeDeg(final double longitude) {
		
		Validator.validateLongitudeDeg(longitude);
		this.longitude = Math.toRadians(longitude);
		// Solar noon depends on longitude, so it is cleared here, while the latitude-based
		// half-angle stays cached.
		solar_noon = Double.NaN;
		
	}
	
	public long sunriseTimeMillis() {
		
		// Sunrise is solar noon minus the half-angle, as a day fraction converted to milliseconds;
		// the cast truncates toward zero.
		return millis_at_start_of_day + (long)((getSolarNoon() - getHalfAngleSunrise()) * DateTimeConstants.MILLIS_PER_DAY);
		
	}
	
	public long sunsetTimeMillis() {
		
		return millis_at_start_of_day + (long)((getSolarNoon() + getHalfAngleSunrise()) * DateTimeConstants.MILLIS_PER_DAY);
		
	}
	
}
