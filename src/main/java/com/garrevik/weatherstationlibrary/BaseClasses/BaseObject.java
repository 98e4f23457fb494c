/*
 * Holds one context's cached settings and resources, and runs an optional background sensor thread
 * that turns raw environmental sensor events into corrected readings, derived quantities, stored
 * records and listener callbacks. Callers create the sensor object with setBaseSensorObject, start
 * it with turnOnBaseSensorObject and stop it with turnOffBaseSensorObject. Each event is filtered,
 * offset, recorded through the shared preferences editor and then posted to the listener on the
 * main looper. A static per-sensor cache keeps the latest value across instances, so a newly
 * started object can replay known readings before its own sensors report. Refresh drops cached
 * flags and the sensor object so they are rebuilt on next use.
 */
package com.garrevik.weatherstationlibrary.BaseClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.garrevik.weatherstationlibrary.BackgroundBatteryService;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.ElevationProvider;
import com.garrevik.weatherstationlibrary.EnvironmentSensorsProvider;
import com.garrevik.weatherstationlibrary.Interfaces.SensorValuesChangeListener;
import com.garrevik.weatherstationlibrary.Utilities.Formatters;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.ArrayList;
import java.util.List;

public final class BaseObject {

    public static final boolean PRO_VERSION = true;

    public static final boolean KITKAT_PLUS,
            JELLY_BEAN_18_PLUS,
            JELLY_BEAN_17_PLUS,
            JELLY_BEAN_16_PLUS;

    /**
     * Process-wide cache of the latest corrected value per sensor index, shared by every
     * BaseObject; NaN means no value yet. onSensorChanged writes it and
     * setCachedMostRecentRawSensorValueIfNecessary reads it.
     */
    private static volatile double[] most_recent_raw_sensor_values;

    static {
        // Sized and indexed the same way as EnvironmentSensorsProvider.sensor_types_used_v2, so
        // index i always refers to the same sensor type here and in each instance.
        most_recent_raw_sensor_values = new double[EnvironmentSensorsProvider.number_of_sensors_used];
        for (int i = 0; i < EnvironmentSensorsProvider.number_of_sensors_used; i++) {
            most_recent_raw_sensor_values[i] = Double.NaN;
        }

        KITKAT_PLUS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        JELLY_BEAN_18_PLUS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
        JELLY_BEAN_17_PLUS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
        JELLY_BEAN_16_PLUS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    }

    /**
     * Null means the preference has not been read yet; the getters read it once and keep it until
     * Refresh sets it back to null, so later preference changes are not seen before then.
     */
    private Boolean altimeter_setting = null,
            gps_setting = null;

    private ElevationProvider elevation_provider = null;

    private BaseSensorObject base_sensor_object = null;

    private final Context ctx;

    public BaseObject(Context ctx) {
        // Only the application context is kept, so this object does not hold on to the activity or
        // service that created it.
        this.ctx = ctx.getApplicationContext();
    }

    public ElevationProvider getElevationProvider() {
        return elevation_provider;
    }

    public void setElevationProvider(ElevationProvider elevation_provider) {
        this.elevation_provider = elevation_provider;
    }

    public void unregisterGPSElevationProvider() {
        if (elevation_provider != null) {
            elevation_provider.unregisterGPS();
        }
    }

    public BaseSensorObject getBaseSensorObject() {
        return base_sensor_object;
    }

    public void setBaseSensorObject(SensorValuesChangeListener svl,
                                    Enums.EnvironmentReadingTypes[] types_to_sense_for) {
        // The listener is cast to Context, so it must itself be a Context such as an activity or
        // service, or this throws ClassCastException. The sensor object's constructor checks this
        // context's type to decide on filtering and battery calibration.
        base_sensor_object = new BaseSensorObject((Context) svl, svl, types_to_sense_for);
    }

    /**
     * A BaseSensorObject is a HandlerThread started in turnOn, so it can be turned on only once;
     * after turning it off, a new one must be made with setBaseSensorObject.
     */
    public void turnOnBaseSensorObject(int sensor_delay) {
        if (base_sensor_object != null) {
            base_sensor_object.turnOn(sensor_delay);
        }
    }

    public void turnOffBaseSensorObject() {
        if (base_sensor_object != null) {
            base_sensor_object.turnOff();
        }
    }

    /**
     * Returns null when no sensor object exists, otherwise the filtering flag fixed when that
     * object was built.
     */
    public Boolean isBaseSensorObjectFiltering() {
        Boolean is = null;
        if (base_sensor_object != null) {
            is = base_sensor_object.enable_filtering;
        }
        return is;
    }

    public boolean isAltimeterSettingEnabled() {
        if (altimeter_setting == null) {
            altimeter_setting = getPrefs().getBoolean("pref_altimeter_setting", false);
        }
        return altimeter_setting;
    }

    public boolean isGPSSettingEnabled() {
        if (gps_setting == null) {
            gps_setting = getPrefs().getBoolean("pref_gps_setting", false);
        }
        return gps_setting;
    }

    /**
     * prefs, res and editor are static, so the first call fills them for all instances and Refresh
     * does not reset them.
     */
    public SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        }
        return prefs;
    }

    /**
     * A single editor is shared, so puts from record updates across calls accumulate in it until
     * some caller runs apply.
     */
    public SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = getPrefs().edit();
        }
        return editor;
    }

    public Resources getResources() {
        if (res == null) {
            res = ctx.getResources();
        }
        return res;
    }

    /**
     * The sensor object is dropped here without turnOff, so turning it off first is left to the
     * caller.
     */
    public void Refresh() {
        altimeter_setting = null;
        gps_setting = null;
        elevation_provider = null;
        base_sensor_object = null;
        Formatters.refreshAllFormatters();
        UtilityMethods.refreshAllRelevantPrivateStaticFields();
    }

    private static SharedPreferences prefs = null;

    private static Resources res = null;

    private static SharedPreferences.Editor editor = null;

    /**
     * Inner, non-static class: it uses the outer instance's getPrefs, getEditor and context. It
     * gets sensor events, applies offsets, filtering and battery calibration, and fans results out
     * to records and the listener.
     */
    final class BaseSensorObject extends HandlerThread implements SensorEventListener {

        /**
         * Created lazily because getLooper only returns a looper once the thread has been started;
         * calling this before start in turnOn would pass no looper to the Handler.
         */
        private synchronized Handler getHandler() {
            if (handler == null) {
                handler = new Handler(getLooper());
            }
            return handler;
        }

        private Handler handler;

        /**
         * Every listener callback is posted through this handler, so the listener always runs on
         * the main thread whatever thread produced the value.
         */
        private final Handler main_handler = new Handler(Looper.getMainLooper());

        private double sea_level_pressure = Double.NaN;

        /**
         * NaN marks a user offset not yet read from preferences. The battery offsets start at 0 so
         * no correction applies until a battery temperature is known.
         */
        private float temp_offset = Float.NaN,
                pressure_offset = Float.NaN,
                rel_hum_offset = Float.NaN,
                light_offset = Float.NaN,
                mag_field_offset = Float.NaN,
                battery_temperature_temperature_offset = 0f,
                battery_temperature_rel_hum_offset = 0f,
                most_recent_battery_temperature = Float.NaN;

        /**
         * The battery time starts far in the past so the first event always triggers a battery
         * temperature request. The turned-on time is stamped in turnOn and restored to the same
         * constant in turnOff; canSetRecords measures against it.
         */
        private long most_recent_battery_temperature_time_elapsed = NumericConstants.over_three_centuries_ago,
                when_sensors_were_turned_on_elapsed = NumericConstants.over_three_centuries;

        /**
         * Shadows the static cache of the same name; the static one is always reached as
         * BaseObject.most_recent_raw_sensor_values.
         */
        private double[] most_recent_raw_sensor_values;

        /**
         * Counts live events per sensor index since turnOn; zero means this instance has no live
         * value for that sensor, which allows the cached replay.
         */
        private long[] raw_sensor_events;

        private final EnvironmentSensorsProvider environ_sensors_provider;
        private final SensorValuesChangeListener svcl;

        /**
         * Slope and intercept pairs for linear offsets from battery temperature, for temperature
         * (bttom, bttob) and relative humidity (btrhom, btrhob); NaN when no calibration has been
         * stored.
         */
        private final float bttom, bttob, btrhom, btrhob;

        private final boolean enable_battery_temp_temp_calib,
                enable_battery_temp_rh_calib,
                enable_battery_temp_calib,
                enable_filtering;

        /**
         * One growing and trimming window of recent unfiltered values per sensor index; null when
         * filtering is off, and only read when enable_filtering is true.
         */
        private final List<List<Float>> unfiltered_raw_sensor_values;

        private BaseSensorObject(Context ctx, SensorValuesChangeListener svcl,
                                 Enums.EnvironmentReadingTypes[] types_to_sense ) {
            // The thread gets a random name from UtilityClasses.RandomString.
            super((new UtilityClasses.RandomString(NumericConstants.random_string_length)).nextString());

            most_recent_raw_sensor_values = new double[EnvironmentSensorsProvider.number_of_sensors_used];
            for (int i = 0; i < EnvironmentSensorsProvider.number_of_sensors_used; i++) {
                most_recent_raw_sensor_values[i] = Double.NaN;
            }
            raw_sensor_events = new long[EnvironmentSensorsProvider.number_of_sensors_used];

            environ_sensors_provider = new EnvironmentSensorsProvider(ctx, this, types_to_sense);
            this.svcl = svcl;

            bttom = getPrefs().getFloat("battery_temperature_temperature_offset_slope", Float.NaN);
            bttob = getPrefs().getFloat("battery_temperature_temperature_offset_constant", Float.NaN);

            btrhom = getPrefs().getFloat("battery_temperature_rel_hum_offset_slope", Float.NaN);
            btrhob = getPrefs().getFloat("battery_temperature_rel_hum_offset_constant", Float.NaN);

            // Battery calibration is never enabled when the context is BackgroundBatteryService.
            final boolean not_instanceof_bg_batt_service = !(ctx instanceof BackgroundBatteryService);

            // Each calibration needs both its preference switch and a stored slope; only the slope
            // is checked for NaN.
            enable_battery_temp_temp_calib = getPrefs()
                    .getBoolean("pref_battery_calibration_enable", false) && !Float.isNaN(bttom) &&
                    not_instanceof_bg_batt_service;
            enable_battery_temp_rh_calib = getPrefs()
                    .getBoolean("pref_battery_calibration_rh_enable", false) && !Float.isNaN(btrhom) &&
                    not_instanceof_bg_batt_service;
            enable_battery_temp_calib = enable_battery_temp_temp_calib || enable_battery_temp_rh_calib;

            // Averaging is only enabled for BaseActivity contexts whose filtering preference is
            // on; other contexts always get raw values.
            enable_filtering = ctx instanceof BaseActivity &&
                    getPrefs().getBoolean("pref_filtering", false);
            if (enable_filtering) {
                unfiltered_raw_sensor_values = new ArrayList<>(EnvironmentSensorsProvider.number_of_sensors_used);
                for (int i = 0; i < EnvironmentSensorsProvider.number_of_sensors_used; i++) {
                    unfiltered_raw_sensor_values.add(new ArrayList<Float>());
                }
            } else {
                unfiltered_raw_sensor_values = null;
            }
        }

        public EnvironmentSensorsProvider getEnvironmentSensorsProvider() {
            return environ_sensors_provider;
        }

        public long[] getRawSensorEvents() {
            return raw_sensor_events;
        }

        /**
         * Recomputed from the latest battery temperature when calibration is on, for example slope
         * 0.1, intercept -2 and battery 30 give 0.1*30-2 = 1.0. Otherwise it returns the last
         * computed value, which is 0 before any reading.
         */
        private float getBatteryTemperatureTemperatureOffset() {
            if (enable_battery_temp_temp_calib && !Float.isNaN(most_recent_battery_temperature)) {
                battery_temperature_temperature_offset = bttom * most_recent_battery_temperature + bttob;
            }
            return battery_temperature_temperature_offset;
        }

        private float getBatteryTemperatureRelHumOffset() {
            if (enable_battery_temp_rh_calib && !Float.isNaN(most_recent_battery_temperature)) {
                battery_temperature_rel_hum_offset = btrhom * most_recent_battery_temperature + btrhob;
            }
            return battery_temperature_rel_hum_offset;
        }

        /**
         * Parsed once from a string preference and then cached for the object's life; an
         * unparseable string becomes 0. The four offset getters below follow the same pattern.
         */
        private float getTempOffset() {
            if (Float.isNaN(temp_offset)) {
                try {
                    temp_offset = Float.parseFloat(getPrefs().getString("pref_offset_values_temperature", "0"));
                } catch (NumberFormatException e) {
                    temp_offset = 0f;
                }
            }
            return temp_offset;
        }

        private float getPressureOffset() {
            if (Float.isNaN(pressure_offset)) {
                try {
                    pressure_offset = Float.parseFloat(getPrefs().getString("pref_offset_values_pressure", "0"));
                } catch (NumberFormatException e) {
                    pressure_offset = 0f;
                }
            }
            return pressure_offset;
        }

        private float getRelHumOffset() {
            if (Float.isNaN(rel_hum_offset)) {
                try {
                    rel_hum_offset = Float.parseFloat(getPrefs().getString("pref_offset_values_rel_hum", "0"));
                } catch (NumberFormatException e) {
                    rel_hum_offset = 0f;
                }
            }
            return rel_hum_offset;
        }

        private float getLightOffset() {
            if (Float.isNaN(light_offset)) {
                try {
                    light_offset = Float.parseFloat(getPrefs().getString("pref_offset_values_light", "0"));
                } catch (NumberFormatException e) {
                    light_offset = 0f;
                }
            }
            return light_offset;
        }

        private float getMagFieldOffset() {
            if (Float.isNaN(mag_field_offset)) {
                try {
                    mag_field_offset = Float.parseFloat(getPrefs().getString("pref_offset_values_mag_field", "0"));
                } catch (NumberFormatException e) {
                    mag_field_offset = 0f;
                }
            }
            return mag_field_offset;
        }

        /**
         * Cached like the offsets; the string default comes from StringConstants and a bad string
         * falls back to the numeric standard atmosphere constant. It is used only to turn pressure
         * into barometric altitude.
         */
        private double getSeaLevelPressure() {
            if (Double.isNaN(sea_level_pressure)) {
                try {
                    sea_level_pressure = Double.parseDouble(getPrefs().getString("pref_sea_level_pressure", StringConstants.PRESSURE_STANDARD_ATMOSPHERE));
                } catch (NumberFormatException e) {
                    sea_level_pressure = NumericConstants.pressure_standard_atmosphere;
                }
            }
            return sea_level_pressure;
        }

        /**
         * Order matters: the thread must be running before getHandler can build its Handler,
         * counters are cleared before events can arrive, and the time is stamped before the replay
         * so canSetRecords measures from this turnOn.
         */
        private void turnOn(int sensor_delay) {
            start();
            final int number_of_sensors_used = EnvironmentSensorsProvider.number_of_sensors_used;
            for (int i = 0; i < number_of_sensors_used; i++) {
                raw_sensor_events[i] = 0;
            }

            environ_sensors_provider.turnOnListener(sensor_delay, getHandler());
            when_sensors_were_turned_on_elapsed = SystemClock.elapsedRealtime();
            for (int i = 0; i < number_of_sensors_used; i++) {
                // Replays cached values from other instances for sensors that have not reported
                // yet; this runs on the calling thread, not the sensor thread.
                setCachedMostRecentRawSensorValueIfNecessary(i);
            }
        }

        /**
         * Acts only when the provider supplies this sensor, no live event has arrived since turnOn
         * and the static cache holds a value. The cached value then goes through the same update
         * path as a live event, so the listener and derived quantities see it. The base reading
         * itself is not written as a record here.
         */
        private void setCachedMostRecentRawSensorValueIfNecessary(int environ_sensors_provider_index) {
            if (environ_sensors_provider.providesSensorValues()[environ_sensors_provider_index] &&
                    raw_sensor_events[environ_sensors_provider_index] == 0 &&
                    !Double.isNaN(BaseObject.most_recent_raw_sensor_values[environ_sensors_provider_index])) {
                most_recent_raw_sensor_values[environ_sensors_provider_index] = BaseObject.most_recent_raw_sensor_values[environ_sensors_provider_index];
                int num_records_set = 0;
                boolean can_set_records = canSetRecords(SystemClock.elapsedRealtime());
                long time_millis = System.currentTimeMillis();
                // The switch maps the index back to its sensor type; types not listed do nothing
                // beyond copying the value.
                switch (EnvironmentSensorsProvider.sensor_types_used_v2.get(environ_sensors_provider_index)) {
                    case Sensor.TYPE_MAGNETIC_FIELD:
                        updateMagneticFieldInner(environ_sensors_provider_index);
                        break;
                    case Sensor.TYPE_LIGHT:
                        updateLightInner(environ_sensors_provider_index);
                        break;
                    case Sensor.TYPE_PRESSURE:
                        double baro_altitude = UtilityMethods.getBaroAltitude(getSeaLevelPressure(), most_recent_raw_sensor_values[environ_sensors_provider_index]);
                        num_records_set += updatePressureInner(can_set_records, time_millis, environ_sensors_provider_index, baro_altitude);
                        break;
                    case Sensor.TYPE_RELATIVE_HUMIDITY:
                        num_records_set += updateRelativeHumidityInner(can_set_records, time_millis, environ_sensors_provider_index);
                        break;
                    case Sensor.TYPE_AMBIENT_TEMPERATURE:
                        num_records_set += updateTemperatureInner(can_set_records, time_millis, environ_sensors_provider_index);
                        break;
                }

                // apply is only called when some record changed, to avoid needless preference
                // writes.
                if (num_records_set > 0) {
                    getEditor().apply();
                }
            }
        }

        /**
         * The listener is stopped first so no new event can change the counters while the cached
         * replay runs; then the turned-on time is reset and the looper is asked to quit, which
         * ends the thread.
         */
        private void turnOff() {
            environ_sensors_provider.turnOffListener();
            for (int i = 0; i < EnvironmentSensorsProvider.number_of_sensors_used; i++) {
                setCachedMostRecentRawSensorValueIfNecessary(i);
            }
            when_sensors_were_turned_on_elapsed = NumericConstants.over_three_centuries;
            quit();
        }

        /**
         * Moving average over the last ui_filtering_size_max values: the new value is added, the
         * whole window is averaged and the oldest entry is dropped once the window is full. With a
         * maximum of 3, inputs 10, 20, 30, 40 give 10, 15, 20 and then (20+30+40)/3 = 30.
         */
        private float getFilteredRawSensorValueIfNecessary(float unfiltered_raw_sensor_value,
                                                           int environ_sensors_provider_index) {
            float return_raw_sensor_value = unfiltered_raw_sensor_value;
            if (enable_filtering) {
                final List<Float> unfiltered_raw_sensor_values_series = unfiltered_raw_sensor_values.get(environ_sensors_provider_index);

                unfiltered_raw_sensor_values_series.add(unfiltered_raw_sensor_value);
                final int size = unfiltered_raw_sensor_values_series.size();

                float average = 0f;
                for (float value : unfiltered_raw_sensor_values_series) {
                    average += value;
                }
                average /= size;

                return_raw_sensor_value = average;

                if (size == NumericConstants.ui_filtering_size_max) {
                    unfiltered_raw_sensor_values_series.remove(0);
                }
            }
            return return_raw_sensor_value;
        }

        /**
         * Records are only allowed once more than time_buffer_for_sensors_records milliseconds of
         * elapsed time have passed since turnOn, so readings from just after start are never
         * stored.
         */
        private boolean canSetRecords(long time_elapsed) {
            return time_elapsed - when_sensors_were_turned_on_elapsed > NumericConstants.time_buffer_for_sensors_records;
        }

        @Override
        public void onAccuracyChanged(Sensor s, int i) {
        }

        /**
         * Absolute humidity, dew point and heat index need both temperature and relative humidity;
         * if either is still NaN nothing is computed or posted. Both sensor types must appear in
         * sensor_types_used_v2, since indexOf is used directly as an array index.
         */
        private int updateTemperatureRelativeHumidityReadings(boolean can_set_records, long time_millis) {
            int num_records_set = 0;

            final double temperature = most_recent_raw_sensor_values[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(Sensor.TYPE_AMBIENT_TEMPERATURE)],
                    rel_hum = most_recent_raw_sensor_values[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(Sensor.TYPE_RELATIVE_HUMIDITY)];
            if (!Double.isNaN(temperature) && !Double.isNaN(rel_hum)) {
                final double abs_hum = UtilityMethods.getAbsoluteHumidity(temperature, rel_hum),
                        dew_point = UtilityMethods.getDewPoint(temperature, rel_hum),
                        heat_index = UtilityMethods.getHeatIndex(temperature, rel_hum);
                if (can_set_records) {
                    // setRecord returns true when it changed a record, and the count tells the
                    // caller whether apply is needed.
                    num_records_set += UtilityMethods.setRecord(getPrefs(), getEditor(), Enums.EnvironmentReadingTypes.ABSOLUTE_HUMIDITY, abs_hum, time_millis) ? 1 : 0;
                    num_records_set += UtilityMethods.setRecord(getPrefs(), getEditor(), Enums.EnvironmentReadingTypes.DEW_POINT, dew_point, time_millis) ? 1 : 0;
                    num_records_set += UtilityMethods.setRecord(getPrefs(), getEditor(), Enums.EnvironmentReadingTypes.HEAT_INDEX, heat_index, time_millis) ? 1 : 0;
                }
                main_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        svcl.onAbsoluteHumidityChanged(abs_hum);
                        svcl.onDewPointChanged(dew_point);
                        svcl.onHeatIndexChanged(heat_index);
                    }
                });
            }

            return num_records_set;
        }

        /**
         * Density altitude and mixing ratio need temperature, pressure and relative humidity
         * together, so they are skipped until all three have a value.
         */
        private int updateTemperaturePressureRelativeHumidityReadings(boolean can_set_records, long time_millis) {
            int num_records_set = 0;

            final double temperature = most_recent_raw_sensor_values[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(Sensor.TYPE_AMBIENT_TEMPERATURE)],
                    pressure = most_recent_raw_sensor_values[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(Sensor.TYPE_PRESSURE)],
                    rel_hum = most_recent_raw_sensor_values[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(Sensor.TYPE_RELATIVE_HUMIDITY)];
            if (!Double.isNaN(temperature) && !Double.isNaN(pressure) && !Double.isNaN(rel_hum)) {
                final double density_altitude = UtilityMethods.getDensityAltitude(temperature, pressure, rel_hum),
                        mixing_ratio = UtilityMethods.getMixingRatio(temperature, pressure, rel_hum);
                if (can_set_records) {
                    num_records_set += UtilityMethods.setRecord(getPrefs(), getEditor(), Enums.EnvironmentReadingTypes.DENSITY_ALTITUDE, density_altitude, time_millis) ? 1 : 0;
                    num_records_set += UtilityMethods.setRecord(getPrefs(), getEditor(), Enums.EnvironmentReadingTypes.MIXING_RATIO, mixing_ratio, time_millis) ? 1 : 0;
                }
                main_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        svcl.onDensityAltitudeChanged(density_altitude);
                        svcl.onMixingRatioChanged(mixing_ratio);
                    }
                });
            }

            return num_records_set;
        }

        /**
         * A temperature change affects both derived groups, so both are recomputed. The posted
         * runnable reads the array when it runs on the main thread, so it may report a newer value
         * than the one current at posting.
         */
        private int updateTemperatureInner(final boolean can_set_records, final long time_millis, final int environ_sensors_provider_index) {
            int num_records_set = 0;
            num_records_set += updateTemperatureRelativeHumidityReadings(can_set_records, time_millis);
            num_records_set += updateTemperaturePressureRelativeHumidityReadings(can_set_records, time_millis);

            main_handler.post(new Runnable() {
                @Override
                public void run() {
                    svcl.onTemperatureChanged(most_recent_raw_sensor_values[environ_sensors_provider_index]);
                }
            });
            return num_records_set;
        }

        /**
         * Pressure only feeds the three-input group. baro_altitude is passed in because both the
         * live path and the cached replay compute it from the same sea level pressure.
         */
        private int updatePressureInner(boolean can_set_records, long time_millis, final int environ_sensors_provider_index, final double baro_altitude) {
            int num_records_set = 0;
            num_records_set += updateTemperaturePressureRelativeHumidityReadings(can_set_records, time_millis);
            main_handler.post(new Runnable() {
                @Override
                public void run() {
                    svcl.onPressureChanged(most_recent_raw_sensor_values[environ_sensors_provider_index]);
                    svcl.onBaroAltitudeChanged(baro_altitude);
                }
            });
            return num_records_set;
        }

        /**
         * Relative humidity feeds both derived groups, like temperature.
         */
        private int updateRelativeHumidityInner(boolean can_set_records, long time_millis, final int environ_sensors_provider_index) {
            int num_records_set = 0;
            num_records_set += updateTemperatureRelativeHumidityReadings(can_set_records, time_millis);
            num_records_set += updateTemperaturePressureRelativeHumidityReadings(can_set_records, time_millis);
            main_handler.post(new Runnable() {
                @Override
                public void run() {
                    svcl.onRelativeHumidityChanged(most_recent_raw_sensor_values[environ_sensors_provider_index]);
                }
            });
            return num_records_set;
        }

        /**
         * Light and magnetic field have no derived quantities, so they only notify the listener.
         */
        private void updateLightInner(final int environ_sensors_provider_index) {
            main_handler.post(new Runnable() {
                @Override
                public void run() {
                    svcl.onLightChanged(most_recent_raw_sensor_values[environ_sensors_provider_index]);
                }
            });
        }

        private void updateMagneticFieldInner(final int environ_sensors_provider_index) {
            main_handler.post(new Runnable() {
                @Override
                public void run() {
                    svcl.onMagneticFieldChanged(most_recent_raw_sensor_values[environ_sensors_provider_index]);
                }
            });
        }

        /**
         * For each event: refresh the battery temperature if it is stale, correct the raw value,
         * record it if allowed, recompute derived values, then update the shared cache and event
         * count.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            long time_elapsed = SystemClock.elapsedRealtime();
            final boolean can_set_records = canSetRecords(time_elapsed);

            // The battery temperature is fetched at most once per
            // time_interval_between_sensor_battery_temp_requests_v2 and only when some battery
            // calibration is on; between fetches the last value keeps being used.
            if (enable_battery_temp_calib &&
                    (time_elapsed - most_recent_battery_temperature_time_elapsed) > NumericConstants.time_interval_between_sensor_battery_temp_requests_v2) {
                most_recent_battery_temperature = UtilityMethods.getBatteryTemperature(BaseObject.this.ctx, getHandler());
                most_recent_battery_temperature_time_elapsed = time_elapsed;
            }
            // indexOf gives -1 for a type not in sensor_types_used_v2. None of the branches below
            // match such a type, and the index check further down skips it too.
            final int event_sensor_type = event.sensor.getType(), environ_sensors_provider_index = EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(event_sensor_type);
            int num_records_set = 0;
            long time_millis = System.currentTimeMillis();

            if (event_sensor_type == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                // Temperature = filtered raw value + user offset + battery offset; for example
                // 24.0 read, offset -0.5 and battery offset 1.0 give 24.5.
                most_recent_raw_sensor_values[environ_sensors_provider_index] = (getFilteredRawSensorValueIfNecessary(event.values[0], environ_sensors_provider_index) + getTempOffset() + getBatteryTemperatureTemperatureOffset());
                if (can_set_records) {
                    num_records_set += UtilityMethods.setRecord(getPrefs(), getEditor(), Enums.EnvironmentReadingTypes.TEMPERATURE, most_recent_raw_sensor_values[environ_sensors_provider_index], time_millis) ? 1 : 0;
                }

                num_records_set += updateTemperatureInner(can_set_records, time_millis, environ_sensors_provider_index);
            } else if (event_sensor_type == Sensor.TYPE_PRESSURE) {
                // Pressure gets only the user offset; barometric altitude is derived from the
                // corrected pressure, so the pressure offset also shifts the altitude.
                most_recent_raw_sensor_values[environ_sensors_provider_index] = (getFilteredRawSensorValueIfNecessary(event.values[0], environ_sensors_provider_index) + getPressureOffset());
                final double baro_altitude = UtilityMethods.getBaroAltitude(getSeaLevelPressure(), most_recent_raw_sensor_values[environ_sensors_provider_index]);
                if (can_set_records) {
                    num_records_set += UtilityMethods.setRecord(getPrefs(), getEditor(), Enums.EnvironmentReadingTypes.PRESSURE, most_recent_raw_sensor_values[environ_sensors_provider_index], time_millis) ? 1 : 0;
                    num_records_set += UtilityMethods.setRecord(getPrefs(), getEditor(), Enums.EnvironmentReadingTypes.BARO_ALTITUDE, baro_altitude, time_millis) ? 1 : 0;
                }

                num_records_set += updatePressureInner(can_set_records, time_millis, environ_sensors_provider_index, baro_altitude);
            } else if (event_sensor_type == Sensor.TYPE_RELATIVE_HUMIDITY) {
                most_recent_raw_sensor_values[environ_sensors_provider_index] = (getFilteredRawSensorValueIfNecessary(event.values[0], environ_sensors_provider_index) + getRelHumOffset() + getBatteryTemperatureRelHumOffset());
                if (can_set_records) {
                    num_records_set += UtilityMethods.setRecord(getPrefs(), getEditor(), Enums.EnvironmentReadingTypes.RELATIVE_HUMIDITY, most_recent_raw_sensor_values[environ_sensors_provider_index], time_millis) ? 1 : 0;
                }

                num_records_set += updateRelativeHumidityInner(can_set_records, time_millis, environ_sensors_provider_index);
            } else if (event_sensor_type == Sensor.TYPE_LIGHT) {
                most_recent_raw_sensor_values[environ_sensors_provider_index] = (getFilteredRawSensorValueIfNecessary(event.values[0], environ_sensors_provider_index) + getLightOffset());
                if (can_set_records) {
                    num_records_set += UtilityMethods.setRecord(getPrefs(), getEditor(), Enums.EnvironmentReadingTypes.ILLUMINANCE, most_recent_raw_sensor_values[environ_sensors_provider_index], time_millis) ? 1 : 0;
                }

                updateLightInner(environ_sensors_provider_index);
            } else if (event_sensor_type == Sensor.TYPE_MAGNETIC_FIELD) {
                // The three field axes are reduced to one magnitude before filtering, for example
                // (3, 4, 0) gives 5, and the user offset is added after.
                most_recent_raw_sensor_values[environ_sensors_provider_index] = (getFilteredRawSensorValueIfNecessary((float) UtilityMethods.getMagnitudeOfVector(event.values[0], event.values[1], event.values[2]), environ_sensors_provider_index) + getMagFieldOffset());
                if (can_set_records) {
                    num_records_set += UtilityMethods.setRecord(getPrefs(), getEditor(), Enums.EnvironmentReadingTypes.MAGNITUDE_MAG_FIELD, most_recent_raw_sensor_values[environ_sensors_provider_index], time_millis) ? 1 : 0;
                }

                updateMagneticFieldInner(environ_sensors_provider_index);
            }

            // Only known sensor types update the shared static cache and this instance's event
            // count; a nonzero count then stops later cached replays from overwriting this live
            // value.
            if (environ_sensors_provider_index >= 0) {
                BaseObject.most_recent_raw_sensor_values[environ_sensors_provider_index] = most_recent_raw_sensor_values[environ_sensors_provider_index];
                ++raw_sensor_events[environ_sensors_provider_index];
            }

            // All records changed by this event are committed with one asynchronous apply.
            if (num_records_set > 0) {
                getEditor().apply();
            }

        }
    }
}
