/*
 * Drives the first-start import from a second installed package under Robolectric.
 * installFreeVersion registers that package and returns a context for it, and each test writes
 * files and preferences through that context as the other package. MainActivity is then started,
 * and offer picks up the dialog it shows. One test answers OK and checks the copied readings and
 * preferences and the next start's high and low; the other answers No and checks that the choice
 * is stored and no new offer appears.
 */
package com.garrevik.weatherstationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses.Reading;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The first start offers to import the free version's readings and settings. */
public class ImportTest extends AppTest {

    /**
     * The data directory is a sibling named free beside this app's own, so what the test writes as
     * the other package is kept apart from the app's data.
     */
    private static Context installFreeVersion() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.garrevik.weatherstation";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.dataDir = new File(app().getDataDir().getParentFile(), "free").getAbsolutePath();
        shadowOf(app().getPackageManager()).installPackage(info);
        return app().createPackageContext(info.packageName, Context.CONTEXT_RESTRICTED);
    }

    /**
     * Copies the pairs into an ArrayList, the list type the nested days structure is declared
     * with.
     */
    private static ArrayList<String[]> hour(String[]... readings) {
        return new ArrayList<String[]>(Arrays.asList(readings));
    }

    /**
     * Casts the latest shown dialog, which throws ClassCastException if that dialog is not an
     * AlertDialog.
     */
    private static AlertDialog offer() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void okCopiesTheFreeVersionsReadingsAndSettings() throws Exception {
        Context free = installFreeVersion();
        long now = System.currentTimeMillis();
        // The free version keeps {time, value} strings in days of hours, not in time order.
        ArrayList<ArrayList<ArrayList<String[]>>> days = new ArrayList<ArrayList<ArrayList<String[]>>>();
        ArrayList<ArrayList<String[]>> day = new ArrayList<ArrayList<String[]>>();
        // The first hour holds the 2 h old reading before the 3 h old one, so the import must sort
        // by time: afterwards index 0 is the 3 h old reading and index 2 is the 1 h old value 21.
        day.add(hour(new String[] { "" + (now - 2 * 3600000L), "20.5" }, new String[] { "" + (now - 3 * 3600000L), "19.5" }));
        day.add(hour(new String[] { "" + (now - 3600000L), "21" }));
        days.add(day);
        // Serializes the whole days list as one object into the file temperature_data among the
        // other package's files.
        try (ObjectOutputStream out = new ObjectOutputStream(free.openFileOutput("temperature_data", 0))) {
            out.writeObject(days);
        }
        // Three settings are written, and the toast below expects two of them to count as copied.
        PreferenceManager.getDefaultSharedPreferences(free).edit().putString("pref_temperature_units", "1")
                .putBoolean("pref_auto_logging", true).putStringSet("unsupported", new HashSet<String>()).commit();

        MainActivity activity = start(MainActivity.class);
        assertEquals("Import", shadowOf(offer()).getTitle());
        offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posts, so the toast and the copied data exist before the checks.
        idle();

        assertEquals("\u200e1\u200e/\u200e1\u200e files copied, \u200e2\u200e/\u200e3\u200e settings copied",
                ShadowToast.getTextOfLatestToast());
        List<Reading> readings = UtilityMethods.getRawSensorData(app(), EnvironmentReadingTypes.TEMPERATURE, true);
        assertEquals(3, readings.size());
        assertEquals(now - 3 * 3600000L, readings.get(0).time);
        assertEquals(21f, readings.get(2).value, 0f);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertEquals("1", prefs.getString("pref_temperature_units", null));
        // OK also sets the shown flag, which is the same flag the No test checks.
        assertTrue(prefs.getBoolean("pro_init_showed", false));

        MainActivity next = start(MainActivity.class);
        // With units "1" copied, the values are in °C: 21 is the highest and 19.5 the lowest of
        // the three readings, and all three fall inside 24 hours.
        assertEquals("24 h high | low\n\u200e21.00 °C | \u200e19.50 °C",
                ((TextView) next.findViewById(R.id.textview_1_hi_lo)).getText().toString());
    }

    @Test
    public void noIsRememberedAndTheOfferDoesNotComeBack() throws Exception {
        installFreeVersion();
        start(MainActivity.class);
        AlertDialog first = offer();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pro_init_showed", false));

        start(MainActivity.class);
        // The latest dialog is still the first one and it is not showing, so the second start
        // created no new offer.
        assertSame(first, offer());
        assertFalse(first.isShowing());
    }
}
