/*
 * Starts the app's screens under Robolectric and checks what each one shows. The tests cover the
 * main screen's compartments opening their sub-screens, with headings chosen by settings, and the
 * sun screen driven by a last known GPS location. They also cover the moon screen's phase sequence
 * and images, the moon calculation at a fixed instant across time zones, the settling rule for
 * light records, and the About screen's records dialog with its delete confirmation. Sensor values
 * are fed in with report.
 */
package com.garrevik.weatherstationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.MoonPhaseTypes;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The sub-screens, sunrise and sunset, the moon, and About with the records. */
public class ScreensTest extends AppTest {

    /**
     * Reads the three compartment headings from top to bottom, so a screen's layout can be
     * compared with one list.
     */
    private static String[] headings(Activity activity) {
        return new String[] { text(activity, R.id.textview_1_heading), text(activity, R.id.textview_2_heading),
                text(activity, R.id.textview_3_heading) };
    }

    @Test
    public void aCompartmentOpensItsSubScreen() {
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE);
        // The second sub-screen's compartments follow these three choices: with 3, 0 and 1 the
        // headings below are density altitude, pressure and barometric altitude.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_pressure_altitude_screen_readings_1", "3")
                .putString("pref_pressure_altitude_screen_readings_2", "0")
                .putString("pref_pressure_altitude_screen_readings_3", "1").commit();
        MainActivity main = start(MainActivity.class);

        main.findViewById(R.id.main_linear_layout_1).performClick();
        SubMainActivity1 sub1 = next(main, SubMainActivity1.class);
        assertEquals(Arrays.asList("Temperature", "Illuminance", "Magnetic field"), Arrays.asList(headings(sub1)));
        // Compartments on a sub-screen do not open further screens.
        assertFalse(sub1.findViewById(R.id.main_linear_layout_1).isClickable());
        report(Sensor.TYPE_AMBIENT_TEMPERATURE, 20f);
        // 20 × 1.8 + 32 = 68.00, shown in the default unit of °F.
        assertEquals("\u200e68.00 °F", text(sub1, R.id.textview_1_value));

        main.findViewById(R.id.main_linear_layout_2).performClick();
        SubMainActivity2 sub2 = next(main, SubMainActivity2.class);
        assertEquals(Arrays.asList("Density altitude", "Pressure", "Barometric altitude"), Arrays.asList(headings(sub2)));

        main.findViewById(R.id.main_linear_layout_3).performClick();
        SubMainActivity3 sub3 = next(main, SubMainActivity3.class);
        assertEquals(Arrays.asList("Relative humidity", "Absolute humidity", "Dew point"), Arrays.asList(headings(sub3)));
    }

    /**
     * Parses a time in the default locale's medium format and returns its hour, from 0 to 23. Text
     * that does not parse, such as n/a, throws ParseException and fails the test.
     */
    private static int hourOf(String time) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateFormat.getTimeInstance(DateFormat.MEDIUM).parse(time));
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void theSunScreenShowsTheLocationAndThreeDaysOfSunriseAndSunset() throws Exception {
        Location london = new Location(LocationManager.GPS_PROVIDER);
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        london.setTime(System.currentTimeMillis());
        // Given as the last known GPS fix, since no fix is simulated later.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, london);
        MainActivity main = start(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_sun);
        SunriseSetActivity sun = next(main, SunriseSetActivity.class);

        // Rounded to three decimals: 51.5074 shows as 51.507 and -0.1278 as -0.128.
        assertEquals("Latitude: \u200e51.507 °\nLongitude: \u200e-0.128 °", text(sun, R.id.sun_lat_lon_textview));
        assertEquals("Today", text(sun, R.id.sun_today_desc_textview));
        // In London (UTC, the tests' zone) the sun rises between 3 and 9 o'clock and sets between 15 and 22.
        for (int id : new int[] { R.id.sun_yesterday_rise_textview, R.id.sun_today_rise_textview, R.id.sun_tomorrow_rise_textview }) {
            int hour = hourOf(text(sun, id));
            // The shown time is passed as the failure message, so a failing check names the value.
            assertTrue(text(sun, id), hour >= 3 && hour < 9);
        }
        for (int id : new int[] { R.id.sun_yesterday_set_textview, R.id.sun_today_set_textview, R.id.sun_tomorrow_set_textview }) {
            int hour = hourOf(text(sun, id));
            assertTrue(text(sun, id), hour >= 15 && hour < 22);
        }
    }

    @Test
    public void theSunScreenShowsNotAvailableWithoutALocation() {
        // No location was set, so the coordinates and the times read n/a.
        SunriseSetActivity sun = start(SunriseSetActivity.class);
        assertEquals("Latitude: n/a\nLongitude: n/a", text(sun, R.id.sun_lat_lon_textview));
        assertEquals("n/a", text(sun, R.id.sun_tomorrow_set_textview));
    }

    @Test
    public void theMoonScreenShowsTheLitShareAndTheNextFourPrincipalPhases() {
        MainActivity main = start(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_moon);
        MoonActivity moon = next(main, MoonActivity.class);

        // One to three digits and one decimal, for example 50.0 %.
        assertTrue(text(moon, R.id.moon_top_textview).matches("Illuminated: \u200e\\d{1,3}\\.\\d %"));
        assertEquals("Now", text(moon, R.id.moon_0_left_textview));
        List<String> names = Arrays.asList(app().getResources().getStringArray(R.array.moon_phase_names));
        int[] rows = { R.id.moon_1_right_textview, R.id.moon_2_right_textview, R.id.moon_3_right_textview, R.id.moon_4_right_textview };
        int[] images = { R.id.moon_1_imageview, R.id.moon_2_imageview, R.id.moon_3_imageview, R.id.moon_4_imageview };
        // The phase names are indexed 0 to 7, and the first row's index is the starting point for
        // the other rows.
        int phase = names.indexOf(text(moon, rows[0]));
        for (int row = 0; row < 4; row++) {
            // New, first quarter, full and last quarter follow each other.
            assertEquals((phase + 2 * row) % 8, names.indexOf(text(moon, rows[row])));
            int image = shadowOf(((ImageView) moon.findViewById(images[row])).getDrawable()).getCreatedFromResId();
            // Each row's image must be the resource for that row's phase type, with 0 as the
            // second argument.
            assertEquals(MoonPhaseTypes.getMoonPhaseImageResource(MoonPhaseTypes.getMoonPhaseType((phase + 2 * row) % 8), 0), image);
        }
        // The rows list only even indexes, which are the principal phases.
        assertEquals(0, phase % 2);
        // The current phase in the top row may be any of the eight names.
        assertTrue(names.contains(text(moon, R.id.moon_0_right_textview)));
    }

    @Test
    public void theMoonPhaseIsTheSameInEveryTimeZone() {
        // A fixed instant given in UTC. The default Joda zone then changes on each pass, and the
        // lit share, 0.501 within 0.001, and the phase type must stay the same.
        long last_quarter = new DateTime(2024, 2, 2, 23, 18, DateTimeZone.UTC).getMillis();
        for (String zone : new String[] { "UTC", "Australia/Sydney", "America/Los_Angeles" }) {
            DateTimeZone.setDefault(DateTimeZone.forID(zone));
            MoonInfoProvider moon = new MoonInfoProvider(last_quarter);
            assertEquals(zone, 0.501, moon.getFractionLit(), 0.001);
            assertEquals(zone, MoonPhaseTypes.LAST_QUARTER, moon.getMoonPhaseType());
        }
    }

    @Test
    public void aLightRecordIsOnlySetOnceTheSensorsHaveSettled() {
        addSensors(Sensor.TYPE_LIGHT);
        start(SubMainActivity1.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // A reading at the first report is not stored as a record, so the min time stays at its -1
        // default.
        report(Sensor.TYPE_LIGHT, 0f);
        assertEquals(-1, prefs.getLong("illuminance_record_min_time", -1));
        // After one second of shadow clock time the next reading counts, and 250 becomes both the
        // min and the max.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        report(Sensor.TYPE_LIGHT, 250f);
        assertEquals(250f, prefs.getFloat("illuminance_record_min", Float.NaN), 0f);
        assertEquals(250f, prefs.getFloat("illuminance_record_max", Float.NaN), 0f);
    }

    @Test
    public void aboutShowsTheVersionAndTheRecordsWhichCanBeDeleted() {
        long time = System.currentTimeMillis();
        // A stored record of 30 °C shows as 30 × 1.8 + 32 = 86.00 °F.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putFloat("temp_record_max", 30f)
                .putLong("temp_record_max_time", time).commit();
        MainActivity main = start(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_info);
        AboutActivity about = next(main, AboutActivity.class);
        assertTrue(text(about, R.id.disclaimer_body1).startsWith("v1.0\n©"));

        button(about.getWindow().getDecorView(), "Device records").performClick();
        AlertDialog records = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message separates entries with blank lines. There are 24 of them, from temperature
        // max first to density altitude min last, and a missing record reads none | n/a.
        String[] entries = shadowOf(records).getMessage().toString().split("\n\n");
        assertEquals(24, entries.length);
        assertTrue(entries[0].startsWith("Temperature max | \u200e86.00 °F\u200e | "));
        assertEquals("Temperature min | none | n/a", entries[1]);
        assertEquals("Density altitude min | none | n/a", entries[23]);

        // The positive button first asks for confirmation; the records are deleted only after the
        // second OK.
        records.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete all records of this device?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Records deleted", ShadowToast.getTextOfLatestToast());
        // The open records dialog is refreshed in place: its entries read none and its delete
        // button is disabled.
        assertEquals("Temperature max | none | n/a", shadowOf(records).getMessage().toString().split("\n\n")[0]);
        assertFalse(records.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
