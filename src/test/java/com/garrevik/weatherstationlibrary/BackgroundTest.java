/*
 * Tests the background work, all with the sensor and alarm helpers of the base test. One group
 * drives BackgroundReadingsService end to end: fire an alarm, run the service while a fake device
 * reports values, then read the data files and preferences. A second group calls the service's
 * value-taking onHandleIntent overload directly through pass, to check alerts and auto-logging
 * without sensors. The rest cover battery calibration through the settings screen and re-arming
 * after boot. Several tests move the elapsed clock with ShadowSystemClock, because the service
 * skips a pass that comes too soon after the last one.
 */
package com.garrevik.weatherstationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses.Reading;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Background readings, alerts, auto-logging, battery calibration, boot. */
public class BackgroundTest extends AppTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String content(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** A device whose temperature and humidity sensors report these values. */
    private static Runnable device(final float temperature, final float humidity) {
        return new Runnable() {
            @Override
            public void run() {
                report(Sensor.TYPE_AMBIENT_TEMPERATURE, temperature);
                report(Sensor.TYPE_RELATIVE_HUMIDITY, humidity);
            }
        };
    }

    private static List<Reading> stored(EnvironmentReadingTypes type) {
        return UtilityMethods.getRawSensorData(app(), type, true);
    }

    @Test
    public void eachAlarmTakesAReadingThatIsAppendedToTheDataFiles() throws Exception {
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_RELATIVE_HUMIDITY);
        // Setting up the main screen and then pausing it arms the background readings alarm.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertNotNull(alarmFor(AlarmReceiverBackgroundReadings.class));

        Intent service = fireAlarm(AlarmReceiverBackgroundReadings.class);
        // The alarms are cleared before the service runs, so the later alarmFor check shows that
        // the service itself set the next alarm.
        clearAlarms();
        runService(BackgroundReadingsService.class, service, device(21.5f, 45f));
        assertEquals(21.5f, stored(EnvironmentReadingTypes.TEMPERATURE).get(0).value, 0f);
        assertEquals(45f, stored(EnvironmentReadingTypes.RELATIVE_HUMIDITY).get(0).value, 0f);
        // Dew point was never reported, so its stored value must come from the 21.5 and 45
        // readings.
        assertEquals(9.06f, stored(EnvironmentReadingTypes.DEW_POINT).get(0).value, 0.01f);
        assertNull(stored(EnvironmentReadingTypes.PRESSURE));
        assertEquals(21.5f, prefs().getFloat("temp_last_reading", 0f), 0f);
        assertNotNull(alarmFor(AlarmReceiverBackgroundReadings.class));

        // Sixty-one minutes on the simulated clock keeps the second pass from being skipped as too
        // soon, and its reading lands after the first.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        runService(BackgroundReadingsService.class, fireAlarm(AlarmReceiverBackgroundReadings.class), device(22f, 50f));
        List<Reading> temperatures = stored(EnvironmentReadingTypes.TEMPERATURE);
        assertEquals(2, temperatures.size());
        assertEquals(22f, temperatures.get(1).value, 0f);
    }

    @Test
    public void aPassWithinAMinuteOfTheLastReadsNothingAndTheFilesKeepTheLast1346Readings() throws Exception {
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // A last reading 30 seconds ago on the elapsed clock makes this pass read nothing, though
        // it still sets the next alarm.
        prefs().edit().putLong("time_last_reading_elapsed", SystemClock.elapsedRealtime() - 30000L).commit();
        runService(BackgroundReadingsService.class, new Intent(app(), BackgroundReadingsService.class), null);
        assertNull(stored(EnvironmentReadingTypes.TEMPERATURE));
        assertNotNull(alarmFor(AlarmReceiverBackgroundReadings.class));

        // 1346 stored readings with values 0 to 1345, plus the new 2000, make 1347. The file keeps
        // 1346, so value 0 is dropped, index 0 becomes 1 and index 1345 is 2000.
        long[] times = new long[1346];
        float[] values = new float[1346];
        for (int i = 0; i < 1346; i++) {
            times[i] = i;
            values[i] = i;
        }
        saveReadings(EnvironmentReadingTypes.TEMPERATURE, times, values);
        // Adding 31 seconds to the earlier 30 puts the last reading 61 seconds back, past the
        // one-minute skip.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        runService(BackgroundReadingsService.class, new Intent(app(), BackgroundReadingsService.class), new Runnable() {
            @Override
            public void run() {
                report(Sensor.TYPE_AMBIENT_TEMPERATURE, 2000f);
            }
        });
        List<Reading> readings = stored(EnvironmentReadingTypes.TEMPERATURE);
        assertEquals(1346, readings.size());
        assertEquals(1f, readings.get(0).value, 0f);
        assertEquals(2000f, readings.get(1345).value, 0f);
    }

    /** One pass of the background readings service with these raw values (NaN: not read). */
    private static void pass(BackgroundReadingsService service, double temperature, double pressure) {
        // The array has 12 slots, one per reading type by getIndex. Slots left as NaN are treated
        // as not read, so pressure can be left out by passing NaN.
        double[] values = new double[12];
        Arrays.fill(values, Double.NaN);
        values[EnvironmentReadingTypes.TEMPERATURE.getIndex()] = temperature;
        values[EnvironmentReadingTypes.PRESSURE.getIndex()] = pressure;
        // This skips the sensors and alarms and hands the values, wall time and elapsed time
        // straight to the service. The passes of a test run in order on one service, so each pass
        // can be compared with the one before it.
        service.onHandleIntent(values, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }

    private static BackgroundReadingsService readingsService() {
        // The service is created but never started, so only the direct pass calls run its logic.
        return Robolectric.buildService(BackgroundReadingsService.class).create().get();
    }

    @Test
    public void aReadingRisingPastItsLimitPostsAnAlert() {
        prefs().edit().putBoolean("pref_notifications_enable_temperature", true)
                .putString("pref_notifications_value_temperature", "25").commit();
        BackgroundReadingsService service = readingsService();
        pass(service, 24, Double.NaN);
        assertEquals(0, notifications().size());
        // The step from 24 to 26 crosses the limit of 25 going up. The alert is posted under the
        // temperature type's index and shows 25 °C as 77.00 °F (25 × 1.8 + 32), since no units
        // were chosen.
        pass(service, 26, Double.NaN);

        Notification alert = notifications().getNotification(EnvironmentReadingTypes.TEMPERATURE.getIndex());
        assertEquals("Weather Station: Temperature rises above", title(alert));
        assertEquals("Limit reached: \u200e77.00 °F", content(alert));
    }

    @Test
    public void alertsComeOnlyWhenTheLimitIsCrossedInTheChosenDirection() {
        prefs().edit().putBoolean("pref_notifications_enable_temperature", true)
                .putString("pref_notifications_value_temperature", "25")
                .putBoolean("pref_notifications_enable_pressure", true).commit();
        BackgroundReadingsService service = readingsService();
        // Temperature crosses 25 only once going up (24.5 to 26), and the fall back to 24 posts
        // nothing. Pressure, from 1010 down to 1001, stays above its 1000 mbar limit, so the count
        // stays at one.
        pass(service, 24, 1010);
        pass(service, 24.5, 1020);
        pass(service, 26, 1005);
        pass(service, 24, 1001);
        assertEquals(1, notifications().size());
        // Pressure alerts when it falls below its limit unless set otherwise.
        pass(service, 24, 995);
        Notification alert = notifications().getNotification(EnvironmentReadingTypes.PRESSURE.getIndex());
        assertEquals("Weather Station: Pressure falls below", title(alert));
        assertEquals("Limit reached: \u200e1000.00 mbar", content(alert));
    }

    @Test
    public void autoLoggingWritesTheHeadingOnceThenALinePerReading() throws Exception {
        // Units "1" give °C in the log lines below. The log is deleted first, so the heading is
        // written exactly once.
        prefs().edit().putBoolean("pref_auto_logging", true).putString("pref_temperature_units", "1").commit();
        File log = new File(StringConstants.directory, "temperature_data_auto_log.txt");
        log.delete();
        BackgroundReadingsService service = readingsService();
        pass(service, 21.5, Double.NaN);
        pass(service, 22, Double.NaN);

        // Lines end in CRLF: the heading, then one line per pass. Each line holds a timestamp of
        // digits, the value, the unit and three empty tab-separated fields.
        String[] lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).split("\r\n");
        assertEquals(3, lines.length);
        assertEquals(app().getString(R.string.auto_logging_heading), lines[0]);
        assertTrue(lines[1], lines[1].matches("\\d+\t21\\.5\t°C\t\t\t"));
        assertTrue(lines[2].endsWith("\t22.0\t°C\t\t\t"));
    }

    private static void battery(int tenths_of_degrees) {
        // EXTRA_TEMPERATURE is in tenths of a degree, so 300 is 30 °C. The broadcast is sticky so
        // that later lookups of battery state see the latest value.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths_of_degrees));
    }

    @Test
    public void batteryCalibrationMeasuresForTenMinutesThenStoresTheOffsetLine() throws Exception {
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_RELATIVE_HUMIDITY);
        battery(300);
        ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
        ((CheckBoxPreference) settings.get().findPreference("pref_battery_calibration_enable")).setChecked(true);
        // Checking the calibration box and then pausing the settings screen starts calibration.
        // That posts the "Calibrating" notification and arms the battery alarm that fireAlarm uses
        // next.
        settings.pause();
        assertEquals("Calibrating", title(notifications().getNotification(1191986)));

        runService(BackgroundBatteryService.class, fireAlarm(AlarmReceiverBattery.class), device(25f, 50f));
        // The first pass stores its battery and ambient temperatures as the first calibration
        // point.
        assertEquals(30f, prefs().getFloat("battery_temperature_temperature_offset_battery_temp1", 0f), 0f);
        assertEquals(25f, prefs().getFloat("battery_temperature_temperature_offset_ambient_temp1", 0f), 0f);

        battery(320);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        runService(BackgroundBatteryService.class, fireAlarm(AlarmReceiverBattery.class), device(24f, 50f));
        // One minute into calibration no line exists yet, so the slope is still unset and reads
        // back as the NaN default.
        assertTrue(Float.isNaN(prefs().getFloat("battery_temperature_temperature_offset_slope", Float.NaN)));

        // Ten more minutes end the measuring period, so this pass computes the line.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        runService(BackgroundBatteryService.class, fireAlarm(AlarmReceiverBattery.class), device(24f, 50f));
        // Offsets from 21 °C: -4 at 30 °C and -3 at 32 °C give the line 0.5 * battery - 19.
        assertEquals(0.5f, prefs().getFloat("battery_temperature_temperature_offset_slope", 0f), 1e-5f);
        assertEquals(-19f, prefs().getFloat("battery_temperature_temperature_offset_constant", 0f), 1e-4f);
        // When calibration ends, the progress notification is removed, a finished notice is posted
        // and the battery alarm is cancelled.
        assertNull(notifications().getNotification(1191986));
        Notification done = notifications().getNotification(3201951);
        assertEquals("Calibration finished", title(done));
        assertEquals("\u200e1\u200e/\u200e2\u200e battery-temperature offsets set", content(done));
        assertNull(alarmFor(AlarmReceiverBattery.class));
    }

    @Test
    public void bootReArmsTheBackgroundReadingsAlarmAndTheNextReadingIsTakenAfterALongerUptime() throws Exception {
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_RELATIVE_HUMIDITY);
        // The stored elapsed time is a day ahead of the current uptime, as when a reading was
        // taken before a reboot reset the elapsed clock. The next reading must still be taken and
        // not skipped as too recent.
        prefs().edit().putLong("time_last_reading_elapsed", SystemClock.elapsedRealtime() + 86400000L).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNotNull(alarmFor(AlarmReceiverBackgroundReadings.class));
        runService(BackgroundReadingsService.class, fireAlarm(AlarmReceiverBackgroundReadings.class), device(18f, 40f));
        assertEquals(18f, stored(EnvironmentReadingTypes.TEMPERATURE).get(0).value, 0f);
    }

    @Test
    public void aClockSetBackBehindTheLastReadingStillSchedulesTheNextOneWithinTheInterval() {
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // The stored wall-clock time of the last reading is two days in the future, as if the
        // clock had been set back. The next alarm must still come within one hour of now.
        prefs().edit().putLong("time_last_reading", System.currentTimeMillis() + 2 * 86400000L).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(alarmFor(AlarmReceiverBackgroundReadings.class).triggerAtTime <= System.currentTimeMillis() + 3600000L);
    }
}
