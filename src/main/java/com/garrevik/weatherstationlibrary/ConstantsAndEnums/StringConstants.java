/*
 * Collects shared fixed strings: symbols and marks, date patterns, package and file names, a
 * storage directory, and nested SharedPreferences keys. Only directory is computed, at class
 * initialization; the rest are compile-time constants. Most key arrays list twelve readings in one
 * order, temperature first and density altitude last, so one index picks the same reading in each.
 * records and records_times hold that reading's max at 2i and min at 2i+1, so pressure (i = 1) is
 * entries 2 and 3. In time_last_readings, pressure and barometric altitude share one key, and
 * absolute humidity, dew point and heat index share another.
 */
package com.garrevik.weatherstationlibrary.ConstantsAndEnums;

import android.os.Environment;

/**
 * Suppresses the IDE spell-check inspection, which would otherwise flag the abbreviated key
 * constants and the run-together date pattern letters below.
 */
@SuppressWarnings("SpellCheckingInspection")
public final class StringConstants
{
    /**
     * Throwing instead of leaving an empty body means even a reflective call made accessible
     * through setAccessible fails, so no instance can ever exist.
     */
    private StringConstants() { throw new AssertionError(); } // this class is not publicly instantiable
    
    // numbers
    public static final String ZERO = "0";
    /**
     * Decimal integers as text, each equal to String.valueOf of its number (ZERO is "0", FOURTEEN
     * is "14"); as compile-time constants they can serve as case labels in a switch on a String.
     */
    public static final String ONE = "1";
    public static final String TWO = "2";
    public static final String THREE = "3";
    public static final String FOUR = "4";
    public static final String FIVE = "5";
    public static final String SIX = "6";
    public static final String SEVEN = "7";
    public static final String EIGHT = "8";
    public static final String NINE = "9";
    public static final String TEN = "10";
    public static final String ELEVEN = "11";
    public static final String TWELVE = "12";
    public static final String THIRTEEN = "13";
    public static final String FOURTEEN = "14";
    
    // other
    public final static String NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH = StringConstants.application_package_name + ".nie_environment_reading_type_for_graphing"; // IntentExtraName, used for deciding which environmental reading to graph
    /**
     * Standard sea-level atmospheric pressure in hectopascals (millibars), kept as text like the
     * other constants here.
     */
    public final static String PRESSURE_STANDARD_ATMOSPHERE = "1013.25";
    /**
     * Pattern letters run together with no separators or literal text: E weekday, MMM month, d day
     * of month, h hour 1 to 12, m minute, a AM/PM marker.
     */
    public final static String DESCRIPTIVE_DATE_FORMAT_JB18 = "EMMMdhma";
    /**
     * Same fields as above but with five-letter weekday and month runs, which in Unicode (CLDR)
     * date patterns select the narrow form of those names.
     */
    public final static String DESCRIPTIVE_DATE_SHORT_FORMAT_JB18 = "EEEEEMMMMMdhma";
    /**
     * Up, left-right and down arrows as Unicode escapes, one per trend direction.
     */
    public static final String RISING_INDICATOR = "\u2191";
    public static final String STEADY_INDICATOR = "\u2194";
    public static final String FALLING_INDICATOR = "\u2193";
    /**
     * Unicode degree sign; PERCENT_SYMBOL below is the plain ASCII character.
     */
    public static final String DEGREES_SYMBOL = "\u00B0";
    public static final String PERCENT_SYMBOL = "%";
    /**
     * Square brackets mark a weekly high or low, the biweekly marks double the brackets, and the
     * daily marks use lowercase letters in parentheses, so a mark from each period stays distinct
     * when several appear in the same text.
     */
    public static final String weekly_hi_mark = "[H]";
    public static final String weekly_lo_mark = "[L]";
    public static final String biweekly_hi_mark = "[[H]]";
    public static final String biweekly_lo_mark = "[[L]]";
    public static final String daily_hi_mark = "(h)";
    public static final String daily_lo_mark = "(l)";
    public static final String DEVELOPER_NAME = "Example Dev";
    /**
     * The free and pro package names differ only by the trailing "pro".
     */
    public static final String application_package_name_free = "com.garrevik.weatherstation";
    public static final String application_package_name_pro = "com.garrevik.weatherstationpro";
    /**
     * Selects the pro package. NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH above reads this field by its
     * qualified name, which Java allows before the declaration, and since both are compile-time
     * constants it becomes
     * "com.garrevik.weatherstationpro.nie_environment_reading_type_for_graphing". Constant strings
     * are copied into each using class at compile time, so after changing this line every class
     * that uses the extra must be recompiled.
     */
    public static final String application_package_name = application_package_name_pro;
    public static final String application_google_play_url_pro = "http://goo.gl/6JgAm";
    /**
     * Suffixes for readings files; a base name such as "x" becomes "x_auto_log.txt" here or
     * "x_export.txt" with the line below.
     */
    public static final String filename_readings_auto_logging_appendage = "_auto_log.txt";
    public static final String filename_readings_export_appendage = "_export.txt";
    public final static String filename_screenshot = "screenshot.jpg";
    /**
     * Not a compile-time constant, so it is resolved when the class is initialized, from the
     * external storage path at that moment; reading only constant fields such as ZERO is inlined
     * and does not trigger that initialization.
     */
    public static final String directory = Environment.getExternalStorageDirectory().toString() + "/weather_station";
    /**
     * Fully qualified class name as text, under the pro package prefix held above.
     */
    public static final String widget_provider_pro_new_class_name = "com.garrevik.weatherstationpro.MyAppWidgetProviderProNew";
    
    // SharedPreferences
    public static final class MySharedPreferencesKeys
    {
        /**
         * Same reflective-instantiation guard as the outer class.
         */
        private MySharedPreferencesKeys() { throw new AssertionError(); } // this class is not publicly instantiable
        
        //pref
        public static final String pref_graph_multi_select_click = "pref_graph_multi_select";
        /**
         * Equals the prefix of every entry in pref_notifications_rf, whose keys append a reading
         * suffix such as "_temperature", just as pref_graph_multi_select_click is the prefix of
         * each pref_graph_multi_select key.
         */
        public static final String pref_notifications_rf_base_key = "pref_notifications_rf";
        public static final String pref_widget_pro_new_click = "pref_widget_pro_new";
        
        //pref
        public static final String bgreset = "pref_graph_reset";
        /**
         * Each value is the name under which a setting is stored, so changing a string value
         * rather than the field name leaves settings saved under the old value unreachable.
         */
        public static final String pkso = "pref_keep_screen_on";
        public static final String pwl = "pref_wakelocks";
        
        //pref app theme
        public static final String papptn = "pref_application_theme_new";
        
        //pref
        public static final String pas = "pref_altimeter_setting";
        public static final String pe = "pref_elevation";
        public static final String peleu = "pref_elevation_units";
        public static final String pgps = "pref_gps_setting";
        public static final String pslp = "pref_sea_level_pressure";
        public static final String ppresalt = "pref_pressure_altitude";
        public static final String pfilt = "pref_filtering";
        
        //pref autolog
        public static final String pautolog = "pref_auto_logging";
        public static final String pgi = "pref_graph_interval";
        
        //pref main screen readings screen
        public static final String pmsrscreen = "pref_main_screen_readings_screen";
        public static final String ppu = "pref_pressure_units";
        public static final String ph = "pref_humidity";
        public static final String pahu = "pref_absol_hum_units";
        public static final String ptempother = "pref_temperature_other";
        public static final String ptu = "pref_temperature_units";

        //pref
        public static final String pcvscreen = "pref_calibrate_values_screen";
        /**
         * Every offset key extends "pref_offset_values_", and povs is that stem plus "screen";
         * there is one offset each for temperature, pressure, GPS altitude, relative humidity,
         * magnetic field and light.
         */
        public static final String povs = "pref_offset_values_screen";
        public static final String povt = "pref_offset_values_temperature";
        public static final String povp = "pref_offset_values_pressure";
        public static final String povgpsalt = "pref_offset_values_gps_altitude";
        public static final String povrh = "pref_offset_values_rel_hum";
        public static final String povmf = "pref_offset_values_mag_field";
        public static final String povl = "pref_offset_values_light";

        //pref
        public static final String pbgscreen = "pref_graph_screen";
        public static final String pwbcn = "pref_widget_bg_color_new";
        
        //pref
        public static final String pcgappear = "pref_category_graph_appearance";
        
        //pref
        public static final String[] last_readings= {"temp_last_reading", "pressure_last_reading", "relative_humidity_last_reading", "absolute_humidity_last_reading", "dew_point_last_reading", "mixing_ratio_last_reading", "heat_index_last_reading", "illuminance_last_reading", "mag_field_last_reading", "baro_altitude_last_reading", "gps_altitude_last_reading", "density_altitude_last_reading"};
        
        //pref
        public static final String[] time_last_readings = { "time_temp_last_reading", "time_pressure_baro_altitude_last_reading", "time_relative_humidity_last_reading", "time_absolute_humidity_dew_point_last_reading", "time_absolute_humidity_dew_point_last_reading", "time_mixing_ratio_last_reading", "time_absolute_humidity_dew_point_last_reading", "time_illuminance_last_reading", "time_mag_field_last_reading", "time_pressure_baro_altitude_last_reading", "time_gps_last_reading", "time_density_altitude_last_reading"};
        
        //pref
        public static final String llong = "last_longitude";
        public static final String llat = "last_latitude";
        public static final String tlr = "time_last_reading";
        public static final String tlre = "time_last_reading_elapsed";

        //pref
        public static final String[] records= {"temp_record_max","temp_record_min","pres_record_max","pres_record_min","rel_hum_record_max","rel_hum_record_min","abs_hum_record_max","abs_hum_record_min","dew_record_max","dew_record_min","mixing_ratio_record_max","mixing_ratio_record_min","heat_index_record_max","heat_index_record_min","illuminance_record_max","illuminance_record_min","mag_field_record_max","mag_field_record_min","baro_altitude_record_max","baro_altitude_record_min","gps_altitude_record_max","gps_altitude_record_min","density_altitude_record_max","density_altitude_record_min"};
        
        //pref
        public static final String[] records_times = {"temp_record_max_time","temp_record_min_time","pres_record_max_time","pres_record_min_time","rel_hum_record_max_time","rel_hum_record_min_time","abs_hum_record_max_time","abs_hum_record_min_time","dew_record_max_time","dew_record_min_time","mix_rat_record_max_time","mix_rat_record_min_time","heat_ind_record_max_time","heat_ind_record_min_time","illuminance_record_max_time","illuminance_record_min_time","mag_field_record_max_time","mag_field_record_min_time","baro_altitude_record_max_time","baro_altitude_record_min_time","gps_altitude_record_max_time","gps_altitude_record_min_time","density_altitude_record_max_time","density_altitude_record_min_time"};
        
        // pref battery calibration screen
        public static final String pbcscreen = "pref_battery_calibration_screen";
        /**
         * Status, enable, clear and the relative humidity enable all sit under the
         * "pref_battery_calibration_" stem shared with pbcscreen.
         */
        public static final String pbcstatus = "pref_battery_calibration_status";
        public static final String pbce = "pref_battery_calibration_enable";
        public static final String pbcc = "pref_battery_calibration_clear";
        public static final String pbcrhe = "pref_battery_calibration_rh_enable";
        
        //pref - battery calibration values
        public static final String btrhomp = "battery_temperature_rel_hum_offset_slope_prelim";
        /**
         * The relative humidity and temperature offsets each have a slope key and a constant key,
         * and each of those has a "_prelim" twin; btrhomp and btrhom, for example, differ only by
         * that suffix.
         */
        public static final String btrhom = "battery_temperature_rel_hum_offset_slope";
        public static final String btrhobp = "battery_temperature_rel_hum_offset_constant_prelim";
        public static final String btrhob = "battery_temperature_rel_hum_offset_constant";
        public static final String btrhorh1 = "battery_temperature_rel_hum_offset_rel_hum1";
        public static final String btrhobt1 = "battery_temperature_rel_hum_offset_battery_temp1";
        public static final String btrhobtmd = "battery_temperature_rel_hum_offset_battery_temp_max_delta";
        public static final String bttomp = "battery_temperature_temperature_offset_slope_prelim";
        public static final String bttom = "battery_temperature_temperature_offset_slope";
        public static final String bttobp = "battery_temperature_temperature_offset_constant_prelim";
        public static final String bttob = "battery_temperature_temperature_offset_constant";
        public static final String bttoat1 = "battery_temperature_temperature_offset_ambient_temp1";
        public static final String bttobt1 = "battery_temperature_temperature_offset_battery_temp1";
        public static final String bttobtmd = "battery_temperature_temperature_offset_battery_temp_max_delta";
        public static final String bttesr = "battery_temp_time_started_readings";
        
        // pref
        public static final String[] pref_widget_new_click = { "pref_widget_wide", "pref_widget_tall", "pref_widget_temperature", "pref_widget_pressure", "pref_widget_humidity"};
        /**
         * Rows follow pref_widget_new_click: row 0 wide, 1 tall, 2 temperature, 3 pressure, 4
         * humidity. Only the wide and tall rows cover all twelve readings in the shared order;
         * rows 2 to 4 hold three, four and five keys, so a column index there is not a reading
         * index, e.g. pref_widget_new[2][1] is the illuminance key, not pressure.
         */
        public static final String[][] pref_widget_new = {{"pref_widget_wide_temp","pref_widget_wide_pressure","pref_widget_wide_rh","pref_widget_wide_abs_hum","pref_widget_wide_dew_point","pref_widget_wide_mixing_ratio","pref_widget_wide_heat_index","pref_widget_wide_illuminance","pref_widget_wide_mag_field","pref_widget_wide_baro_alt","pref_widget_wide_gps_alt","pref_widget_wide_density_alt"},{"pref_widget_tall_temp","pref_widget_tall_pressure","pref_widget_tall_rh","pref_widget_tall_abs_hum","pref_widget_tall_dew_point","pref_widget_tall_mixing_ratio","pref_widget_tall_heat_index","pref_widget_tall_illuminance","pref_widget_tall_mag_field","pref_widget_tall_baro_alt","pref_widget_tall_gps_alt","pref_widget_tall_density_alt"},{"pref_widget_temperature_temp","pref_widget_temperature_illuminance","pref_widget_temperature_mag_field"}, {"pref_widget_pressure_pressure","pref_widget_pressure_baro_alt","pref_widget_pressure_gps_alt","pref_widget_pressure_density_alt"}, {"pref_widget_humidity_rh","pref_widget_humidity_abs_hum","pref_widget_humidity_dew_point","pref_widget_humidity_mixing_ratio","pref_widget_humidity_heat_index" } };
        /**
         * The trailing comma inside the braces adds no element, so this array still has twelve
         * keys in the shared reading order, from temperature to density altitude.
         */
        public static final String[] pref_pro_new_widget_multi_select = { "pref_pro_new_widget_multi_select_temp", "pref_pro_new_widget_multi_select_pressure", "pref_pro_new_widget_multi_select_rh", "pref_pro_new_widget_multi_select_abs_hum", "pref_pro_new_widget_multi_select_dew_point", "pref_pro_new_widget_multi_select_mixing_ratio", "pref_pro_new_widget_multi_select_heat_index", "pref_pro_new_widget_multi_select_illuminance", "pref_pro_new_widget_multi_select_mag_field", "pref_pro_new_widget_multi_select_baro_alt", "pref_pro_new_widget_multi_select_gps_alt", "pref_pro_new_widget_multi_select_density_alt", };
        
        //pref
        public static final String pws = "pref_widget_size";
        public static final String pwst = "pref_widget_style";
        public static final String pwr = "pref_widget_refresh";
        public static final String pwi = "pref_widget_interval";
        public static final String pwcn = "pref_widget_color_new";
        public static final String pwsi = "pref_widget_show_indicators";
        public static final String pwsls = "pref_widget_size_lockscreen";
        public static final String pwscreen = "pref_widget_screen";
        
        //pref
        public static final String[] pref_bg_readings = { "pref_temp_sensor", "pref_pressure_sensor", "pref_humidity_sensor", "pref_light_sensor", "pref_mag_field_sensor", "pref_gps_altitude_sensor",};
        
        //pref
        public static final String ponscreen = "pref_ongoing_notification_screen";
        public static final String pone = "pref_ongoing_notification_enable";
        public static final String pond = "pref_ongoing_notification_display";
        
        //pref
        public static final String pns = "pref_notifications_screen";
        /**
         * The enabled, rf and values arrays are parallel, twelve keys each in the shared reading
         * order, so index 8 is the magnetic field in all three and in pref_graph_multi_select
         * below.
         */
        public static final String[] pref_notifications_enabled = {"pref_notifications_enable_temperature","pref_notifications_enable_pressure","pref_notifications_enable_rel_hum","pref_notifications_enable_abs_hum","pref_notifications_enable_dew_point","pref_notifications_enable_mixing_ratio","pref_notifications_enable_heat_index","pref_notifications_enable_illuminance", "pref_notifications_enable_magnetic_field", "pref_notifications_enable_baro_altitude", "pref_notifications_enable_gps_altitude", "pref_notifications_enable_density_altitude"};
        public static final String[] pref_notifications_rf = {"pref_notifications_rf_temperature","pref_notifications_rf_pressure","pref_notifications_rf_rel_hum","pref_notifications_rf_abs_hum","pref_notifications_rf_dew_point","pref_notifications_rf_mixing_ratio","pref_notifications_rf_heat_index","pref_notifications_rf_illuminance", "pref_notifications_rf_magnetic_field", "pref_notifications_rf_baro_altitude", "pref_notifications_rf_gps_altitude", "pref_notifications_rf_density_altitude"};
        public static final String[] pref_notifications_values = {"pref_notifications_value_temperature","pref_notifications_value_pressure","pref_notifications_value_rel_hum","pref_notifications_value_abs_hum","pref_notifications_value_dew_point","pref_notifications_value_mixing_ratio","pref_notifications_value_heat_index","pref_notifications_value_illuminance", "pref_notifications_value_magnetic_field", "pref_notifications_value_baro_altitude", "pref_notifications_value_gps_altitude", "pref_notifications_value_density_altitude"};
        public static final String[] pref_graph_multi_select = {"pref_graph_multi_select_temp","pref_graph_multi_select_pressure","pref_graph_multi_select_rh","pref_graph_multi_select_abs_hum","pref_graph_multi_select_dew_point","pref_graph_multi_select_mixing_ratio","pref_graph_multi_select_heat_index","pref_graph_multi_select_illuminance","pref_graph_multi_select_mag_field", "pref_graph_multi_select_baro_alt", "pref_graph_multi_select_gps_alt", "pref_graph_multi_select_density_alt"};
        
        //pref
        public static final String pgls = "pref_graph_labels_size";
        public static final String pmru = "pref_mixing_ratio_units";
        public static final String pgldtf = "pref_graph_labels_date_time_format";
        public static final String pnv = "pref_notifications_vibrate";
        public static final String pnso = "pref_notifications_sound";
        public static final String pnled = "pref_notifications_led";
        
        //pref
        public static final String pgmulti = "pref_graph_multi";
        
        //pref screen_readings
        public static final String phsrs = "pref_humidity_screen_readings_screen";
        /**
         * Three ordered slot keys for the humidity screen, suffixed 1 to 3; ppasrcomps below has
         * the same three-slot shape for the pressure and altitude screen.
         */
        public static final String[] phsrcomps = {"pref_humidity_screen_readings_1","pref_humidity_screen_readings_2","pref_humidity_screen_readings_3"};
        public static final String ppasrs = "pref_pressure_altitude_screen_readings_screen";
        public static final String[] ppasrcomps = {"pref_pressure_altitude_screen_readings_1","pref_pressure_altitude_screen_readings_2","pref_pressure_altitude_screen_readings_3"};
        
        //pref
        public static final String pkkalarm = "pref_kitkat_alarm";
        
        // pro
        public static final String pro_init_showed = "pro_init_showed";
        public static final String pprov = "pref_pro_version";
    }
}
