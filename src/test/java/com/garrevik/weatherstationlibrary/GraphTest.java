/*
 * Tests the graph screens, each built from readings stored by saveThreeDays. Most reach a graph
 * through the main screen's Graph button. The chart's renderer and dataset are read out of the
 * private fields of the GraphicalView, to check axis range, series, normalisation and the high/low
 * annotations. Other tests open the details dialog and the export action from the menu, share and
 * print the screen, and change graph settings to show their summaries and a switch to the multi
 * graph. The now field is set by saveThreeDays and later used to work out the expected times.
 */
package com.garrevik.weatherstationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseGraphingActivity;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The single and multi graph, details, export, share and print, graph settings. */
public class GraphTest extends AppTest {
    private static final long HOUR = 3600000L;
    private long now;

    /** Three days of hourly readings up to a minute ago, rising with time. */
    private void saveThreeDays(EnvironmentReadingTypes type, float first) {
        // The newest reading is one minute old, and now holds its time for later assertions. With
        // first 0, readings i from 0 to 71 are i °C at now - (71 - i) hours.
        now = System.currentTimeMillis() - 60000L;
        long[] times = new long[72];
        float[] values = new float[72];
        for (int i = 0; i < 72; i++) {
            times[i] = now - (71 - i) * HOUR;
            values[i] = first + i;
        }
        saveReadings(type, times, values);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The graph the main screen opens from its first compartment. */
    private static <T extends BaseGraphingActivity> T graphFromMainScreen(Class<T> expected) {
        // Starts the main screen and taps the Graph button in its first compartment. The single or
        // multi graph opens depending on the pref_graph_multi setting.
        MainActivity main = start(MainActivity.class);
        button(main.findViewById(R.id.main_linear_layout_1), "Graph").performClick();
        return next(main, expected);
    }

    private static Object chart(BaseGraphingActivity graph, String part) throws Exception {
        // The chart view is taken as the first child of graph_frame, and the named private field
        // is then read by reflection.
        GraphicalView view = (GraphicalView) ((FrameLayout) graph.findViewById(R.id.graph_frame)).getChildAt(0);
        Field field = GraphicalView.class.getDeclaredField(part);
        field.setAccessible(true);
        return field.get(view);
    }

    @Test
    public void theSingleGraphShowsTheLastDayWithHiLoMarksAndZooms() throws Exception {
        saveThreeDays(EnvironmentReadingTypes.TEMPERATURE, 0f);
        SingleGraphingActivity graph = graphFromMainScreen(SingleGraphingActivity.class);

        assertEquals("Temperature", text(graph, R.id.graph_title));
        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) chart(graph, "renderer");
        XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) chart(graph, "dataset");
        // The x axis first shows the 24 hours up to the newest reading, although all 72 points are
        // in the series.
        assertEquals(now, renderer.getXAxisMax(), 0);
        assertEquals(now - 24 * HOUR, renderer.getXAxisMin(), 0);
        assertEquals(72, dataset.getSeriesAt(0).getItemCount());
        // The newest value, 71 °C, is drawn as 71 × 1.8 + 32 = 159.8 °F. The daily low 118.40 °F
        // is 48 °C, the oldest reading within the last 24 hours, and 32.00 °F is the first reading
        // overall.
        assertEquals(159.8f, dataset.getSeriesAt(0).getY(71), 0.01);
        String marks = "";
        for (int i = 0; i < dataset.getSeriesAt(0).getAnnotationCount(); i++) {
            marks += dataset.getSeriesAt(0).getAnnotationAt(i) + "\n";
        }
        assertTrue(marks, marks.contains("\u200e159.80 °F | daily high & weekly high & two-week high\n"));
        assertTrue(marks, marks.contains("\u200e118.40 °F | daily low\n"));
        assertTrue(marks, marks.contains("\u200e32.00 °F | weekly low & two-week low\n"));

        // Button 1 narrows the window from 24 to 16 hours. Button 2 widens it by half each time,
        // 16 to 24 to 36 hours, and button 3 returns to the last day.
        graph.findViewById(R.id.graph_button1).performClick();
        assertEquals(16 * HOUR, renderer.getXAxisMax() - renderer.getXAxisMin(), 1000);
        graph.findViewById(R.id.graph_button2).performClick();
        graph.findViewById(R.id.graph_button2).performClick();
        assertEquals(36 * HOUR, renderer.getXAxisMax() - renderer.getXAxisMin(), 1000);
        graph.findViewById(R.id.graph_button3).performClick();
        assertEquals(now - 24 * HOUR, renderer.getXAxisMin(), 0);
        assertEquals(now, renderer.getXAxisMax(), 0);
    }

    @Test
    public void withoutReadingsTheGraphSaysSo() {
        SingleGraphingActivity graph = graphFromMainScreen(SingleGraphingActivity.class);
        assertEquals(app().getString(R.string.no_readings_found_pro), text(graph, R.id.graph_textview));
    }

    @Test
    public void theMultiGraphShowsTheChosenTypesNormalisedWithALegend() throws Exception {
        prefs().edit().putBoolean("pref_graph_multi", true).commit();
        saveThreeDays(EnvironmentReadingTypes.TEMPERATURE, 0f);
        saveThreeDays(EnvironmentReadingTypes.PRESSURE, 1000f);
        MultiGraphingActivity graph = graphFromMainScreen(MultiGraphingActivity.class);

        assertEquals("Several readings on one graph", text(graph, R.id.graph_title));
        XYMultipleSeriesRenderer renderer = (XYMultipleSeriesRenderer) chart(graph, "renderer");
        XYMultipleSeriesDataset dataset = (XYMultipleSeriesDataset) chart(graph, "dataset");
        assertTrue(renderer.isShowLegend());
        assertEquals(2, dataset.getSeriesCount());
        assertEquals("Temperature", dataset.getSeriesAt(0).getTitle());
        assertEquals("Pressure", dataset.getSeriesAt(1).getTitle());
        // Pressure from 1000 to 1071 mbar is normalised, so its first point plots at 0 and its
        // last at 10.
        assertEquals(0, dataset.getSeriesAt(1).getY(0), 0.001);
        assertEquals(10, dataset.getSeriesAt(1).getY(71), 0.001);
    }

    @Test
    public void theMultiGraphSaysWhenNoReadingsAreChosen() {
        SharedPreferences.Editor editor = prefs().edit().putBoolean("pref_graph_multi", true);
        // Turning off every multi-select key leaves no type chosen, and the multi graph shows a
        // message instead of a chart.
        for (String key : StringConstants.MySharedPreferencesKeys.pref_graph_multi_select) {
            editor.putBoolean(key, false);
        }
        editor.commit();
        MultiGraphingActivity graph = graphFromMainScreen(MultiGraphingActivity.class);
        assertEquals(app().getString(R.string.no_readings_chosen), text(graph, R.id.graph_textview));
    }

    private static String details(BaseGraphingActivity graph) {
        // Opens the details dialog from the menu and returns the text of its message.
        shadowOf(graph).clickMenuItem(R.id.menu_details);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void detailsListTheReadingsWithTheirMarksOrTheHiLoTable() {
        saveThreeDays(EnvironmentReadingTypes.TEMPERATURE, 0f);
        String single = details(graphFromMainScreen(SingleGraphingActivity.class));
        String[] lines = single.split("\n");
        // Lines are listed newest first, counting down from 72. Each ends in the value with its
        // marks, and the marks' legend follows the list.
        assertTrue(lines[0], lines[0].startsWith("72 | ") && lines[0].endsWith(" | \u200e159.80 (h) [H] [[H]]"));
        assertTrue(lines[71], lines[71].startsWith("1 | ") && lines[71].endsWith(" | \u200e32.00 [L] [[L]]"));
        assertTrue(single.endsWith("[[H]]  two-week high"));

        prefs().edit().putBoolean("pref_graph_multi", true).commit();
        // The multi graph's details are a table in blocks separated by blank lines, three here.
        // Pressure shows none and n/a, because only temperature readings exist.
        String[] table = details(graphFromMainScreen(MultiGraphingActivity.class)).split("\n\n");
        assertEquals(3, table.length);
        assertTrue(table[0], table[0].startsWith("Temperature daily high | \u200e159.80 °F | "));
        assertTrue(table[1], table[1].startsWith("Pressure daily high | none | n/a\n"));
    }

    @Test
    public void exportWritesTheChosenReadingsToAFile() throws Exception {
        saveThreeDays(EnvironmentReadingTypes.TEMPERATURE, 0f);
        SingleGraphingActivity graph = graphFromMainScreen(SingleGraphingActivity.class);
        shadowOf(graph).clickMenuItem(R.id.menu_export);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The export's background work runs to completion once the main looper is idle, and only
        // then are the toast and file checked.
        idle();

        assertEquals("\u200e1\u200e/\u200e1\u200e readings exported", ShadowToast.getTextOfLatestToast());
        String[] lines = new String(Files.readAllBytes(new File(StringConstants.directory, "temperature_data_export.txt").toPath()),
                StandardCharsets.UTF_8).split("\r\n");
        // There is one header line, then 72 lines, oldest first. Times are whole seconds
        // (milliseconds divided by 1000), and values are in °F with one decimal.
        assertEquals(73, lines.length);
        assertEquals("count\ttime (s)\tvalue in °F", lines[0]);
        assertEquals("1\t" + (now - 71 * HOUR) / 1000 + "\t32.0", lines[1]);
        assertEquals("72\t" + now / 1000 + "\t159.8", lines[72]);
    }

    @Test
    public void theGraphScreenIsSharedAndPrinted() {
        saveThreeDays(EnvironmentReadingTypes.TEMPERATURE, 0f);
        Intent intent = new Intent(app(), SingleGraphingActivity.class)
                .putExtra(StringConstants.NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH, EnvironmentReadingTypes.TEMPERATURE);
        // The graph is built from an intent that names the type and is made visible, so the screen
        // has laid-out views to capture.
        SingleGraphingActivity graph = Robolectric.buildActivity(SingleGraphingActivity.class, intent).setup().visible().get();
        ShareAndPrintTest.screenshotAfter(graph, R.id.menu_share);
        ShareAndPrintTest.assertShared(graph);
        // job_name is reset so that the print assertion only counts the print started next.
        RecordingPrintManager.job_name = null;
        ShareAndPrintTest.screenshotAfter(graph, R.id.menu_print);
        ShareAndPrintTest.assertPrinted();
    }

    @Test
    public void graphSettingsChooseTheTypesLabelsAndSwitchToTheMultiGraph() {
        saveThreeDays(EnvironmentReadingTypes.TEMPERATURE, 0f);
        Intent intent = new Intent(app(), SingleGraphingActivity.class)
                .putExtra(StringConstants.NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH, EnvironmentReadingTypes.TEMPERATURE);
        ActivityController<SingleGraphingActivity> graph = Robolectric.buildActivity(SingleGraphingActivity.class, intent).setup();
        shadowOf(graph.get()).clickMenuItem(R.id.menu_settings);
        PreferencesActivityGraphing settings = next(graph.get(), PreferencesActivityGraphing.class);

        Preference types = settings.findPreference("pref_graph_multi_select");
        // Before the change the summary lists three chosen types. Tapping item 1, Pressure,
        // unticks it, and confirming stores false under its key.
        assertEquals("Temperature, Pressure, Relative humidity", types.getSummary().toString());
        types.performClick(settings.getPreferenceScreen());
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        clickItem(choice, 1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Temperature, Relative humidity", types.getSummary().toString());
        assertEquals(false, prefs().getBoolean("pref_graph_multi_select_pressure", true));

        EditTextPreference size = (EditTextPreference) settings.findPreference("pref_graph_labels_size");
        // A size that is not a number is rejected with a toast and the value stays "0". "50" is
        // kept and shown as 50% larger.
        size.setText("abc");
        assertEquals("Choose a valid number", ShadowToast.getTextOfLatestToast());
        assertEquals("0", size.getText());
        size.setText("50");
        assertEquals("\u200e50\u200e% larger", size.getSummary().toString());
        ((ListPreference) settings.findPreference("pref_graph_labels_date_time_format")).setValue("1");
        assertEquals("Descriptive", settings.findPreference("pref_graph_labels_date_time_format").getSummary().toString());

        ((CheckBoxPreference) settings.findPreference("pref_graph_multi")).setChecked(true);
        // With the multi graph now on, pausing and resuming the single graph closes it and starts
        // the multi graph.
        graph.pause().resume();
        assertTrue(graph.get().isFinishing());
        next(graph.get(), MultiGraphingActivity.class);
    }
}
