/*
 * Defines the fixed sets of values the weather station library works with: kinds of environment
 * reading and their display categories, the screen compartments those categories fill, trend
 * indicators, moon phases, widget providers, and various formatter and result kinds. Each reading
 * type points to a category, and each category points to a screen compartment, so a reading's
 * place on the main screen takes two lookups. Several enums carry an explicit integer index with a
 * static lookup that turns a stored integer back into a constant, returning null for any integer
 * it does not list.
 */
package com.garrevik.weatherstationlibrary.ConstantsAndEnums;

import com.garrevik.weatherstationlibrary.R;
import com.garrevik.weatherstationlibrary.Utilities.Validator;

public final class Enums {

	/**
	 * Throwing here as well as keeping the constructor private stops instantiation even through
	 * reflection, so the class acts only as a namespace for the nested enums.
	 */
	private Enums() {
		throw new AssertionError();
	}
	
	/**
	 * Each trend constant carries a string from StringConstants for text display, while the static
	 * method below gives an image resource for the same trend.
	 */
	public enum IndicatorTypes {
		
		RISING(StringConstants.RISING_INDICATOR),
		FALLING(StringConstants.FALLING_INDICATOR),
		STEADY(StringConstants.STEADY_INDICATOR);
		
		private final String unicode_indicator;
		
		IndicatorTypes(String unicode_indicator) {
			this.unicode_indicator = unicode_indicator;
		}
		
		public String getUnicodeIndicator() {
			return unicode_indicator;
		}
		
		/**
		 * Pressure readings get their own rising and falling images, while every other reading
		 * type, including a null environ_type, shares the generic ones; STEADY uses one image for
		 * all types. Example: (FALLING, PRESSURE) returns rise_fall_1_pressure and (FALLING,
		 * TEMPERATURE) returns rise_fall_1. Every constant has a case, so the initial 0 is never
		 * returned for a non-null indicator; a null indicator makes the switch throw
		 * NullPointerException.
		 */
		public static int getIndicatorTypeImageResource(IndicatorTypes indicator, EnvironmentReadingTypes environ_type) {
			int resource_id = 0;
			switch(indicator) {
				case RISING:
					resource_id = environ_type == EnvironmentReadingTypes.PRESSURE ? 
									R.drawable.rise_fall_0_pressure 
									: R.drawable.rise_fall_0;
					break;
				case FALLING:
					resource_id = environ_type == EnvironmentReadingTypes.PRESSURE ?
									R.drawable.rise_fall_1_pressure 
									: R.drawable.rise_fall_1;
					break;
				case STEADY:
					resource_id = R.drawable.rise_fall_n;
					break;
			}
			return resource_id;
		}
	}
	
	/**
	 * Each category names the main screen compartment for its readings; for example, all five
	 * humidity reading types resolve through HUMIDITY to BOTTOM_RIGHT.
	 */
	public enum EnvironmentReadingCategoryTypes {
		
		TEMPERATURE_OTHER(ScreenCompartmentTypes.TOP_LEFT),
		PRESSURE_ALTITUDE(ScreenCompartmentTypes.MIDDLE),
		HUMIDITY(ScreenCompartmentTypes.BOTTOM_RIGHT);
		
		private final ScreenCompartmentTypes main_screen_compartment_type;
		
		EnvironmentReadingCategoryTypes(ScreenCompartmentTypes main_screen_compartment_type) {
			this.main_screen_compartment_type = main_screen_compartment_type;
		}
		
		public ScreenCompartmentTypes getMainScreenCompartmentType() {
			return main_screen_compartment_type;
		}

	}
	
	/**
	 * The index given to each constant equals its declaration position and matches the INDEX_
	 * constant of the same name, which the lookup below relies on. Adding a reading type means
	 * adding a constructor index, an INDEX_ constant and a case, and raising count, all together.
	 */
	public enum EnvironmentReadingTypes {
		
		TEMPERATURE(0, 
				"temperature_data",
				EnvironmentReadingCategoryTypes.TEMPERATURE_OTHER,
				R.color.orange,
				false),
		PRESSURE(1,
				"pressure_data",
				EnvironmentReadingCategoryTypes.PRESSURE_ALTITUDE,
				R.color.green,
				false),
		RELATIVE_HUMIDITY(2,
				"humidity_data",
				EnvironmentReadingCategoryTypes.HUMIDITY,
				R.color.blue,
				false),
		ABSOLUTE_HUMIDITY(3,
				"abs_hum_data",
				EnvironmentReadingCategoryTypes.HUMIDITY,
				R.color.azure,
				false),
		DEW_POINT(4,
				"dew_point_data",
				EnvironmentReadingCategoryTypes.HUMIDITY,
				R.color.yellow,
				false),
		MIXING_RATIO(5,
				"mixing_ratio_data",
				EnvironmentReadingCategoryTypes.HUMIDITY,
				R.color.cyan,
				false),
		HEAT_INDEX(6,
				"heat_index_data",
				EnvironmentReadingCategoryTypes.HUMIDITY,
				R.color.red,
				false),
		ILLUMINANCE(7,
				"illuminance_data",
				EnvironmentReadingCategoryTypes.TEMPERATURE_OTHER,
				R.color.chartreuse,
				false),
		MAGNITUDE_MAG_FIELD(8,
				"mag_field_data",
				EnvironmentReadingCategoryTypes.TEMPERATURE_OTHER,
				R.color.spring_green,
				false),
		BARO_ALTITUDE(9,
				"baro_altitude_data",
				EnvironmentReadingCategoryTypes.PRESSURE_ALTITUDE,	
				R.color.violet,
				true),
		GPS_ALTITUDE(10,
				"gps_altitude_data",
				EnvironmentReadingCategoryTypes.PRESSURE_ALTITUDE,	
				R.color.rose,
				true),
		DENSITY_ALTITUDE(11,
				"density_altitude_data",
				EnvironmentReadingCategoryTypes.PRESSURE_ALTITUDE,	
				R.color.magenta,
				true);
		
		/**
		 * These repeat the constructor indices as compile-time constants because switch case
		 * labels must be constant expressions and cannot call getIndex().
		 */
		private static final int INDEX_TEMPERATURE = 0;
		private static final int INDEX_PRESSURE = 1;
		private static final int INDEX_RELATIVE_HUMIDITY = 2;
		private static final int INDEX_ABSOLUTE_HUMIDITY = 3;
		private static final int INDEX_DEW_POINT = 4;
		private static final int INDEX_MIXING_RATIO = 5;
		private static final int INDEX_HEAT_INDEX = 6;
		private static final int INDEX_ILLUMINANCE = 7;
		private static final int INDEX_MAGNITUDE_MAG_FIELD = 8;
		private static final int INDEX_BARO_ALTITUDE = 9;
		private static final int INDEX_GPS_ALTITUDE = 10;
		private static final int INDEX_DENSITY_ALTITUDE = 11;
		/**
		 * Kept by hand rather than taken from values().length, so it must be raised whenever a
		 * constant is added; the other indexed enums below keep their count the same way.
		 */
		public static final int count = 12;
		
		private final int index;
		private final String english_file_name;
		private final EnvironmentReadingCategoryTypes category;
		private final int color_resid;
		/**
		 * True only for BARO_ALTITUDE, GPS_ALTITUDE and DENSITY_ALTITUDE, which are the
		 * PRESSURE_ALTITUDE members other than PRESSURE.
		 */
		private final boolean is_altitude_type;
		
		EnvironmentReadingTypes(int index, String english_file_name, EnvironmentReadingCategoryTypes category, int color_resid, boolean is_altitude_type) {
			this.index = index;
			this.english_file_name = english_file_name;
			this.category = category;
			this.color_resid = color_resid;
			this.is_altitude_type = is_altitude_type;
		}
		
		public int getIndex() {
			return index;
		}
		
		public String getEnglishFileName() {
			return english_file_name;
		}
		
		public EnvironmentReadingCategoryTypes getCategory() {
			return category;
		}
		
		public int getColorResId() {
			return color_resid;
		}
		
		public boolean isAltitudeType() {
			return is_altitude_type;
		}
		
		/**
		 * Maps an integer back to its constant, so 9 gives BARO_ALTITUDE; any value outside 0 to
		 * 11 matches no case and returns null, which callers must handle.
		 */
		public static EnvironmentReadingTypes getEnvironmentReadingType(int index) {
			EnvironmentReadingTypes return_type = null;
			
			switch(index) {
				case INDEX_TEMPERATURE:
					return_type = TEMPERATURE;
					break;
				case INDEX_PRESSURE:
					return_type = PRESSURE;
					break;
				case INDEX_RELATIVE_HUMIDITY:
					return_type = RELATIVE_HUMIDITY;
					break;
				case INDEX_ABSOLUTE_HUMIDITY:
					return_type = ABSOLUTE_HUMIDITY;
					break;
				case INDEX_DEW_POINT:
					return_type = DEW_POINT;
					break;
				case INDEX_MIXING_RATIO:
					return_type = MIXING_RATIO;
					break;
				case INDEX_HEAT_INDEX:
					return_type = HEAT_INDEX;
					break;
				case INDEX_ILLUMINANCE:
					return_type = ILLUMINANCE;
					break;
				case INDEX_MAGNITUDE_MAG_FIELD:
					return_type = MAGNITUDE_MAG_FIELD;
					break;
				case INDEX_BARO_ALTITUDE:
					return_type = BARO_ALTITUDE;
					break;
				case INDEX_GPS_ALTITUDE:
					return_type = GPS_ALTITUDE;
					break;
				case INDEX_DENSITY_ALTITUDE:
					return_type = DENSITY_ALTITUDE;
					break;
			}
			
			return return_type;
		}
		
	}
	
	/**
	 * Phases are numbered 0 for new through 4 for full to 7 for waning crescent, and both the
	 * index lookup and the image choice follow that order.
	 */
	public enum MoonPhaseTypes {
		
		NEW(0),
		WAXING_CRESCENT(1),
		FIRST_QUARTER(2),
		WAXING_GIBBOUS(3),
		FULL(4),
		WANING_GIBBOUS(5),
		LAST_QUARTER(6),
		WANING_CRESCENT(7);
		
		private static final int INDEX_NEW = 0;
		private static final int INDEX_WAXING_CRESCENT = 1;
		private static final int INDEX_FIRST_QUARTER = 2;
		private static final int INDEX_WAXING_GIBBOUS = 3;
		private static final int INDEX_FULL = 4;
		private static final int INDEX_WANING_GIBBOUS = 5;
		private static final int INDEX_LAST_QUARTER = 6;
		private static final int INDEX_WANING_CRESCENT = 7;
		public static final int count = 8;
		
		private final int index;
		
		MoonPhaseTypes(int index) {
			this.index = index;
		}
		
		public int getIndex() {
			return index;
		}
		
		/**
		 * Latitude goes to Validator before anything else. In the north the image number equals
		 * the phase index; south of the equator each other phase uses image 8 minus its index, so
		 * FIRST_QUARTER (2) at latitude -33 shows moon_phase6. NEW and FULL use the same image in
		 * both hemispheres, and a latitude of exactly 0 counts as northern.
		 */
		public static int getMoonPhaseImageResource(MoonPhaseTypes type, double latitude_deg) {
			Validator.validateLatitudeDeg(latitude_deg);
			
			// Platform fallback icon; each of the eight constants has a case below, so it is
			// replaced for every non-null type, while a null type makes the switch throw
			// NullPointerException.
			int resource_id = android.R.drawable.ic_dialog_alert;
			
			// The moon's lit side appears mirrored in the southern hemisphere
			boolean southern_hemi = latitude_deg < 0;
			
			switch(type) {
				
				case NEW:
					resource_id = R.drawable.moon_phase0;
					break;
				case WAXING_CRESCENT:
					resource_id = southern_hemi ? R.drawable.moon_phase7 
										: R.drawable.moon_phase1;
					break;
				case FIRST_QUARTER:
					resource_id = southern_hemi ? R.drawable.moon_phase6 
										: R.drawable.moon_phase2;
					break;
				case WAXING_GIBBOUS:
					resource_id = southern_hemi ? R.drawable.moon_phase5 
										: R.drawable.moon_phase3;
					break;
				case FULL:
					resource_id = R.drawable.moon_phase4;
					break;
				case WANING_GIBBOUS:
					resource_id = southern_hemi ? R.drawable.moon_phase3 
										: R.drawable.moon_phase5;
					break;
				case LAST_QUARTER:
					resource_id = southern_hemi ? R.drawable.moon_phase2 
										: R.drawable.moon_phase6;
					break;
				case WANING_CRESCENT:
					resource_id = southern_hemi ? R.drawable.moon_phase1 
										: R.drawable.moon_phase7;
					break;
			}
			
			return resource_id;
		}
		
		/**
		 * Same pattern as the reading type lookup: 0 to 7 give a phase, and any other integer
		 * returns null.
		 */
		public static MoonPhaseTypes getMoonPhaseType(int index) {
			MoonPhaseTypes return_type = null;
			
			switch(index) {
				case INDEX_NEW:
					return_type = NEW;
					break;
				case INDEX_WAXING_CRESCENT:
					return_type = WAXING_CRESCENT;
					break;
				case INDEX_FIRST_QUARTER:
					return_type = FIRST_QUARTER;
					break;
				case INDEX_WAXING_GIBBOUS:
					return_type = WAXING_GIBBOUS;
					break;
				case INDEX_FULL:
					return_type = FULL;
					break;
				case INDEX_WANING_GIBBOUS:
					return_type = WANING_GIBBOUS;
					break;
				case INDEX_LAST_QUARTER:
					return_type = LAST_QUARTER;
					break;
				case INDEX_WANING_CRESCENT:
					return_type = WANING_CRESCENT;
					break;
			}
			
			return return_type;
		}
		
	}
	
	/**
	 * Shares three constant names with GraphingFailureTypes below; the failure enum has UNKNOWN
	 * where this one has OK.
	 */
	public enum GraphingAsyncResultTypes {
		
		OK,
		NO_READINGS_FOR_TIME_PERIOD,
		NO_VALID_READINGS_FOR_TIME_PERIOD,
		NO_READINGS_CHOSEN;
		
	}
	
	public enum GraphingFailureTypes {
		
		UNKNOWN,
		NO_READINGS_FOR_TIME_PERIOD,
		NO_VALID_READINGS_FOR_TIME_PERIOD,
		NO_READINGS_CHOSEN;
		
	}

	/**
	 * Index values run from 0 for TOP_LEFT to 2 for BOTTOM_RIGHT and must stay in step with the
	 * INDEX_ constants used by the lookup.
	 */
	public enum ScreenCompartmentTypes {
		
		TOP_LEFT(0),
		MIDDLE(1),
		BOTTOM_RIGHT(2);
		
		private static final int INDEX_TOP_LEFT = 0;
		private static final int INDEX_MIDDLE = 1;
		private static final int INDEX_BOTTOM_RIGHT = 2;
		public static final int count = 3;

		private final int index;
		
		ScreenCompartmentTypes(int index) {
			this.index = index;
		}
		
		public int getIndex() {
			return index;
		}
		
		/**
		 * Returns null for any index other than 0, 1 or 2.
		 */
		public static ScreenCompartmentTypes getScreenCompartmentType(int index) {
			ScreenCompartmentTypes return_type = null;
			
			switch(index) {
				case INDEX_TOP_LEFT:
					return_type = TOP_LEFT;
					break;
				case INDEX_MIDDLE:
					return_type = MIDDLE;
					break;
				case INDEX_BOTTOM_RIGHT:
					return_type = BOTTOM_RIGHT;
					break;
			}
			
			return return_type;
		}
	}
	
	/**
	 * This enum and the two formatter enums after it have no fields, so only their names and
	 * declaration order tell the constants apart.
	 */
	public enum SimpleDateFormatterTypes {
		
		SHORT_DATE_SHORT_TIME,
		YEAR
		
	}
	
	public enum DateFormatterTypes {
	
		FULL_DATE_MEDIUM_TIME,
		MEDIUM_DATE_MEDIUM_TIME,
		SHORT_DATE_MEDIUM_TIME,
		NO_DATE_MEDIUM_TIME
		
	}
	
	public enum DecimalFormatterTypes {
		
		WHOLE_NUMBER,
		ONE_DECIMAL,
		TWO_DECIMAL,
		TWO_DECIMAL_PLUS_MINUS,
		THREE_DECIMAL,
		SCIENTIFIC_NOTATION
		
	}
	
	
	/**
	 * Each provider's class name is built by appending a simple class name to
	 * StringConstants.application_package_name. The is_single_type flag is true for the three
	 * providers at indices 2 to 4 and false for WIDE and TALL.
	 */
	public enum LegacyWidgetProviderTypes {
		
		WIDE(0,
				StringConstants.application_package_name + ".MyAppWidgetProviderWide",
				false),
		TALL(1,
				StringConstants.application_package_name + ".MyAppWidgetProviderTall",
				false),
		SINGLE_TEMP(2,
				StringConstants.application_package_name + ".MyAppWidgetProviderSingleTemp",
				true),
		SINGLE_PRESSURE(3,
				StringConstants.application_package_name + ".MyAppWidgetProviderSinglePressure",
				true),
		SINGLE_HUMIDITY(4,
				StringConstants.application_package_name + ".MyAppWidgetProviderSingleHumidity",
				true);
		
		private static final int INDEX_WIDE = 0;
		private static final int INDEX_TALL = 1;
		private static final int INDEX_SINGLE_TEMP = 2;
		private static final int INDEX_SINGLE_PRESSURE = 3;
		private static final int INDEX_SINGLE_HUMIDITY = 4;
		public static final int count = 5;
		
		private final int index;
		private final String full_class_name;
		private final boolean is_single_type;
		
		
		
		LegacyWidgetProviderTypes(int index, String full_class_name, boolean is_single_type) {
			this.index = index;
			this.full_class_name = full_class_name;
			this.is_single_type = is_single_type;
		}
		
		public int getIndex() {
			return index;
		}
		
		public String getClassName() {
			return full_class_name;
		}
		
		public boolean isSingleType() {
			return is_single_type;
		}
		
		/**
		 * Returns null for any index outside 0 to 4.
		 */
		public static LegacyWidgetProviderTypes getWidgetProviderType(int index) {
			LegacyWidgetProviderTypes return_type = null;
			
			switch(index) {
				case INDEX_WIDE:
					return_type = WIDE;
					break;
				case INDEX_TALL:
					return_type = TALL;
					break;
				case INDEX_SINGLE_TEMP:
					return_type = SINGLE_TEMP;
					break;
				case INDEX_SINGLE_PRESSURE:
					return_type = SINGLE_PRESSURE;
					break;
				case INDEX_SINGLE_HUMIDITY:
					return_type = SINGLE_HUMIDITY;
					break;
			}
			
			return return_type;
		}
		
	}
	
	public enum LEDColorTypes {
		
		RED,
		BLUE,
		WHITE
		
	}

}
