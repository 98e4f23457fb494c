/*
 * Maps environment reading types to Android sensor type codes and back, and registers one
 * caller-supplied SensorEventListener on the sensors those reading types need. The constructor
 * turns the requested reading types into a sensor list. turnOnListener registers the listener on
 * each sensor in that list and flags each registered type in an array indexed by its position in
 * sensor_types_used_v2. turnOffListener removes the listener from every sensor. One SensorManager
 * is fetched lazily and cached in a static field shared by all instances and static helpers. A
 * separate static probe tests once which known sensor types accept a registration and caches that
 * result.
 */
package com.garrevik.weatherstationlibrary;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseObject;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers listeners for the device sensors needed by the requested environment reading types.
 */
public class EnvironmentSensorsProvider {

    /**
     * Listener that receives every reading; turnOnListener registers it and turnOffListener
     * removes it.
     */
    private final SensorEventListener mSel;

    /**
     * Kept for registering and unregistering; only its application context is used to obtain the
     * SensorManager.
     */
    private final Context ctx;

    /**
     * Filled on first use by getSensorManager and then reused by every instance and static helper.
     */
    private static SensorManager mSensorManager = null;

    /**
     * Filled in the constructor, where each needed sensor type is passed to addUniqueSensor once
     * per requested reading type that needs it.
     */
    private final UtilityClasses.SensorList sensors;

    public static final int SENSOR_CODE_TEMPERATURE = Sensor.TYPE_AMBIENT_TEMPERATURE;  // Celsius
    public static final int SENSOR_CODE_PRESSURE    = Sensor.TYPE_PRESSURE;             // hPa or mbar
    public static final int SENSOR_CODE_REL_HUM     = Sensor.TYPE_RELATIVE_HUMIDITY;    // percent
    public static final int SENSOR_CODE_ILLUMINANCE = Sensor.TYPE_LIGHT;                // lux
    public static final int SENSOR_CODE_MAG_FIELD   = Sensor.TYPE_MAGNETIC_FIELD;       // uT

    /**
     * Order matters: a type's index here is its slot in provides_sensor_values and
     * sensor_available_on_device, e.g. pressure is slot 1 and light is slot 3.
     */
    public final static List<Integer> sensor_types_used_v2 = Arrays.asList(SENSOR_CODE_TEMPERATURE, SENSOR_CODE_PRESSURE,
                                            SENSOR_CODE_REL_HUM, SENSOR_CODE_ILLUMINANCE, SENSOR_CODE_MAG_FIELD);
    public final static int number_of_sensors_used = EnvironmentSensorsProvider.sensor_types_used_v2.size();

    /**
     * A slot becomes true when turnOnListener registers a sensor of that type.
     */
    private boolean provides_sensor_values[] = new boolean[number_of_sensors_used];


    /**
     * A null or empty array leaves the sensor list empty, so turnOnListener registers nothing.
     * DEW_POINT plus HEAT_INDEX, for example, both pass temperature and relative humidity.
     */
    public EnvironmentSensorsProvider(Context ctx, SensorEventListener mSel, Enums.EnvironmentReadingTypes[] environment_reading_types_to_subscribe_for) {
        this.mSel = mSel;
        this.ctx = ctx;

        sensors = new UtilityClasses.SensorList();
        if ((environment_reading_types_to_subscribe_for == null) || (environment_reading_types_to_subscribe_for.length <= 0)) {
            return;
        }

        List<Integer> sensor_types_of_a_type;
        for (Enums.EnvironmentReadingTypes type : environment_reading_types_to_subscribe_for) {
            sensor_types_of_a_type = getSensorTypesOfEnvironmentReadingType(type);
            if (sensor_types_of_a_type != null) {
                for (Integer sensor_type : sensor_types_of_a_type) {
                    sensors.addUniqueSensor(getSensorManager(ctx), sensor_type);
                }
            }
        }
    }

    /**
     * Only the context of the first call is used; later calls return the cached manager whatever
     * context they pass.
     */
    private static SensorManager getSensorManager(Context ctx) {
        if (mSensorManager == null) {
            mSensorManager = ((SensorManager) ctx.getApplicationContext().getSystemService(Context.SENSOR_SERVICE));
        }
        return mSensorManager;
    }

    /**
     * Returns the array itself, so callers see flags that turnOnListener sets later.
     */
    public boolean[] providesSensorValues() {
        return provides_sensor_values;
    }

    /**
     * A max report latency of 0 is passed, so on the batching overload events are delivered
     * without batching. An exception from one sensor is swallowed, so the remaining sensors still
     * register.
     */
    public void turnOnListener(int sensor_delay, Handler handler) {
        boolean registered;
        for (Sensor sensor : sensors) {
            try {
                registered = registerListener(ctx, mSel, sensor, sensor_delay, 0, handler);
                if (registered) {
                    // A type missing from sensor_types_used_v2 gives index -1, and the resulting
                    // exception is swallowed by the catch below.
                    provides_sensor_values[sensor_types_used_v2.indexOf(sensor.getType())] = true;
                }
            } catch (Exception e) {
                //Sensor not available
            }
        }
    }

    public void turnOffListener() {
        unregisterListener(ctx, mSel);
    }

    /**
     * KITKAT_PLUS selects the overload that takes a max report latency; otherwise the older
     * overload is used and batch_max_latency is ignored.
     */
    private static boolean registerListener(Context ctx, SensorEventListener sel, Sensor sensor, int sensor_delay, int batch_max_latency, Handler handler) {
        boolean registered;
        if (BaseObject.KITKAT_PLUS) {
            registered = registerListenerKitkat(ctx, sel, sensor, sensor_delay, batch_max_latency, handler);
        } else {
            registered = getSensorManager(ctx).registerListener(sel, sensor, sensor_delay, handler);
        }
        return registered;
    }

    /**
     * Kept in its own method so the call to the newer overload sits under the TargetApi
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean registerListenerKitkat(Context ctx, SensorEventListener sel, Sensor sensor, int sensor_delay, int batch_max_latency, Handler handler) {
        return getSensorManager(ctx).registerListener(sel, sensor, sensor_delay, batch_max_latency, handler);
    }

    private static void unregisterListener(Context ctx, SensorEventListener sel) {
        getSensorManager(ctx).unregisterListener(sel);
    }

    /**
     * Null until the first probe; afterwards that probe's result is returned on every call.
     */
    private static boolean[] sensor_available_on_device = null;

    /**
     * A sensor counts as available only if a listener registration on it succeeds, not merely if
     * the device lists it.
     */
    public static boolean[] getWhichSensorsAreAvailableOnTheDevice(Context ctx) {
        if (sensor_available_on_device == null) {
            sensor_available_on_device = new boolean[number_of_sensors_used];
            // Does nothing with events; it exists only so registration can be tried.
            SensorEventListener mSel_inner = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            Sensor sensor;
            List<Sensor> single_type_sensor_list;
            for (int sensor_type : sensor_types_used_v2) {
                try {
                    single_type_sensor_list = getSensorManager(ctx).getSensorList(sensor_type);
                    // Takes the first sensor from getSensorList and falls back to getDefaultSensor
                    // when that list is null or empty.
                    if (single_type_sensor_list != null && single_type_sensor_list.size() > 0) {
                        sensor = single_type_sensor_list.get(0);
                    } else {
                        sensor = getSensorManager(ctx).getDefaultSensor(sensor_type);
                    }
                    if (sensor != null) {
                        // Types for which no sensor is found stay false.
                        sensor_available_on_device[EnvironmentSensorsProvider.sensor_types_used_v2.indexOf(sensor_type)] = getSensorManager(ctx).registerListener(mSel_inner, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                } catch (Exception e) {
                    //Sensor not available
                }
            }
            // Runs after the loop, so the probe listener is removed from every sensor it was
            // registered on.
            unregisterListener(ctx, mSel_inner);
        }
        return sensor_available_on_device;
    }

    /**
     * Returns a new list on each call; a reading type with no case gives an empty list. Derived
     * readings list every raw sensor they need, e.g. MIXING_RATIO gives temperature, pressure and
     * relative humidity.
     */
    public static List<Integer> getSensorTypesOfEnvironmentReadingType(Enums.EnvironmentReadingTypes type) {
        List<Integer> sensor_types = new ArrayList<Integer>();
        switch (type) {

            case TEMPERATURE:
                sensor_types.add(SENSOR_CODE_TEMPERATURE);
                break;

            case PRESSURE:
            case BARO_ALTITUDE:
                sensor_types.add(SENSOR_CODE_PRESSURE);
                break;

            case RELATIVE_HUMIDITY:
                sensor_types.add(SENSOR_CODE_REL_HUM);
                break;

            case ABSOLUTE_HUMIDITY:
            case DEW_POINT:
            case HEAT_INDEX:
                sensor_types.add(SENSOR_CODE_TEMPERATURE);
                sensor_types.add(SENSOR_CODE_REL_HUM);
                break;

            case MIXING_RATIO:
            case DENSITY_ALTITUDE:
                sensor_types.add(SENSOR_CODE_TEMPERATURE);
                sensor_types.add(SENSOR_CODE_PRESSURE);
                sensor_types.add(SENSOR_CODE_REL_HUM);
                break;

            case ILLUMINANCE:
                sensor_types.add(SENSOR_CODE_ILLUMINANCE);
                break;

            case MAGNITUDE_MAG_FIELD:
                sensor_types.add(SENSOR_CODE_MAG_FIELD);
                break;
        }
        return sensor_types;
    }

    /**
     * Returns a new list on each call; a code with no case gives an empty list. For example,
     * pressure gives PRESSURE, BARO_ALTITUDE and DENSITY_ALTITUDE.
     */
    public static List<Enums.EnvironmentReadingTypes> getEnvironmentReadingTypesFromSensorType(int sensor_type) {
        List<Enums.EnvironmentReadingTypes> types = new ArrayList<Enums.EnvironmentReadingTypes>();
        switch (sensor_type) {
            case SENSOR_CODE_TEMPERATURE:
                types.add(Enums.EnvironmentReadingTypes.TEMPERATURE);
                break;

            case SENSOR_CODE_PRESSURE:
                types.add(Enums.EnvironmentReadingTypes.PRESSURE);
                types.add(Enums.EnvironmentReadingTypes.BARO_ALTITUDE);
                types.add(Enums.EnvironmentReadingTypes.DENSITY_ALTITUDE);
                break;

            case SENSOR_CODE_REL_HUM:
                types.add(Enums.EnvironmentReadingTypes.RELATIVE_HUMIDITY);
                types.add(Enums.EnvironmentReadingTypes.ABSOLUTE_HUMIDITY);
                types.add(Enums.EnvironmentReadingTypes.DEW_POINT);
                types.add(Enums.EnvironmentReadingTypes.MIXING_RATIO);
                types.add(Enums.EnvironmentReadingTypes.HEAT_INDEX);
                break;

            case SENSOR_CODE_ILLUMINANCE:
                types.add(Enums.EnvironmentReadingTypes.ILLUMINANCE);
                break;

            case SENSOR_CODE_MAG_FIELD:
                types.add(Enums.EnvironmentReadingTypes.MAGNITUDE_MAG_FIELD);
                break;
        }
        return types;
    }
}
