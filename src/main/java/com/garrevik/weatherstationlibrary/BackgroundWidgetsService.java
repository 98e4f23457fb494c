/*
 * Runs as a queued background sensing service that keeps home-screen widgets and an optional
 * ongoing notification filled with current environment readings. getWhatToSenseFor scans the
 * legacy widget providers and the pro widget provider. It records each one's enabled state and
 * chosen reading types in instance fields, then returns the merged set of types for the base class
 * to sense. onHandleIntent reads those same fields, so it relies on getWhatToSenseFor having run
 * on this instance first. It formats each raw value once per type and passes per-widget text,
 * indicators, and sun and moon data to AppWidgetProviderWX. Static counters and a fair static lock
 * are shared by all instances.
 */
package com.garrevik.weatherstationlibrary;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseQueueCheckBackgroundSensingIntentService;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.Interfaces.GenericEnvironmentReadingTypesListener;
import com.garrevik.weatherstationlibrary.Utilities.Alarms;
import com.garrevik.weatherstationlibrary.Utilities.Formatters;
import com.garrevik.weatherstationlibrary.Utilities.MultiSelectListPreferenceHelper;
import com.garrevik.weatherstationlibrary.Utilities.Notifications;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.Date;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

public class BackgroundWidgetsService extends BaseQueueCheckBackgroundSensingIntentService {

	private static final String name = "BackgroundWidgetsService";

	/**
	 * Single provider instance that receives every widget update built in onHandleIntent, both pro
	 * and legacy.
	 */
	private final AppWidgetProviderWX app_widget_provider = new AppWidgetProviderWX();

	/**
	 * Filled by getWhatToSenseFor and read by onHandleIntent. The three fields are the pro widget
	 * state, one state per legacy provider type indexed like LegacyWidgetProviderTypes, and the
	 * reading type shown in the ongoing notification. That last one is null when the notification
	 * is off or its preference cannot be used.
	 */
	private UtilityClasses.ProNewWidgetProviderState pro_new_widget_provider_state;
	private UtilityClasses.LegacyWidgetProviderState[] widget_providers_states;
	private Enums.EnvironmentReadingTypes ongoing_notification_type;

	/**
	 * Number of instances currently inside intent handling, shared by all instances; isProcessing
	 * reports whether it is above zero.
	 */
	private static volatile int process_count = 0;
	/**
	 * Queue value kept for the base class through getQueue and setQueue; it is static so every
	 * instance sees the same value, and it is only touched while holding sync_lock_queue.
	 */
	private static int queue = 0;
	private static final Object sync_lock_queue = new Object();
	/**
	 * Marks that this instance incremented process_count, so onAfterHandleIntent decrements only
	 * after a matching increment; if the after-hook runs without the before-hook, the count stays
	 * unchanged.
	 */
	private boolean m_Processing = false;
	/**
	 * Fair lock held by onHandleIntent, so two instances never build and push widget updates at
	 * the same time.
	 */
	private final static ReentrantLock sync_lock_update_widgets = new ReentrantLock(true);

	public BackgroundWidgetsService() {
		super(name);
	}

	public static boolean isProcessing() {
		return process_count > 0;
	}

	@Override
	protected void onBeforeInnerHandleIntent(Intent intent) {
		super.onBeforeInnerHandleIntent(intent);
		m_Processing = true;
		process_count = process_count + 1;
	}

	@Override
	protected void onAfterHandleIntent(Intent intent) {
		super.onAfterHandleIntent(intent);
		if(m_Processing)
			process_count = process_count - 1;
		m_Processing = false;
	}

	@Override
	protected int getQueue() {
		synchronized(sync_lock_queue) {
			return queue;
		}
	}

	@Override
	protected void setQueue(int value) {
		synchronized(sync_lock_queue) {
			queue = value;
		}
	}

	@Override
	protected Enums.EnvironmentReadingTypes[] getWhatToSenseFor() {
		// A sorted set drops duplicates when several sources ask for the same type; for example,
		// two legacy providers that both want temperature contribute it once.
		SortedSet<Enums.EnvironmentReadingTypes> types = new TreeSet<Enums.EnvironmentReadingTypes>();
		// Rebuilt on every call, so each state reflects the widget ids currently placed for that
		// provider class.
		widget_providers_states = new UtilityClasses.LegacyWidgetProviderState[Enums.LegacyWidgetProviderTypes.count];
		for(int i = 0; i < Enums.LegacyWidgetProviderTypes.count; i++) {
			Enums.LegacyWidgetProviderTypes widget_type = Enums.LegacyWidgetProviderTypes.getWidgetProviderType(i);
			// Final copy of the loop index so the anonymous listener below can address this
			// provider's state.
			final int inner_index = i;
			widget_providers_states[i] = new UtilityClasses.LegacyWidgetProviderState(
					UtilityMethods.getAppWidgetManager(this).getAppWidgetIds(new ComponentName(StringConstants.application_package_name, widget_type.getClassName())), widget_type);
			// Only providers with enabled widgets add their preferred types. The listener also
			// records each type on the provider's own state, which onHandleIntent later iterates
			// to lay out that widget.
			if(widget_providers_states[i].has_enabled_widgets)
				types = addEnvironmentReadingTypes(types, MultiSelectListPreferenceHelper.getLegacyWidgetValues(getBaseObject().getPrefs(), widget_providers_states[i].widget_type), new GenericEnvironmentReadingTypesListener() { @Override public void doSomething(Enums.EnvironmentReadingTypes type) { widget_providers_states[inner_index].addUniqueEnvironmentReadingType(type); } });
		}
		pro_new_widget_provider_state = null;
		int[] widget_ids = UtilityMethods.getAppWidgetManager(this).getAppWidgetIds(new ComponentName(StringConstants.application_package_name_pro, StringConstants.widget_provider_pro_new_class_name));
		pro_new_widget_provider_state = new UtilityClasses.ProNewWidgetProviderState(widget_ids);
		if(pro_new_widget_provider_state.has_enabled_widgets)
			types = addEnvironmentReadingTypes(types, MultiSelectListPreferenceHelper.getProNewWidgetValues(getBaseObject().getPrefs()), new GenericEnvironmentReadingTypesListener() { @Override public void doSomething(Enums.EnvironmentReadingTypes type) { pro_new_widget_provider_state.addUniqueEnvironmentReadingType(type); } });
		// Reset on each call. It stays null when the ongoing notification is off, when the
		// preference is not an integer (the exception is swallowed before assignment), or when the
		// parsed index maps to no reading type.
		ongoing_notification_type = null;
		if(UtilityMethods.isOngoingNotificationEnabled(getBaseObject().getPrefs()))
			try {
				ongoing_notification_type = Enums.EnvironmentReadingTypes.getEnvironmentReadingType(Integer.parseInt(getBaseObject().getPrefs().getString("pref_ongoing_notification_display", "0")));
				if(ongoing_notification_type != null)
					types.add(ongoing_notification_type);
			} catch(Exception e) { }
		return types.toArray(new Enums.EnvironmentReadingTypes[types.size()]);
	}

	/**
	 * Adds each non-null type from types_to_add into types_already_added, calling gertl for it
	 * first, and returns the same set it was given. A null first set comes back as null, and a
	 * null or empty second set leaves the first unchanged.
	 */
	private static SortedSet<Enums.EnvironmentReadingTypes> addEnvironmentReadingTypes(
			SortedSet<Enums.EnvironmentReadingTypes> types_already_added, SortedSet<Enums.EnvironmentReadingTypes> types_to_add,
			GenericEnvironmentReadingTypesListener gertl) {
		if(types_already_added != null && types_to_add != null && types_to_add.size() > 0) {
			for(Enums.EnvironmentReadingTypes environ_type : types_to_add)
				if(environ_type != null) {
					if(gertl != null)
						gertl.doSomething(environ_type);
					types_already_added.add(environ_type);
				}
		}
		return types_already_added;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void setAlarmKitkat() {
		// No widgets alarm is booked when the widget reading interval equals the infinity
		// constant.
		if(UtilityMethods.getIntervalTimeForWidgetReadings(getBaseObject().getPrefs()) != NumericConstants.INTERVAL_TIME_INFINITY_HOURS)
			Alarms.setWidgetsAlarm(this, getBaseObject().getPrefs(), true);
	}

	@Override
	protected void onHandleIntent(double[] raw_environment_reading_values, long end_sensing_time_millis, long end_sensing_time_elapsed) {
		// Taken before any shared widget state is read and released in finally, where an
		// IllegalMonitorStateException from unlock is ignored.
		sync_lock_update_widgets.lock();
		try {
			// The notification gets the converted numeric value and its formatted text; they stay
			// null and empty when the raw array is missing or the reading is NaN.
			if(ongoing_notification_type != null) {
				Double value = null;
				String value_unit = "";
				if(raw_environment_reading_values != null) {
					double raw_value = raw_environment_reading_values[ongoing_notification_type.getIndex()];
					if (!Double.isNaN(raw_value)) {
						value = UtilityMethods.getConvertedValue(getBaseObject().getPrefs(), getBaseObject().getResources(), ongoing_notification_type, raw_value);
						value_unit = UtilityMethods.getFormattedValueAndUnit(getBaseObject().getPrefs(), getBaseObject().getResources(), ongoing_notification_type, raw_value, true);
					}
				}
				Notifications.issueOngoingNotification(this, getBaseObject().getPrefs(), ongoing_notification_type, value, end_sensing_time_millis,
						UtilityMethods.getTitle(getBaseObject().getResources(), ongoing_notification_type), value_unit);
			}
			// Three arrays indexed by reading type index: the plain value and unit, the value and
			// unit with indicator, and the indicator itself, which stays null for unavailable
			// readings.
			String[] value_unit = new String[Enums.EnvironmentReadingTypes.count];
			String[] value_unit_indicator = new String[Enums.EnvironmentReadingTypes.count];
			Enums.IndicatorTypes[] indicators = new Enums.IndicatorTypes[Enums.EnvironmentReadingTypes.count];
			String not_avail = getString(R.string.not_avail);
			// A null raw array or a NaN entry puts the localized not-available text in both text
			// arrays, so every slot is filled before the widgets read them.
			if(raw_environment_reading_values != null) {
				for (int i = 0; i < Enums.EnvironmentReadingTypes.count; i++)
					if (!Double.isNaN(raw_environment_reading_values[i])) {
						indicators[i] = UtilityMethods.getIndicatorType(getBaseObject().getPrefs(), Enums.EnvironmentReadingTypes.getEnvironmentReadingType(i), raw_environment_reading_values[i]);
						value_unit_indicator[i] = UtilityMethods.getFormattedAndConvertedValueAndUnitAndIndicator(getBaseObject().getPrefs(), getBaseObject().getResources(), Enums.EnvironmentReadingTypes.getEnvironmentReadingType(i),
								raw_environment_reading_values[i], indicators[i]);
						value_unit[i] = UtilityMethods.getFormattedValueAndUnit(getBaseObject().getPrefs(), getBaseObject().getResources(), Enums.EnvironmentReadingTypes.getEnvironmentReadingType(i), raw_environment_reading_values[i], true);
					} else {
						value_unit[i] = not_avail;
						value_unit_indicator[i] = value_unit[i];
					}
			} else {
				for (int i = 0; i < Enums.EnvironmentReadingTypes.count; i++) {
					value_unit[i] = not_avail;
					value_unit_indicator[i] = value_unit[i];
				}
			}
			// Update widgets
			boolean show_indicators = getBaseObject().getPrefs().getBoolean("pref_widget_show_indicators", true);
			// For the pro widget, slot i of titles, values and indicators holds the i-th type of
			// the provider's set, looked up by that type's own index. For example, if a type with
			// index 3 comes second, values[1] is value_unit[3]. Indicators are allocated here only
			// when the show-indicators preference (default true) is on.
			if(pro_new_widget_provider_state.has_enabled_widgets) {
				int number_of_readings = pro_new_widget_provider_state.getEnvironmentReadingTypes().size();
				if(number_of_readings > 0) {
					pro_new_widget_provider_state.titles = new String[number_of_readings];
					pro_new_widget_provider_state.values = new String[number_of_readings];
					if(show_indicators)
						pro_new_widget_provider_state.indicators = new Enums.IndicatorTypes[number_of_readings];
					int i = 0;
					for(Enums.EnvironmentReadingTypes environ_type : pro_new_widget_provider_state.getEnvironmentReadingTypes()) {
						int type_index = environ_type.getIndex();
						pro_new_widget_provider_state.titles[i] = UtilityMethods.getTitle(getBaseObject().getResources(), environ_type);
						pro_new_widget_provider_state.values[i] = value_unit[type_index];
						if(pro_new_widget_provider_state.indicators != null)
							pro_new_widget_provider_state.indicators[i] = indicators[type_index];
						i++;
					}
				}
				// The last known location is also saved to preferences; without one, sunrise and
				// sunset show the not-available text.
				Location location = UtilityMethods.getLastKnownLocationAndPutToPrefs(this, getBaseObject().getPrefs(), getBaseObject().getEditor());
				if(location != null) {
					SunInfoProvider sun = new SunInfoProvider(end_sensing_time_millis, location.getLatitude(), location.getLongitude());
					pro_new_widget_provider_state.text_sunrise = Formatters.getDateFormatter(Enums.DateFormatterTypes.NO_DATE_MEDIUM_TIME).format(new Date(sun.sunriseTimeMillis()));
					pro_new_widget_provider_state.text_sunset = Formatters.getDateFormatter(Enums.DateFormatterTypes.NO_DATE_MEDIUM_TIME).format(new Date(sun.sunsetTimeMillis()));
				} else {
					pro_new_widget_provider_state.text_sunrise = not_avail;
					pro_new_widget_provider_state.text_sunset = not_avail;
				}
				// The moon phase depends only on the sensing end time; the image choice also takes
				// latitude, using 0 when no location is known.
				MoonInfoProvider moon = new MoonInfoProvider(end_sensing_time_millis);
				pro_new_widget_provider_state.text_moon_phase = UtilityMethods.getMoonPhaseName(getBaseObject().getResources(), moon.getMoonPhaseType());
				pro_new_widget_provider_state.image_res_id_moon_phase = Enums.MoonPhaseTypes.getMoonPhaseImageResource(moon.getMoonPhaseType(), location != null ? location.getLatitude() : 0);
				app_widget_provider.updateAppWidgetsProNew(this, pro_new_widget_provider_state);
			}
			// Legacy widgets get the indicator-bearing texts only when the show-indicators
			// preference is on.
			String[] value_unit_maybe_indicator = show_indicators ? value_unit_indicator : value_unit;
			for(int i = 0; i < Enums.LegacyWidgetProviderTypes.count; i++)
				if(widget_providers_states[i].has_enabled_widgets) {
					// Single-type widgets get one text slot and others one per screen compartment;
					// a type with no compartment goes into slot 0.
					String[] texts = widget_providers_states[i].widget_type.isSingleType() ? new String[1] : new String[Enums.ScreenCompartmentTypes.count];
					int[] line_counts = new int[texts.length];
					for(Enums.EnvironmentReadingTypes environ_type : widget_providers_states[i].getEnvironmentReadingTypes()) {
						Enums.ScreenCompartmentTypes compartment_type = widget_providers_states[i].getScreenCompartmentTypeFromEnvironmentReadingType(environ_type);
						int compartment_index = compartment_type != null ? compartment_type.getIndex() : 0;
						// Several types in one compartment are joined by newlines and counted. For
						// example, values A then B mapped to compartment 1 give texts[1] = "A\nB"
						// and line_counts[1] = 2.
						if(texts[compartment_index] != null)
							texts[compartment_index] += "\n";
						else
							texts[compartment_index] = "";
						texts[compartment_index] += value_unit_maybe_indicator[environ_type.getIndex()];
						line_counts[compartment_index]++;
					}
					app_widget_provider.updateAppWidgetsLegacy(this, widget_providers_states[i], texts, line_counts);
				}
		} finally {
			try { sync_lock_update_widgets.unlock(); } catch(IllegalMonitorStateException ignore) { }
		}
	}
}
