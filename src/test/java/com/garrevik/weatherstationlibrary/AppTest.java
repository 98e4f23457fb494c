package com.garrevik.weatherstationlibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseObject;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.Utilities.Alarms;
import com.garrevik.weatherstationlibrary.Utilities.Notifications;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses.Reading;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Base of the app's tests. Robolectric gives every test a new Application, while the app caches
 * its context-bound objects (preferences, managers, pending intents) in static fields; those are
 * cleared here so that each test starts like a new process. AsyncTasks run directly, so a screen's
 * background work is done once the main looper is idle. Dialogs and printing behave as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ManagedDialogs.class, RecordingPrintManager.class })
public abstract class AppTest {
    // Default zone of the machine, saved so that restoreZone can put it back after each test.
    private TimeZone zone;

    /** Times are shown in UTC, whatever the machine's zone. */
    @Before
    public void utc() {
        // Saved before the default is overridden; reading it after the next line would only give
        // back UTC.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Joda-Time keeps its own default zone, separate from the JDK one, so both are set to UTC.
        DateTimeZone.setDefault(DateTimeZone.UTC);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
        // Joda's default is rebuilt from the same saved zone, so the two libraries agree again
        // after the test.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
    }

    @Before
    public void newProcess() throws Exception {
        // These static caches hold objects bound to an earlier test's Application. If one stayed,
        // the app would keep using that old context.
        clear(BaseObject.class, "prefs", "res", "editor");
        // The shared array is filled in place with NaN, which means "not read", so no value from
        // an earlier test counts as a last reading.
        Arrays.fill((double[]) get(BaseObject.class, "most_recent_raw_sensor_values"), Double.NaN);
        clear(EnvironmentSensorsProvider.class, "mSensorManager", "sensor_available_on_device");
        clear(ElevationProvider.class, "device_has_altitude_gps");
        clear(UtilityMethods.class, "location_manager", "app_widget_manager", "app_widget_host");
        clear(Alarms.class, "mAlarmManager", "bg_readings_pi", "widgets_pi", "battery_pi");
        clear(Notifications.class, "nm", "bm");
        clear(AppWidgetProviderWX.class, "app_ctx", "prefs", "res");
        // The queue and process counters start at zero, as they do in a new process.
        clear(PowerManagerWX.class, "pm", "static_wl", "static_battery_wl", "static_wl_aggressive");
        set(BackgroundWidgetsService.class, "queue", 0);
        set(BackgroundWidgetsService.class, "process_count", 0);
        set(BackgroundBatteryService.class, "queue", 0);
        UtilityMethods.refreshAllRelevantPrivateStaticFields();
        UtilityMethods.setRecords(null);
        // Data files stay on disk between tests while the Application does not, so earlier
        // readings are deleted here.
        UtilityMethods.deleteRawSensorData(app(), null);
        // AsyncTasks run on the thread that executes them, so their work is done as soon as the
        // call or looper task that started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // Reads static fields only. A renamed field makes getDeclaredField throw, so the test fails
    // instead of silently keeping state.
    private static Object get(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // Autoboxed values such as 0 are unboxed by Field.set when the field is a primitive int.
    private static void set(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // Use only for reference fields; setting null on a primitive field throws
    // IllegalArgumentException.
    private static void clear(Class<?> cls, String... names) throws Exception {
        for (String name : names) {
            set(cls, name, null);
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // Runs every main-looper task that is due now. Delayed tasks wait until the clock reaches
    // them.
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Sensors the device has; added before the app first asks which exist. */
    protected static void addSensors(int... types) {
        for (int type : types) {
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** One sensor event, as the device would report it, then the main looper runs its callbacks. */
    protected static void report(int type, float... values) {
        // Null if the type was not added with addSensors.
        Sensor sensor = sensorManager().getDefaultSensor(type);
        // Events carry at least three values, padded with zeros: report(type, 21.5f) sends {21.5,
        // 0, 0}, so reading values[1] or values[2] stays in bounds.
        float[] event_values = Arrays.copyOf(values, Math.max(3, values.length));
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(event_values).build(), sensor);
        idle();
    }

    /** Stores the readings as the app's data file of that type; times are in epoch milliseconds. */
    protected static void saveReadings(EnvironmentReadingTypes type, long[] times, float[] values) {
        List<Reading> readings = new ArrayList<Reading>();
        // values must be at least as long as times, or this throws.
        for (int i = 0; i < times.length; i++) {
            readings.add(new Reading(times[i], values[i]));
        }
        UtilityMethods.saveRawSensorData(app(), readings, type.getEnglishFileName());
    }

    protected static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Cancels every alarm, so that a test sees which ones are set again. */
    protected static void clearAlarms() {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Cancelling by the alarm's PendingIntent removes it from the shadow's scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }
    }

    /** The alarm whose broadcast goes to the given receiver, or null. */
    protected static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Alarms whose intent names no explicit component never match.
            if (intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Fires the alarm as the system does: its broadcast reaches the receiver named in it, which
     * starts a service; that started service intent is returned.
     */
    protected static Intent fireAlarm(Class<?> receiver) throws Exception {
        // Throws NullPointerException if no alarm for this receiver is scheduled.
        Intent broadcast = shadowOf(alarmFor(receiver).operation).getSavedIntent();
        ((android.content.BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app(), broadcast);
        // Consumes the started-service intent; null if the receiver started none.
        return shadowOf(app()).getNextStartedService();
    }

    /**
     * Runs the service for one intent on its own worker thread, as the system does, while this
     * thread plays the device: it reports the sensor values and runs the main looper, where the
     * sensor callbacks arrive, until the service stops.
     */
    protected static <T extends IntentService> T runService(Class<T> cls, Intent intent, Runnable device)
            throws Exception {
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        T service = controller.get();
        // onStartCommand hands the intent to the IntentService's worker thread (flags 0, start id
        // 1), so onHandleIntent runs in parallel with the loop below.
        controller.startCommand(0, 1);
        // The service gets 60 seconds: 60,000,000,000 ns.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!shadowOf(service).isStoppedBySelf()) {
            if (System.nanoTime() > end) {
                throw new AssertionError(cls.getSimpleName() + " did not finish");
            }
            // Values are only reported once the service has registered a listener, because earlier
            // events would reach no one. They are reported again on every round until the service
            // stops.
            if (device != null && !shadowOf(sensorManager()).getListeners().isEmpty()) {
                device.run();
            }
            // Sensor callbacks are delivered on the main looper, so it must be run for the worker
            // to receive them.
            idle();
            // Gives the worker thread time to progress between rounds.
            Thread.sleep(20);
        }
        controller.destroy();
        return service;
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        // setup() takes the screen through create, start, resume and visible.
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Starts the screen that the last action on the given one started. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        return startNext(from, expected).get();
    }

    protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> expected) {
        // Consumes the next started-activity intent. If no screen was started, the next line
        // throws a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when a different screen was started.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a list item of the dialog; the list is laid out first, as on a screen. */
    protected static void clickItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // Before measure and layout the ListView has no child views and getChildAt returns null.
        // 480 px wide, at most 4000 px high.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        // position works both as child index and adapter position because the list is laid out
        // from its first item.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** The first button below view with that text. */
    protected static Button button(View view, String text) {
        // Depth-first in child order; the text must match exactly.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
