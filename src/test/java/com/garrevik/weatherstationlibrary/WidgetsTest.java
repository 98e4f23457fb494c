/*
 * Robolectric tests that drive the widget providers, the widget settings screen and the ongoing
 * notification through shadowed Android services. A typical test places widgets with the shadow
 * AppWidgetManager and writes default shared preferences. It then calls update(), which fires the
 * widget alarm and runs the background service while sensor values are reported. Finally it reads
 * the views the home screen would show, or the notification stored under a fixed id. Settings are
 * committed before update() is called, so that run sees them, and widgets are placed before it so
 * the service has ids to update.
 */
package com.garrevik.weatherstationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.LegacyWidgetProviderTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.ScreenCompartmentTypes;
import com.garrevik.weatherstationlibrary.Utilities.Notifications;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses.LegacyWidgetProviderState;
import com.garrevik.weatherstationpro.MyAppWidgetProviderProNew;
import com.garrevik.weatherstationpro.MyAppWidgetProviderSingleHumidity;
import com.garrevik.weatherstationpro.MyAppWidgetProviderSinglePressure;
import com.garrevik.weatherstationpro.MyAppWidgetProviderSingleTemp;
import com.garrevik.weatherstationpro.MyAppWidgetProviderTall;
import com.garrevik.weatherstationpro.MyAppWidgetProviderWide;
import com.garrevik.weatherstationpro.PreferencesActivityWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The widgets, their configuration and the ongoing notification. */
public class WidgetsTest extends AppTest {

    /**
     * The app-wide manager, whose Robolectric shadow places widgets and hands back the views last
     * pushed to them.
     */
    private static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app());
    }

    /** Places a widget as a home screen does. */
    private static int place(Class<? extends AppWidgetProvider> provider, int layout) {
        // createWidget returns the new widget id. Callers keep that id to read the widget's views
        // after an update.
        return shadowOf(widgets()).createWidget(provider, layout);
    }

    private static String text(int widget, int id) {
        // Reads the text currently shown in one view of a widget's layout. An id that is missing
        // gives a NullPointerException, and an id that is not a TextView gives a
        // ClassCastException.
        return ((TextView) shadowOf(widgets()).getViewFor(widget).findViewById(id)).getText().toString();
    }

    private static SharedPreferences.Editor prefs() {
        // Each call returns a fresh editor. Nothing is stored until commit(), which is why every
        // use here ends with commit().
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    /** The widgets' alarm goes off and the service updates them from the sensors. */
    private static void update() throws Exception {
        // The three sensors are registered first, so the service finds them when it starts.
        addSensors(Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_PRESSURE, Sensor.TYPE_RELATIVE_HUMIDITY);
        // The readings go in as a Runnable rather than being reported here, so runService decides
        // when, during the service run, they arrive.
        runService(BackgroundWidgetsService.class, fireAlarm(AlarmReceiverWidgets.class), new Runnable() {
            @Override
            public void run() {
                report(Sensor.TYPE_AMBIENT_TEMPERATURE, 21.5f);
                report(Sensor.TYPE_PRESSURE, 1013.25f);
                report(Sensor.TYPE_RELATIVE_HUMIDITY, 45f);
            }
        });
    }

    @Test
    public void everyWidgetTypeShowsItsReadings() throws Exception {
        int wide = place(MyAppWidgetProviderWide.class, R.layout.my_appwidget_wide);
        int tall = place(MyAppWidgetProviderTall.class, R.layout.my_appwidget_tall);
        // One single-value layout serves three providers, so only the provider class decides which
        // reading each of these shows.
        int temperature = place(MyAppWidgetProviderSingleTemp.class, R.layout.my_appwidget_single);
        int pressure = place(MyAppWidgetProviderSinglePressure.class, R.layout.my_appwidget_single);
        int humidity = place(MyAppWidgetProviderSingleHumidity.class, R.layout.my_appwidget_single);
        int full = place(MyAppWidgetProviderProNew.class, R.layout.my_appwidget_pro_new);
        // A last known GPS position is set before update(), so the pro widget has a place for its
        // sunrise, sunset and moon rows.
        Location london = new Location(LocationManager.GPS_PROVIDER);
        london.setLatitude(51.5074);
        london.setLongitude(-0.1278);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, london);
        update();

        for (int widget : new int[] { wide, tall }) {
            assertEquals("\u200e70.70 °F", text(widget, R.id.temperature_widget));
            // Pressure keeps the reported 1013.25 in mbar unchanged, and humidity 45 shows as
            // 45.00 %.
            assertEquals("\u200e1013.25 mbar", text(widget, R.id.pressure_widget));
            assertEquals("\u200e45.00 %", text(widget, R.id.humidity_widget));
        }
        assertEquals("\u200e70.70 °F", text(temperature, R.id.single_widget));
        assertEquals("\u200e1013.25 mbar", text(pressure, R.id.single_widget));
        assertEquals("\u200e45.00 %", text(humidity, R.id.single_widget));
        assertEquals("Temperature", text(full, R.id.pro_new_widget_row_textview_title));
        assertEquals("\u200e70.70 °F", text(full, R.id.pro_new_widget_row_textview_value));
        // One or two hour digits, then minutes and seconds, then \W+, so any separator before AM
        // is accepted, whether a space or another non-word character.
        assertTrue(text(full, R.id.textview_sunrise_widget_pro_new).matches("\\d{1,2}:\\d\\d:\\d\\d\\W+AM"));
        assertTrue(text(full, R.id.textview_sunset_widget_pro_new).matches("\\d{1,2}:\\d\\d:\\d\\d\\W+PM"));
        // Only membership in the moon_phase_names array is checked, not a particular phase.
        assertTrue(java.util.Arrays.asList(app().getResources().getStringArray(R.array.moon_phase_names))
                .contains(text(full, R.id.textview_moon_widget_pro_new)));
    }

    @Test
    public void aTapOpensTheAppOrRefreshesTheWidgets() throws Exception {
        int wide = place(MyAppWidgetProviderWide.class, R.layout.my_appwidget_wide);
        update();
        // With default settings, a tap starts MainActivity. getNextStartedActivity takes that
        // intent off the shadow's queue.
        shadowOf(widgets()).getViewFor(wide).findViewById(R.id.view_widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // The refresh setting takes effect only after update() rebuilds the widget with its new
        // click intent.
        prefs().putBoolean("pref_widget_refresh", true).commit();
        update();
        // Services started by update() itself are cleared, so the next started service can only
        // come from the tap.
        shadowOf(app()).clearStartedServices();
        shadowOf(widgets()).getViewFor(wide).findViewById(R.id.view_widget).performClick();
        assertEquals(BackgroundWidgetsService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void styleAndColourSettingsChangeTheBackground() throws Exception {
        int wide = place(MyAppWidgetProviderWide.class, R.layout.my_appwidget_wide);
        int full = place(MyAppWidgetProviderProNew.class, R.layout.my_appwidget_pro_new);
        // Colour "3" is expected to select drawable default_widget3 on the wide widget and the
        // grad_red_start_pro_new colour on the pro widget.
        prefs().putString("pref_widget_bg_color_new", "3").commit();
        update();
        View background = shadowOf(widgets()).getViewFor(wide).findViewById(R.id.temperature_widget);
        assertEquals(R.drawable.default_widget3, shadowOf(background.getBackground()).getCreatedFromResId());
        View entire = shadowOf(widgets()).getViewFor(full).findViewById(R.id.ll_entire_widget_pro_new);
        assertEquals(app().getResources().getColor(R.color.grad_red_start_pro_new), ((ColorDrawable) entire.getBackground()).getColor());

        // Style "1" keeps the colour number but switches the background from default_widget3 to
        // radial_widget3.
        prefs().putString("pref_widget_style", "1").commit();
        update();
        background = shadowOf(widgets()).getViewFor(wide).findViewById(R.id.temperature_widget);
        assertEquals(R.drawable.radial_widget3, shadowOf(background.getBackground()).getCreatedFromResId());
    }

    @Test
    public void readingsOfOneCategoryFillTheCompartmentsInTurnAndMixedOnesGoToTheirOwn() {
        // State for one WIDE widget with id 1, filled directly without any provider or service.
        LegacyWidgetProviderState same = new LegacyWidgetProviderState(new int[] { 1 }, LegacyWidgetProviderTypes.WIDE);
        EnvironmentReadingTypes[] humidity = { EnvironmentReadingTypes.RELATIVE_HUMIDITY, EnvironmentReadingTypes.ABSOLUTE_HUMIDITY,
                EnvironmentReadingTypes.DEW_POINT, EnvironmentReadingTypes.MIXING_RATIO };
        // Four types of one category are added. The assertions expect compartments given in turn:
        // the first goes to TOP_LEFT, the third to BOTTOM_RIGHT, and the fourth wraps back to
        // TOP_LEFT.
        for (EnvironmentReadingTypes type : humidity) {
            same.addUniqueEnvironmentReadingType(type);
        }
        assertEquals(ScreenCompartmentTypes.TOP_LEFT, same.getScreenCompartmentTypeFromEnvironmentReadingType(humidity[0]));
        assertEquals(ScreenCompartmentTypes.BOTTOM_RIGHT, same.getScreenCompartmentTypeFromEnvironmentReadingType(humidity[2]));
        assertEquals(ScreenCompartmentTypes.TOP_LEFT, same.getScreenCompartmentTypeFromEnvironmentReadingType(humidity[3]));

        // Adding an illuminance type mixes categories. The expected mapping then changes to one
        // compartment per category: humidity moves to BOTTOM_RIGHT and illuminance takes TOP_LEFT.
        same.addUniqueEnvironmentReadingType(EnvironmentReadingTypes.ILLUMINANCE);
        assertEquals(ScreenCompartmentTypes.BOTTOM_RIGHT, same.getScreenCompartmentTypeFromEnvironmentReadingType(humidity[0]));
        assertEquals(ScreenCompartmentTypes.TOP_LEFT,
                same.getScreenCompartmentTypeFromEnvironmentReadingType(EnvironmentReadingTypes.ILLUMINANCE));
    }

    @Test
    public void theWidgetHostGetsTheWidgetSettingsAndBackReturnsOk() {
        // Id 7 is what the host would pass, and it must come back unchanged in the result.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        PreferencesActivityWidget settings = Robolectric.buildActivity(PreferencesActivityWidget.class, configure).setup().get();
        // Runs main-looper work posted up to 300 ms ahead before the pref_widget_screen dialog is
        // checked for showing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(((PreferenceScreen) settings.findPreference("pref_widget_screen")).getDialog().isShowing());
        // Back must leave RESULT_OK with the same widget id as the result extra.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(7, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // A second run is left by pausing, without back. The expected outcome is RESULT_CANCELED
        // and a finishing activity.
        ActivityController<PreferencesActivityWidget> left = Robolectric.buildActivity(PreferencesActivityWidget.class, configure).setup();
        left.pause();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());
        assertTrue(left.get().isFinishing());
    }

    private static Notification ongoing() {
        // The notification stored under this id. Each test reads it again after every issue, so it
        // sees the latest one.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12071928);
    }

    @Test
    public void theOngoingNotificationShowsTheChosenReadingWithItsValueAsIcon() throws Exception {
        // Units "1" is expected to give Celsius, as the °C text below shows. PreferencesActivity
        // is set up and paused after the commit and before update().
        prefs().putBoolean("pref_ongoing_notification_enable", true).putString("pref_temperature_units", "1").commit();
        Robolectric.buildActivity(PreferencesActivity.class).setup().pause();
        update();
        assertEquals("Temperature: \u200e21.50 °C", ongoing().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The icon follows the rounded reading: 21.5 rounds to 22, giving w22.
        assertEquals(R.drawable.w22, ongoing().icon);
    }

    @Test
    public void theNotificationIconIsNamedForTheRoundedValue() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Worked pairs: 70.7 rounds to 71 and gives w71, and -5.2 rounds to -5 and gives wn5. The
        // assertions expect -25 to give wn20l and 130 to give w120g.
        double[] values = { 70.7, -5.2, -25, 130 };
        int[] icons = { R.drawable.w71, R.drawable.wn5, R.drawable.wn20l, R.drawable.w120g };
        for (int i = 0; i < values.length; i++) {
            // Time 0 and empty strings are passed because only the icon is checked in this loop.
            Notifications.issueOngoingNotification(app(), prefs, EnvironmentReadingTypes.TEMPERATURE, values[i], 0L, "", "");
            assertEquals(icons[i], ongoing().icon);
        }
        // A null value is expected to give the wx icon and "n/a" after the given title, here
        // "Temperature".
        Notifications.issueOngoingNotification(app(), prefs, EnvironmentReadingTypes.TEMPERATURE, null, 0L, "Temperature", "");
        assertEquals(R.drawable.wx, ongoing().icon);
        assertEquals("Temperature: n/a", ongoing().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
