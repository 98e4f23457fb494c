/*
 * Starts the main screen with three environment sensors and some stored temperature readings. It
 * checks the compartment headings, the 24-hour high and low taken from the stored data, and the
 * live value after each sensor report, converted to the default units.
 */
package com.garrevik.weatherstationlibrary;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;

import org.junit.Test;

/** The main screen's three compartments. */
public class MainScreenTest extends AppTest {

    @Test
    public void showsTheReadingsConvertedToTheChosenUnitsAndTheDailyHiLo() {
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_PRESSURE, Sensor.TYPE_RELATIVE_HUMIDITY);
        long now = System.currentTimeMillis();
        // Worked numbers: 23 °C is 23 × 1.8 + 32 = 73.40 °F and 18 °C gives 64.40 °F, while 40 is
        // 30 hours old and is left out.
        saveReadings(EnvironmentReadingTypes.TEMPERATURE,
                new long[] { now - 30 * 3600000L, now - 5 * 3600000L, now - 3600000L },
                new float[] { 40f, 18f, 23f });

        MainActivity activity = start(MainActivity.class);
        assertEquals("Temperature", text(activity, R.id.textview_1_heading));
        assertEquals("Pressure", text(activity, R.id.textview_2_heading));
        assertEquals("Relative humidity", text(activity, R.id.textview_3_heading));
        // Before any sensor reports, each value reads n/a.
        assertEquals("n/a", text(activity, R.id.textview_1_value));
        // Only the readings of the last 24 hours count; the unit setting's default is °F.
        assertEquals("24 h high | low\n\u200e73.40 °F | \u200e64.40 °F", text(activity, R.id.textview_1_hi_lo));
        assertEquals("24 h high | low\nn/a | n/a", text(activity, R.id.textview_3_hi_lo));

        report(Sensor.TYPE_AMBIENT_TEMPERATURE, 21.5f);
        report(Sensor.TYPE_PRESSURE, 1013.25f);
        // 21.5 × 1.8 + 32 = 70.70 °F, while pressure keeps its value in mbar.
        assertEquals("\u200e70.70 °F", text(activity, R.id.textview_1_value));
        assertEquals("\u200e1013.25 mbar", text(activity, R.id.textview_2_value));
        assertEquals("n/a", text(activity, R.id.textview_3_value));
        report(Sensor.TYPE_RELATIVE_HUMIDITY, 45f);
        assertEquals("\u200e45.00 %", text(activity, R.id.textview_3_value));
    }
}
