/*
 * Opens the settings screen under Robolectric and drives its preferences, either directly or
 * through their dialogs. It checks summaries, values in the default shared preferences, toasts and
 * side effects. The tests cover units reaching the main screen, alarms set on leaving, list
 * summaries, rejection of out-of-range numbers, multi-choice dialogs for widgets and for deleting
 * stored readings, resetting battery calibration, and taking the elevation from GPS fixes.
 * clickAndConfirm is the shared path for dialog preferences: it taps the preference, toggles
 * items, presses OK and then idles so posted work finishes.
 */
package com.garrevik.weatherstationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The settings screen. */
public class SettingsTest extends AppTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Each call starts a new settings activity.
     */
    private static PreferencesActivity settings() {
        return start(PreferencesActivity.class);
    }

    /** Taps the preference and answers the dialog it opens with OK. */
    private static AlertDialog clickAndConfirm(PreferencesActivity settings, String key, int... taps) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each index taps one item of the dialog's list. In the multi-choice dialogs below, a tap
        // switches that item on or off.
        for (int tap : taps) {
            clickItem(dialog, tap);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that OK posts, so stores and toasts are done before the caller checks
        // them.
        idle();
        return dialog;
    }

    @Test
    public void aUnitChosenInSettingsShowsOnTheMainScreenAndLeavingReArmsTheAlarms() {
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // Built as a controller so that main can later be paused and resumed to pick up the new
        // unit.
        ActivityController<MainActivity> main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        ActivityController<PreferencesActivity> settings = startNext(main.get(), PreferencesActivity.class);
        // Cleared after both screens start, so the alarms found below are the ones set on leaving
        // settings.
        clearAlarms();

        ListPreference unit = (ListPreference) settings.get().findPreference("pref_temperature_units");
        assertEquals("°F", unit.getSummary().toString());
        // Value 1 is °C, and the summary follows the change from the default °F.
        unit.setValue("1");
        assertEquals("°C", unit.getSummary().toString());
        ((CheckBoxPreference) settings.get().findPreference("pref_ongoing_notification_enable")).setChecked(true);
        // Pausing settings is the leaving step, and it sets the background reading and widget
        // alarms.
        settings.pause();
        assertNotNull(alarmFor(AlarmReceiverBackgroundReadings.class));
        assertNotNull(alarmFor(AlarmReceiverWidgets.class));

        // The resume applies the new unit, so 21.5 shows in °C and not as 70.70 °F.
        main.pause().resume();
        report(Sensor.TYPE_AMBIENT_TEMPERATURE, 21.5f);
        assertEquals("\u200e21.50 °C", text(main.get(), R.id.textview_1_value));
    }

    /**
     * Walks nested groups depth first. Each list's summary must end with the label of its chosen
     * entry, and labels and values must pair up one to one.
     */
    private static void checkLists(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                checkLists((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                String summary = list.getSummary().toString();
                assertTrue(list.getKey() + ": " + summary, summary.endsWith(list.getEntry().toString()));
                assertEquals(list.getKey(), list.getEntries().length, list.getEntryValues().length);
            }
        }
    }

    @Test
    public void everyListShowsItsChosenEntry() {
        PreferencesActivity settings = settings();
        checkLists(settings.getPreferenceScreen());
        // Default choices as they appear in the summaries of three lists.
        assertEquals("Every 1 hour", settings.findPreference("pref_graph_interval").getSummary().toString());
        assertEquals("falls below", settings.findPreference("pref_notifications_rf_pressure").getSummary().toString());
        assertEquals("rises above", settings.findPreference("pref_notifications_rf_temperature").getSummary().toString());
    }

    @Test
    public void numbersOutOfRangeOrNotNumbersAreResetWithAToast() {
        PreferencesActivity settings = settings();
        EditTextPreference sea_level = (EditTextPreference) settings.findPreference("pref_sea_level_pressure");
        // Input that is not a number, too high or too low is rejected: each attempt shows the
        // toast and the text falls back to 1013.25. The toast is reset first so each check sees
        // only that attempt's toast.
        for (String wrong : new String[] { "abc", "5000", "799" }) {
            ShadowToast.reset();
            sea_level.setText(wrong);
            assertEquals("Choose a valid number", ShadowToast.getTextOfLatestToast());
            assertEquals("1013.25", sea_level.getText());
        }
        sea_level.setText("1000");
        // An accepted value shows with two decimals in the summary.
        assertEquals("\u200e1000.00\u200e mbar at sea level", sea_level.getSummary().toString());

        EditTextPreference size = (EditTextPreference) settings.findPreference("pref_widget_size");
        // -20 is accepted, while -71 is replaced by 0.
        size.setText("-20");
        assertEquals("\u200e-20\u200e% smaller", size.getSummary().toString());
        size.setText("-71");
        assertEquals("0", size.getText());

        EditTextPreference offset = (EditTextPreference) settings.findPreference("pref_offset_values_temperature");
        // The offset summary carries a sign and °C.
        offset.setText("1.5");
        assertEquals("\u200e+1.50\u200e °C", offset.getSummary().toString());
        EditTextPreference limit = (EditTextPreference) settings.findPreference("pref_notifications_value_rel_hum");
        // 151 is out of range for relative humidity and is replaced by 70.
        limit.setText("151");
        assertEquals("70", limit.getText());
    }

    @Test
    public void widgetReadingDialogsWriteTheirChoices() {
        PreferencesActivity settings = settings();
        assertEquals("Temperature", settings.findPreference("pref_widget_temperature").getSummary().toString());
        // The temperature widget lists temperature, illuminance and magnetic field.
        clickAndConfirm(settings, "pref_widget_temperature", 2);
        assertTrue(prefs().getBoolean("pref_widget_temperature_temp", false));
        assertFalse(prefs().getBoolean("pref_widget_temperature_illuminance", true));
        assertTrue(prefs().getBoolean("pref_widget_temperature_mag_field", false));
        assertEquals("Temperature, Magnetic field", settings.findPreference("pref_widget_temperature").getSummary().toString());

        // Index 0 turns temperature off and index 11 turns density altitude on, which leaves
        // pressure, relative humidity and density altitude checked.
        clickAndConfirm(settings, "pref_widget_pro_new", 0, 11);
        assertFalse(prefs().getBoolean("pref_pro_new_widget_multi_select_temp", true));
        assertTrue(prefs().getBoolean("pref_pro_new_widget_multi_select_density_alt", false));
        assertEquals("Pressure, Relative humidity, Density altitude",
                settings.findPreference("pref_widget_pro_new").getSummary().toString());
    }

    @Test
    public void deleteStoredReadingsDeletesTheChosenTypes() {
        long now = System.currentTimeMillis();
        saveReadings(EnvironmentReadingTypes.TEMPERATURE, new long[] { now }, new float[] { 20f });
        saveReadings(EnvironmentReadingTypes.PRESSURE, new long[] { now }, new float[] { 1000f });
        // A last reading is stored as well, to check that the delete also clears it to NaN.
        prefs().edit().putFloat("temp_last_reading", 20f).commit();

        // One tap chooses one of the 11 types, and the checks show it is temperature: its data
        // reads null while pressure keeps its single reading.
        clickAndConfirm(settings(), "pref_graph_reset", 1);
        assertEquals("\u200e1\u200e/\u200e11\u200e stored readings deleted", ShadowToast.getTextOfLatestToast());
        assertNull(UtilityMethods.getRawSensorData(app(), EnvironmentReadingTypes.TEMPERATURE, true));
        assertEquals(1, UtilityMethods.getRawSensorData(app(), EnvironmentReadingTypes.PRESSURE, true).size());
        assertTrue(Float.isNaN(prefs().getFloat("temp_last_reading", 0f)));
    }

    @Test
    public void resetBatteryCalibrationClearsTheCalibration() {
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE);
        prefs().edit().putBoolean("pref_battery_calibration_enable", true)
                .putFloat("battery_temperature_temperature_offset_slope", 0.5f)
                .putFloat("battery_temperature_temperature_offset_constant", -3f).commit();
        PreferencesActivity settings = settings();
        // With calibration enabled and a slope and a constant stored, the status reads Will not
        // calibrate.
        assertEquals("Will not calibrate", settings.findPreference("pref_battery_calibration_status").getTitle().toString());

        // No items to tap, only OK.
        clickAndConfirm(settings, "pref_battery_calibration_clear");
        assertEquals("Calibration reset", ShadowToast.getTextOfLatestToast());
        // Both coefficients become NaN, and the status changes to Will calibrate.
        assertTrue(Float.isNaN(prefs().getFloat("battery_temperature_temperature_offset_slope", 0f)));
        assertTrue(Float.isNaN(prefs().getFloat("battery_temperature_temperature_offset_constant", 0f)));
        assertEquals("Will calibrate", settings.findPreference("pref_battery_calibration_status").getTitle().toString());
    }

    @Test
    public void theElevationFromGpsLandsInTheElevationSetting() {
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        PreferencesActivity settings = settings();
        ((CheckBoxPreference) settings.findPreference("pref_gps_setting")).setChecked(true);
        // Five fixes at 120 to 124 m with 5 m accuracy, one second apart on the shadow clock. Each
        // fix carries both wall time and elapsed time taken after the clock moves.
        for (int i = 0; i < 5; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setAltitude(120 + i);
            fix.setAccuracy(5f);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(fix);
            idle();
        }
        // 122 is both the mean (610 / 5) and the median of the five altitudes. It is stored as a
        // string and shown with two decimals.
        assertEquals("122.0", prefs().getString("pref_elevation", null));
        assertEquals("\u200e122.00\u200e m", settings.findPreference("pref_elevation").getSummary().toString());
    }
}
