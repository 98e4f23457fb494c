/*
 * Backs the app's settings screen: it loads the preference XML, wires click handlers that open
 * confirmation and multi-select dialogs, and keeps the shown summaries in step with
 * SharedPreferences. Each dialog is built in onCreateDialog from a numeric id. A dialog's checkbox
 * listener edits an in-memory SortedSet, and its OK listener writes that set back as boolean keys
 * through the editor from getBaseObject(), then refreshes the summary. onSharedPreferenceChanged
 * dispatches on the key to a summary or validation helper, and onResume replays it for a fixed
 * list of keys so summaries are right when the screen shows. With a valid widget id, back press
 * returns RESULT_OK and any other pause cancels the widget; every pause re-arms the background,
 * widget and battery alarms.
 */
package com.garrevik.weatherstationlibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.RingtonePreference;
import android.widget.Toast;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseObject;
import com.garrevik.weatherstationlibrary.BaseClasses.BasePreferenceActivity;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.LegacyWidgetProviderTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.ScreenCompartmentTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants.MySharedPreferencesKeys;
import com.garrevik.weatherstationlibrary.Interfaces.GPSElevationChangeListener;
import com.garrevik.weatherstationlibrary.Utilities.Alarms;
import com.garrevik.weatherstationlibrary.Utilities.MultiSelectListPreferenceHelper;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The preferences activity.
 */
public class PreferencesActivity extends BasePreferenceActivity implements GPSElevationChangeListener {

	// Constants
	
	/**
	 * The table delete dialog ID.  Private.
	 */
	private static final int DELETE_DIALOG_ID = 0;
	/**
	 * The reset background battery temperature values dialog ID.  Private.
	 */
	private static final int RESET_DIALOG_ID = 1;
	/**
	 * The wide widget multi select dialog id.  Private.
	 */
	private static final int MULTI_SELECT_WIDGET_WIDE_DIALOG_ID = 3;
	/**
	 * The first of the widget multi select dialog ids.  Private.
	 */
	private static final int MULTI_SELECT_WIDGET_DIALOG_ID = MULTI_SELECT_WIDGET_WIDE_DIALOG_ID;
	/**
	 * The tall widget dialog id.  Private.
	 */
	private static final int MULTI_SELECT_WIDGET_TALL_DIALOG_ID = 4;
	/**
	 * The single temperature widget multiselect dialog id.  Private.
	 */
	private static final int MULTI_SELECT_WIDGET_SINGLE_TEMP_DIALOG_ID = 5;
	/**
	 * The single pressure widget multiselect dialog id.  Private.
	 */
	private static final int MULTI_SELECT_WIDGET_SINGLE_PRESSURE_DIALOG_ID = 6;
	/**
	 * The single humidity widget dialog id.  Private.
	 */
	private static final int MULTI_SELECT_WIDGET_SINGLE_HUMIDITY_DIALOG_ID = 7;
	/**
	 * Dialog ID for the widget (multi select).  Private.
	 */
	private static final int MULTI_SELECT_WIDGET_PRO_NEW_DIALOG_ID = 8;
	/**
	 * The ids of the various widget multi-select dialogs.  Private.
	 */
	private static final int[] MULTI_SELECT_WIDGET_DIALOG_IDS = new int[LegacyWidgetProviderTypes.count];
	static {
		// Fills the id table so that entry k holds MULTI_SELECT_WIDGET_DIALOG_ID + k; for example,
		// entry 0 is 3 and entry 1 is 4. Widget preference k opens dialog id 3+k, and
		// onCreateDialog subtracts 3 to get k back. The widget dialog ids must therefore stay
		// consecutive from 3, in the same order as the LegacyWidgetProviderTypes indexes.
		for (int i = MULTI_SELECT_WIDGET_DIALOG_ID; i < MULTI_SELECT_WIDGET_DIALOG_ID+MULTI_SELECT_WIDGET_DIALOG_IDS.length; i++) {
			MULTI_SELECT_WIDGET_DIALOG_IDS[i-MULTI_SELECT_WIDGET_DIALOG_ID] = i;
		}
	}

	// Class Variables

	/**
	 * True once back was pressed while configuring a widget.  Private.
	 */
	private boolean back_pressed_widget = false;
	/**
	 * If true, then finish the activity when the preferences activity is paused.  Private.
	 */
	private boolean finish_on_pause_widget = false;
	/**
	 * True while onResume() is running.  Private.
	 */
	private boolean isResuming = false;
	// Multi-select dialogs
	/**
	 * The set of multi-selected items for the various Widgets.
	 */
	private List<SortedSet<EnvironmentReadingTypes>> multi_selected_widget_items = new ArrayList<SortedSet<EnvironmentReadingTypes>>(LegacyWidgetProviderTypes.count);
	/**
	 * The set of multi-selected items for the pro version widget.  Private.
	 */
	private SortedSet<EnvironmentReadingTypes> multi_selected_pro_new_widget_items = new TreeSet<EnvironmentReadingTypes>();
	/**
	 * The set of multi-selected items for the delete dialog (set when the dialog is created and maintained thereafter).  Private.
	 */
	private SortedSet<EnvironmentReadingTypes> multi_selected_delete_items = new TreeSet<EnvironmentReadingTypes>();

	// Preferences
	/**
	 * The multiselect preferences for the various widgets.
	 */
	private final Preference[] multi_select_widget_prefs = new Preference[LegacyWidgetProviderTypes.count];
	/**
	 * The multiselect preference for the pro version widget.  Private.
	 */
	private Preference multi_select_pro_new_widget_pref;
	/**
	 * The elevation preference edit text.  Private.
	 */
	private EditTextPreference etp;
	/**
	 * Reference to the preference object that reports the battery temperature calibration status.  Private.
	 */
	private Preference pbcstatus;
	/**
	 * The preference for the widget size values, lockscreen.  Private.
	 */
	private EditTextPreference pwsls;
	// Preference arrays
	/**
	 * Array of preference entries ('All Readings').  Private.
	 */
	private String[] pref_all_readings_entries;
	/**
	 * Array of preference entries ('Temperature (other)').  Private.
	 */
	private String[] pref_temperature_other_entries;
	/**
	 * Array of preference entries ('Pressure/Altitude').  Private.
	 */
	private String[] pref_pressure_altitude_entries;
	/**
	 * Array of preference entries ('Humidity').  Private.
	 */
	private String[] pref_humidity_entries;
	/**
	 * Array of preference entries ('Widget Style').  Private.
	 */
	private String[] pref_widget_style_entries;
	/**
	 * Array of preference entries ('Color Themes').  Private.
	 */
	private String[] pref_color_theme_entries;
	/**
	 * Array of preference entries ('Application Theme').  Private.
	 */
	private String[] pref_app_theme_entries;
	/**
	 * Array of preference entries ('Widget Update Interval').  Private.
	 */
	private String[] pref_widget_interval_entries;
	/**
	 * Array of preference entries ('Graph Update Interval').  Private.
	 */
	private String[] pref_graph_interval_entries;
	/**
	 * Array of preference entries ('When Reminder Notifications?').  Private.
	 */
	private String[] pref_notifications_when_entries;
	
	// Life Cycle Methods
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
		
		// Get preferences that we might want to dynamically change
		etp = (EditTextPreference) findPreference("pref_elevation");
		// pwsls and pbcstatus are kept in fields because they are changed again later: pwsls is
		// enabled below and gets its dialog title in onResume, and pbcstatus has its title and
		// summary rewritten by onBatteryTemperatureCalibrationStatusChanged.
		pwsls = (EditTextPreference) findPreference("pref_widget_size_lockscreen");
		pbcstatus = findPreference("pref_battery_calibration_status");
		
		// Multi-select widgets
		for (int it = 0; it < multi_select_widget_prefs.length; it++) {
			// Copied into a final local so each anonymous click listener captures its own index;
			// the loop variable itself cannot be captured by the inner class.
			final int widget_index = it;
			// Slot widget_index of multi_selected_widget_items is seeded from the stored
			// preferences for the widget type at that index. This works only because items are
			// added in loop order, so the list index, the preference array index and the
			// LegacyWidgetProviderTypes index all stay equal.
			multi_selected_widget_items.add(MultiSelectListPreferenceHelper.getLegacyWidgetValues(getBaseObject().getPrefs(), LegacyWidgetProviderTypes.getWidgetProviderType(widget_index)));
			// The key of widget k's clickable preference comes from pref_widget_new_click[k]. The
			// XML must contain each of these keys, because the next line calls a method on the
			// found preference.
			multi_select_widget_prefs[widget_index] = findPreference(StringConstants.MySharedPreferencesKeys.pref_widget_new_click[widget_index]);
			multi_select_widget_prefs[widget_index].setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Maps widget k to dialog id 3+k through the static table. Activity.showDialog
					// builds the dialog through onCreateDialog only the first time for an id and
					// reuses it afterwards, so the checked state carries over between openings.
					showDialog(MULTI_SELECT_WIDGET_DIALOG_IDS[widget_index]);
					return true;
				}
			});
		}
		
		// Pro Version Multi-select
		multi_selected_pro_new_widget_items.addAll(MultiSelectListPreferenceHelper.getProNewWidgetValues(getBaseObject().getPrefs()));
		// The pro widget's selection is loaded from prefs once, in the addAll just before this
		// line. From then on it lives in memory: onResume refreshes this preference's summary from
		// the set, not from prefs.
		multi_select_pro_new_widget_pref = findPreference("pref_widget_pro_new");
		multi_select_pro_new_widget_pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the pro widget dialog, whose defaults come from
				// multi_selected_pro_new_widget_items.
				showDialog(MULTI_SELECT_WIDGET_PRO_NEW_DIALOG_ID);
				return true;
			}
		});
		
		// Delete/Reset Preferences
		findPreference("pref_graph_reset").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the delete dialog. Its first creation checks every reading type; later
				// openings reuse the same dialog and selection.
				showDialog(DELETE_DIALOG_ID);
				return true;
			}
		});
		
		findPreference("pref_battery_calibration_clear").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Only opens the confirmation dialog; the values are cleared later, by
				// onResetDialogOKClick after OK is pressed.
				showDialog(RESET_DIALOG_ID);
				return true;
			}
		});

		// Pro version preference (clicking it does nothing)
		Preference pprov = findPreference("pref_pro_version");
		pprov.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning true marks the click as handled, so tapping this preference has no
				// further effect.
				return true;
			}
		});
		// The pro title and summary are always set here; no stored value is consulted.
		pprov.setTitle(R.string.pref_pro_version_pro);
		pprov.setSummary(R.string.pref_pro_version_pro_summary);
		
		// Lockscreen widget size only on Jelly Bean MR1 and later
		pwsls.setEnabled(BaseObject.JELLY_BEAN_17_PLUS);
		
		// KitKat only preferences
		findPreference("pref_kitkat_alarm").setEnabled(BaseObject.KITKAT_PLUS);
	}
	
	/**
	 * Called when the ok button is clicked on the delete readings dialog.
	 * Private.
	 */
	private void onDeleteDialogOKClick() {
		// deleteRawSensorData gets the chosen set and returns a count of deleted items.
		// count_chosen is the number of reading types picked. Both counts feed the completion
		// message built below.
		int count_deleted = UtilityMethods.deleteRawSensorData(this, multi_selected_delete_items);
		int count_chosen = multi_selected_delete_items.size();
		
		// For each chosen type, its last-reading time is set to 0 and its last value to NaN. These
		// puts stay pending in the shared editor until the commit further down.
		for (EnvironmentReadingTypes type : multi_selected_delete_items) {
			getBaseObject().getEditor().putLong(StringConstants.MySharedPreferencesKeys.time_last_readings[type.getIndex()], 0);
			getBaseObject().getEditor().putFloat(StringConstants.MySharedPreferencesKeys.last_readings[type.getIndex()], Float.NaN);
		}
		
		// The set holds distinct types, so its size equals EnvironmentReadingTypes.count only when
		// every type was checked. Only then are the overall last-reading times reset: the wall
		// time to 0, and the elapsed time to over_three_centuries_ago rather than 0.
		if (count_chosen == EnvironmentReadingTypes.count) {
			getBaseObject().getEditor().putLong("time_last_reading", 0L);
			getBaseObject().getEditor().putLong("time_last_reading_elapsed", NumericConstants.over_three_centuries_ago);
		}
			
		// The toast is shown only if commit returns true. When the commit fails no message
		// appears, although the raw rows were already deleted above.
		if (getBaseObject().getEditor().commit()) {
			// Write out alerts and toast approximate count of deleted items
			String text = UtilityMethods.getMultipleOperationsCompletionMessage(count_deleted, count_chosen, getString(R.string.delete_dialog_toast_success_bg_readings));
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Called when the ok button is clicked on the reset battery calibration dialog.
	 * Private.
	 */
	private void onResetDialogOKClick() {
		// reset_success stays false unless the wait below ends in time and the commit succeeds;
		// its value picks the toast text at the end.
		boolean reset_success = false;
		boolean can_reset = true;
		// Elapsed realtime is used for the timeout, so changes to the wall clock do not shorten or
		// stretch the wait.
		long start_time_elapsed = SystemClock.elapsedRealtime();
		// Wait (at most 2.5 s) for the background battery service to finish
		while (BackgroundBatteryService.isProcessing()) {
			if (SystemClock.elapsedRealtime() - start_time_elapsed < NumericConstants.two_and_a_half_seconds) {
				;
			} else {
				can_reset = false;
				break;
			}
		}
		// The battery alarm is cancelled before any value is cleared. onPause later arms it again
		// through setBatteryAlarm.
		if (can_reset) {
			// FIRST cancel alarm
			Alarms.cancelBatteryAlarm(this, getBaseObject().getPrefs(), false);
			
			// SECOND reset values
			getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_battery_temp1", Float.NaN);
			// Calibration points, preliminary slopes and constants, and the final slopes and
			// constants become NaN, which marks them as unset. The two max-delta values are set to
			// 0 instead. The temperature set and the relative-humidity set are treated the same
			// way.
			getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_ambient_temp1", Float.NaN);
			getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_battery_temp_max_delta", 0);
			getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_slope_prelim", Float.NaN);
			getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_constant_prelim", Float.NaN);
			getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_slope", Float.NaN);
			getBaseObject().getEditor().putFloat("battery_temperature_temperature_offset_constant", Float.NaN);
			getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_battery_temp1", Float.NaN);
			getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_rel_hum1", Float.NaN);
			getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_battery_temp_max_delta", 0);
			getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_slope_prelim", Float.NaN);
			getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_constant_prelim", Float.NaN);
			getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_slope", Float.NaN);
			getBaseObject().getEditor().putFloat("battery_temperature_rel_hum_offset_constant", Float.NaN);
			
			// After a successful commit, the status preference is refreshed at once so its title
			// reflects the cleared calibration.
			if (getBaseObject().getEditor().commit()) {
				reset_success = true;
				onBatteryTemperatureCalibrationStatusChanged();
			}
		}
	
		// Write out toast
		int text_resid;
		// A reset that timed out waiting for the service and a failed commit both end with the
		// reset_failed text.
		if (reset_success) {
			text_resid = R.string.reset_succeeded;
		} else {
			text_resid = R.string.reset_failed;
		}
		Toast.makeText(this, text_resid, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Stays null when the id matches none of the cases below, and onCreateDialog then returns
		// null.
		AlertDialog return_alert_diag = null;
		// Each case builds one AlertDialog. In the multi-select cases, the item listener only
		// changes the in-memory set, while the OK listener writes the set to prefs and refreshes
		// the summary. Leaving a dialog without OK keeps the toggled set in memory but leaves
		// prefs unchanged.
		switch (id) {
		// Standard delete dialog
		case DELETE_DIALOG_ID:
			// Full delete, check all values initially.
			boolean[] selected_items_delete_defaults = new boolean[EnvironmentReadingTypes.count];
			// Store the default selected items
			for (EnvironmentReadingTypes type : EnvironmentReadingTypes.values()) {
				// Every type is added to the delete set when the dialog is first created, so the
				// set starts full and matches all boxes being checked. Because the dialog is
				// reused, later openings keep whatever was toggled last.
				multi_selected_delete_items.add(type);
				selected_items_delete_defaults[type.getIndex()] = true;
			}
			
			// Delete data under normal circumstances
			return_alert_diag = createMultiSelectDialog(R.string.pref_diag_multi_select, R.array.pref_all_readings_entries, selected_items_delete_defaults, new OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// The checkbox position becomes a reading type through
					// getEnvironmentReadingType. The defaults above are indexed by
					// type.getIndex(), so the order of pref_all_readings_entries must match those
					// indexes.
					multi_selected_delete_items = addOrRemoveFromMultiSet(isChecked, EnvironmentReadingTypes.getEnvironmentReadingType(which), multi_selected_delete_items);
				}
			}, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					onDeleteDialogOKClick();
				}
			});
			break;
		// Reset dialog for battery temperature calibration values
		case RESET_DIALOG_ID:
			// A plain OK/Cancel confirmation. Cancel has no listener, so it only closes the
			// dialog.
			AlertDialog.Builder ad_builder = new AlertDialog.Builder(this);
			ad_builder.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.delete_dialog_message_batt_temp)
			.setTitle(R.string.reset_dialog_title)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					onResetDialogOKClick();
				}
			});
			
			return_alert_diag = ad_builder.create();
			break;
		// Multi-select Widget dialogs
		case MULTI_SELECT_WIDGET_WIDE_DIALOG_ID:
		case MULTI_SELECT_WIDGET_TALL_DIALOG_ID:
			// For example, the tall dialog id 4 gives index 1. That is the same slot used by the
			// widget's preference and by its selection set.
			final int diag_index = id-MULTI_SELECT_WIDGET_DIALOG_ID;
			// The checkbox array length is the number of keys stored for this widget. Each
			// selected type is marked at its own getIndex(), so every selected type index must be
			// below that length.
			boolean[] selected_items_defaults = new boolean[MySharedPreferencesKeys.pref_widget_new[diag_index].length];
			for (EnvironmentReadingTypes type : multi_selected_widget_items.get(diag_index)) {
				selected_items_defaults[type.getIndex()] = true;
			}
			// Uses the all-readings entry list, so a checkbox position equals a reading type index
			// in both directions.
			return_alert_diag = createMultiSelectDialog(R.string.pref_diag_multi_select_extra_battery, R.array.pref_all_readings_entries, selected_items_defaults, new OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// The set returned by addOrRemoveFromMultiSet is stored back into the slot.
					// The slot therefore always holds whatever set that helper returns, not
					// necessarily the original object.
					multi_selected_widget_items.set(diag_index, addOrRemoveFromMultiSet(isChecked, EnvironmentReadingTypes.getEnvironmentReadingType(which), multi_selected_widget_items.get(diag_index)));
				}
			}, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Writes this widget's key array from the set, then updates the widget
					// preference's summary from the same set. Both use diag_index, so they target
					// the same widget.
					commitMultiSelectAllReadingsDialogToPrefs(MySharedPreferencesKeys.pref_widget_new[diag_index], multi_selected_widget_items.get(diag_index));
					onMultiSelectDialogChanged(multi_select_widget_prefs[diag_index], multi_selected_widget_items.get(diag_index));
				}
			});
			break;
		case MULTI_SELECT_WIDGET_SINGLE_TEMP_DIALOG_ID:
			// Uses the same id-minus-3 step as the wide and tall cases to find this widget's slot.
			final int st_diag_index = id-MULTI_SELECT_WIDGET_DIALOG_ID;
			selected_items_defaults = new boolean[MySharedPreferencesKeys.pref_widget_new[st_diag_index].length];
			for (EnvironmentReadingTypes type : multi_selected_widget_items.get(st_diag_index)) {
				// Here a checkbox position is not the type index. getTemperatureOtherIndexOfType
				// maps each selected type to its row in the temperature-other list, and that row
				// is what gets checked.
				selected_items_defaults[UtilityMethods.getTemperatureOtherIndexOfType(type)] = true;
			}
			return_alert_diag = createMultiSelectDialog(R.string.pref_diag_multi_select, R.array.pref_temperature_other_entries, selected_items_defaults, new OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// The checkbox position is converted back to a reading type through the same
					// temperature-other mapping used for the defaults above.
					multi_selected_widget_items.set(st_diag_index, addOrRemoveFromMultiSet(isChecked, UtilityMethods.getTemperatureOtherTypeFromIntCode(which), multi_selected_widget_items.get(st_diag_index)));
				}
			}, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Uses a dedicated commit that walks the key positions and turns each one back
					// into a type, because the rows follow the temperature-other order, not the
					// type index.
					commitMultiSelectTemperatureOtherReadingsDialogToPrefs();
					onMultiSelectDialogChanged(multi_select_widget_prefs[st_diag_index], multi_selected_widget_items.get(st_diag_index));
				}
			});
			break;
		case MULTI_SELECT_WIDGET_SINGLE_PRESSURE_DIALOG_ID:
			final int sp_diag_index = id-MULTI_SELECT_WIDGET_DIALOG_ID;
			selected_items_defaults = new boolean[MySharedPreferencesKeys.pref_widget_new[sp_diag_index].length];
			for (EnvironmentReadingTypes type : multi_selected_widget_items.get(sp_diag_index)) {
				// Pressure/altitude rows are placed by getPressureAltitudeIndexOfType. The click
				// listener maps back with getPressureAltitudeTypeFromIntCode, and the commit uses
				// the same mapping.
				selected_items_defaults[UtilityMethods.getPressureAltitudeIndexOfType(type)] = true;
			}
			return_alert_diag = createMultiSelectDialog(R.string.pref_diag_multi_select_extra_battery, R.array.pref_pressure_altitude_entries, selected_items_defaults, new OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					multi_selected_widget_items.set(sp_diag_index, addOrRemoveFromMultiSet(isChecked, UtilityMethods.getPressureAltitudeTypeFromIntCode(which), multi_selected_widget_items.get(sp_diag_index)));
				}
			}, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					commitMultiSelectPressureAltitudeReadingsDialogToPrefs();
					onMultiSelectDialogChanged(multi_select_widget_prefs[sp_diag_index], multi_selected_widget_items.get(sp_diag_index));
				}
			});
			break;
		case MULTI_SELECT_WIDGET_SINGLE_HUMIDITY_DIALOG_ID:
			final int sh_diag_index = id-MULTI_SELECT_WIDGET_DIALOG_ID;
			selected_items_defaults = new boolean[MySharedPreferencesKeys.pref_widget_new[sh_diag_index].length];
			for (EnvironmentReadingTypes type : multi_selected_widget_items.get(sh_diag_index)) {
				// Humidity rows are placed by getHumidityIndexOfType. The click listener and
				// commitMultiSelectHumidityReadingsDialogToPrefs both map back with
				// getHumidityTypeFromIntCode.
				selected_items_defaults[UtilityMethods.getHumidityIndexOfType(type)] = true;
			}
			return_alert_diag = createMultiSelectDialog(R.string.pref_diag_multi_select, R.array.pref_humidity_entries, selected_items_defaults, new OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					multi_selected_widget_items.set(sh_diag_index, addOrRemoveFromMultiSet(isChecked, UtilityMethods.getHumidityTypeFromIntCode(which), multi_selected_widget_items.get(sh_diag_index)));
				}
			}, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					commitMultiSelectHumidityReadingsDialogToPrefs();
					onMultiSelectDialogChanged(multi_select_widget_prefs[sh_diag_index], multi_selected_widget_items.get(sh_diag_index));
				}
			});
			break;
		// Multi-select pro widget dialog
		case MULTI_SELECT_WIDGET_PRO_NEW_DIALOG_ID:
			// The pro widget array is sized by EnvironmentReadingTypes.count. It is filled from
			// the in-memory set, which onCreate loaded from prefs and which is not read again
			// here.
			boolean[] selected_items_widget_pro_new_defaults = new boolean[EnvironmentReadingTypes.count];
			// Store the default selected items
			for (EnvironmentReadingTypes type : multi_selected_pro_new_widget_items) {
				selected_items_widget_pro_new_defaults[type.getIndex()] = true;
			}
			return_alert_diag = createMultiSelectDialog(R.string.pref_diag_multi_select, R.array.pref_all_readings_entries, selected_items_widget_pro_new_defaults, new OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					multi_selected_pro_new_widget_items = addOrRemoveFromMultiSet(isChecked, EnvironmentReadingTypes.getEnvironmentReadingType(which), multi_selected_pro_new_widget_items);
				}
			}, 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Stores the pro selection under pref_pro_new_widget_multi_select through the
					// same all-readings commit used by the wide and tall widgets.
					commitMultiSelectAllReadingsDialogToPrefs(MySharedPreferencesKeys.pref_pro_new_widget_multi_select, multi_selected_pro_new_widget_items);
					onMultiSelectDialogChanged(multi_select_pro_new_widget_pref, multi_selected_pro_new_widget_items);
				}
			});
			break;
		}
		return return_alert_diag;
	}
	
	/**
	 * Set the new temperature other values to the shared preferences.  Private.
	 * 
	 * @return	True iff successful.
	 */
	private boolean commitMultiSelectTemperatureOtherReadingsDialogToPrefs() {
		// Reads the selection at SINGLE_TEMP's widget index, not at an index taken from a dialog
		// id, so this commit always targets that widget's keys and slot.
		final int st_widget = LegacyWidgetProviderTypes.SINGLE_TEMP.getIndex();
		
		String[] keys_to_set = MySharedPreferencesKeys.pref_widget_new[st_widget];
		SortedSet<EnvironmentReadingTypes> set = multi_selected_widget_items.get(st_widget);
		// Each key position is mapped to a reading type, and the key is written true when that
		// type is in the set and false otherwise. Every key is rewritten on each commit, so an
		// unchecked row always ends up false.
		for (int it = 0; it < keys_to_set.length; it++) {
			getBaseObject().getEditor().putBoolean(keys_to_set[it], set.contains(UtilityMethods.getTemperatureOtherTypeFromIntCode(it)));
		}
		// Returns the result of commit. The dialog's OK listener ignores it and refreshes the
		// summary either way.
		return getBaseObject().getEditor().commit();
	}
	
	/**
	 * Set the new pressure altitude values to the shared preferences.  Private.
	 * 
	 * @return	True iff successful.
	 */
	private boolean commitMultiSelectPressureAltitudeReadingsDialogToPrefs() {
		// Same pattern as the temperature-other commit, but with SINGLE_PRESSURE's slot and the
		// pressure/altitude position-to-type mapping.
		final int sp_widget = LegacyWidgetProviderTypes.SINGLE_PRESSURE.getIndex();
		
		String[] keys_to_set = MySharedPreferencesKeys.pref_widget_new[sp_widget];
		SortedSet<EnvironmentReadingTypes> set = multi_selected_widget_items.get(sp_widget);
		for (int it = 0; it < keys_to_set.length; it++) {
			getBaseObject().getEditor().putBoolean(keys_to_set[it], set.contains(UtilityMethods.getPressureAltitudeTypeFromIntCode(it)));
		}
		return getBaseObject().getEditor().commit();
	}
	
	/**
	 * Set the new humidity values to the shared preferences.  Private.
	 * 
	 * @return	True iff successful.
	 */
	private boolean commitMultiSelectHumidityReadingsDialogToPrefs() {
		// Same pattern again, with SINGLE_HUMIDITY's slot and the humidity position-to-type
		// mapping.
		final int sh_widget = LegacyWidgetProviderTypes.SINGLE_HUMIDITY.getIndex();
		
		String[] keys_to_set = MySharedPreferencesKeys.pref_widget_new[sh_widget];
		SortedSet<EnvironmentReadingTypes> set = multi_selected_widget_items.get(sh_widget);
		for (int it = 0; it < keys_to_set.length; it++) {
			getBaseObject().getEditor().putBoolean(keys_to_set[it], set.contains(UtilityMethods.getHumidityTypeFromIntCode(it)));
		}
		return getBaseObject().getEditor().commit();
	}
	
	/**
	 * Get the pref_all_readings_entries from the appropriate source and cache.  Private.
	 * 
	 * @return	The array.
	 */
	private String[] getPrefAllReadingsEntries() {
		// Lazy cache: the first call reads the array from resources and later calls reuse it.
		// onResume sets the cache back to null, so the array is read again after each resume.
		if (pref_all_readings_entries == null) {
			pref_all_readings_entries = getBaseObject().getResources().getStringArray(R.array.pref_all_readings_entries);
		}
		return pref_all_readings_entries;
	}
	
	/**
	 * Get the pref_temperature_other_entries from the appropriate source and cache.  Private.
	 * 
	 * @return	The array.
	 */
	private String[] getPrefTemperatureOtherEntries() {
		// Same lazy read-and-cache as getPrefAllReadingsEntries, cleared again in onResume.
		if (pref_temperature_other_entries == null) {
			pref_temperature_other_entries = getBaseObject().getResources().getStringArray(R.array.pref_temperature_other_entries);
		}
		return pref_temperature_other_entries;
	}
	
	/**
	 * Get the pref_pressure_altitude_entries from the appropriate source and cache.  Private.
	 * 
	 * @return	The array.
	 */
	private String[] getPrefPressureAltitudeEntries() {
		if (pref_pressure_altitude_entries == null) {
			pref_pressure_altitude_entries = getBaseObject().getResources().getStringArray(R.array.pref_pressure_altitude_entries);
		}
		return pref_pressure_altitude_entries;
	}
	
	/**
	 * Get the pref_humidity_entries from the appropriate source and cache.  Private.
	 * 
	 * @return	The array.
	 */
	private String[] getPrefHumidityEntries() {
		// Cached the same way. It is shared by the plain humidity key and the three humidity
		// compartment keys.
		if (pref_humidity_entries == null) {
			pref_humidity_entries = getBaseObject().getResources().getStringArray(R.array.pref_humidity_entries);
		}
		return pref_humidity_entries;
	}
	
	/**
	 * Get the pref_widget_style_entries from the appropriate source and cache.  Private.
	 * 
	 * @return	The array.
	 */
	private String[] getPrefWidgetStyleEntries() {
		if (pref_widget_style_entries == null) {
			pref_widget_style_entries = getBaseObject().getResources().getStringArray(R.array.pref_widget_style_entries);
		}
		return pref_widget_style_entries;
	}
	
	/**
	 * Get the pref_color_theme_entries from the appropriate source and cache.  Private.
	 * 
	 * @return	The array.
	 */
	private String[] getPrefColorThemeEntries() {
		if (pref_color_theme_entries == null) {
			pref_color_theme_entries = getBaseObject().getResources().getStringArray(R.array.pref_color_theme_entries);
		}
		return pref_color_theme_entries;
	}
	
	/**
	 * Get the pref_app_theme_entries from the appropriate source and cache.  Private.
	 * 
	 * @return	The array.
	 */
	private String[] getPrefAppThemeEntries() {
		if (pref_app_theme_entries == null) {
			pref_app_theme_entries = getBaseObject().getResources().getStringArray(R.array.pref_app_theme_entries);
		}
		return pref_app_theme_entries;
	}
	
	/**
	 * Get the pref_widget_interval_entries from the appropriate source and cache.  Private.
	 * 
	 * @return	The array.
	 */
	private String[] getPrefWidgetIntervalEntries() {
		// Cached the same way. It is used with a summary prefix that ends in a space.
		if (pref_widget_interval_entries == null) {
			pref_widget_interval_entries = getBaseObject().getResources().getStringArray(R.array.pref_widget_interval_entries);
		}
		return pref_widget_interval_entries;
	}
	
	/**
	 * Get the pref_graph_interval_entries from the appropriate source and cache.  Private.
	 * 
	 * @return	The array.
	 */
	private String[] getPrefGraphIntervalEntries() {
		if (pref_graph_interval_entries == null) {
			pref_graph_interval_entries = getBaseObject().getResources().getStringArray(R.array.pref_graph_interval_entries);
		}
		return pref_graph_interval_entries;
	}
	
	/**
	 * Get the pref_notifications_when_entries from the appropriate source and cache.  Private.
	 * 
	 * @return	The array.
	 */
	private String[] getPrefNotificationsWhenEntries() {
		// Cached the same way. It labels every key containing pref_notifications_rf.
		if (pref_notifications_when_entries == null) {
			pref_notifications_when_entries = getBaseObject().getResources().getStringArray(R.array.pref_notifications_when_entries);
		}
		return pref_notifications_when_entries;
	}

	// Utilities
	
	/**
	 * Helper function makes sure that the passed in key points to a color Preference (parseable as a color)
	 *
	 * @param pref  	The EditTextPreference to check.
	 * @param key		The key for the Preference in the currently active SharedPreferences.
	 * @param defValue	The default value of the key.
	 */
	private void onEditTextPreferenceParsableColorValueChanged(Preference pref, String key, String defValue) {
		// Only an EditTextPreference is handled; for any other preference type, nothing is
		// changed.
		if (pref instanceof EditTextPreference) {
			// Reads the stored string and falls back to defValue when the key is absent.
			String col = getBaseObject().getPrefs().getString(key, defValue);
			
			boolean success = false;
			// parseColor is called only to check the value. Its result is discarded, and any
			// exception marks the value as invalid.
			try {
				UtilityMethods.parseColor(getBaseObject().getResources(), col);
				success = true;
			} catch (Exception x) {
				// On failure, col is replaced by the default, which is the value written back into
				// the text field below.
				col = defValue;
			}
			// A valid value becomes the summary. An invalid value resets the field's text to the
			// default and shows a toast, and the summary is left as it was.
			if (success) {
				// Set center summary to color string
				pref.setSummary(col);
			} else {
				((EditTextPreference) pref).setText(col);
				
				Toast.makeText(this, R.string.choose_valid_color, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Tries to set the summary string for the notifications_sound preference by
	 * retrieving the currently selected ringtone's title.
	 * If <code>pref</code> is not a RingtonePreference, the summary is cleared.
	 * Private.
	 * 
	 * @param pref	The RingtonePreference
	 */
	private void onRingtonePreferenceValueChanged(Preference pref) {
		// Starts as null, so the summary is cleared when the preference is not a
		// RingtonePreference, when no ringtone is found, or when anything throws.
		String summary = null;
		if (pref instanceof RingtonePreference) {
			try {
				// The stored value falls back to default_notification_uri_string when the key is
				// absent.
				Uri ringtone_uri = Uri.parse(
						getBaseObject().getPrefs().getString("pref_notifications_sound", 
								getString(R.string.default_notification_uri_string)));
				// The Uri.EMPTY case is labelled with the silent string and skips the ringtone
				// lookup.
				if (Uri.EMPTY.equals(ringtone_uri)) {
					// Silent uri has '' as path and null as authority
					summary = getString(R.string.silent);
				} else if (ringtone_uri != null) {
					// RingtoneManager.getRingtone can return null, and the summary then stays
					// null.
					Ringtone ringtone = RingtoneManager.getRingtone(this, ringtone_uri);
					if (ringtone != null) {
						summary = ringtone.getTitle(this);
						// Stop the ringtone in case it is playing
						ringtone.stop();
					}
				}
			} catch (Exception ex) {
				// leave summary unset
			}
		}
		pref.setSummary(summary);
	}

	// Preference Methods (GPSElevationChangeListener)
	
	@Override
	public void onGPSElevationChanged(double raw_gps_elevation) {
		// When update GPS elevation, also update preference value
		etp.setText(Double.toString(Math.round(raw_gps_elevation*100)/100.0));
	}
	
	/**
	 * This is like onSharedPreferenceChanged but for just the
	 * battery calibration enable preferences.  Private.
	 */
	private void onBatteryTemperatureCalibrationStatusChanged() {
		// Title and summary follow the decision from
		// shouldSetBatteryTemperatureTemperatureOrRelHumOffset; when the answer is no, the summary
		// is cleared to null. This runs after a reset, on either enable toggle, and on each
		// resume.
		if (UtilityMethods.shouldSetBatteryTemperatureTemperatureOrRelHumOffset(this, getBaseObject().getPrefs())) {
			pbcstatus.setTitle(R.string.will_calibrate);
			pbcstatus.setSummary(R.string.pref_battery_calibration_summary);
		} else {
			pbcstatus.setTitle(R.string.will_not_calibrate);
			pbcstatus.setSummary(null);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Can be null for a key that has no preference on this screen; each branch passes it
		// unchanged to its helper.
		Preference pref = findPreference(key);
		
		// Branches are tested in order and only the first match runs, so a key caught by an
		// earlier branch never reaches a later one.
		if ("pref_ongoing_notification_display".equals(key)) {
			// Most list branches pass null as the third argument. The widget and graph interval
			// branches pass a summary string ending in a space there instead.
			onListPreferenceValueChanged(pref, getPrefAllReadingsEntries(), null, null);
		} else if ("pref_temperature_other".equals(key)) {
			onListPreferenceValueChanged(pref, getPrefTemperatureOtherEntries(), null, null);
		} else if ("pref_pressure_altitude".equals(key)
				|| MySharedPreferencesKeys.ppasrcomps[ScreenCompartmentTypes.TOP_LEFT.getIndex()].equals(key)
				|| MySharedPreferencesKeys.ppasrcomps[ScreenCompartmentTypes.MIDDLE.getIndex()].equals(key)
				|| MySharedPreferencesKeys.ppasrcomps[ScreenCompartmentTypes.BOTTOM_RIGHT.getIndex()].equals(key)) {
			// The plain key and the top-left, middle and bottom-right compartment keys all share
			// the pressure/altitude entries.
			onListPreferenceValueChanged(pref, getPrefPressureAltitudeEntries(), null, null);
		} else if ("pref_humidity".equals(key)
				|| MySharedPreferencesKeys.phsrcomps[ScreenCompartmentTypes.TOP_LEFT.getIndex()].equals(key)
				|| MySharedPreferencesKeys.phsrcomps[ScreenCompartmentTypes.MIDDLE.getIndex()].equals(key)
				|| MySharedPreferencesKeys.phsrcomps[ScreenCompartmentTypes.BOTTOM_RIGHT.getIndex()].equals(key)) {
			// The humidity compartment keys for the same three positions share the humidity
			// entries.
			onListPreferenceValueChanged(pref, getPrefHumidityEntries(), null, null);
		} else if ("pref_widget_style".equals(key)) {
			onListPreferenceValueChanged(pref, getPrefWidgetStyleEntries(), null, null);
		} else if ("pref_widget_bg_color_new".equals(key)) {
			onListPreferenceValueChanged(pref, getPrefColorThemeEntries(), null, null);
		} else if ("pref_application_theme_new".equals(key)) {
			// Special handling for application theme
			onListPreferenceValueChanged(pref, getPrefAppThemeEntries(), null, null);
			// onResume replays this key to set its summary, and isResuming stops that replay from
			// showing the restart toast. The toast therefore appears only for a real change.
			if (!isResuming) {
				Toast.makeText(this, R.string.restart_app, Toast.LENGTH_SHORT).show();
			}
		} else if ("pref_widget_color_new".equals(key)) {
			// Falls back to the white string resource when the stored colour is missing or does
			// not parse.
			onEditTextPreferenceParsableColorValueChanged(pref, key, getString(R.string.white));
		} else if ("pref_widget_size".equals(key)
				|| "pref_widget_size_lockscreen".equals(key)) {
			// Both widget size keys share the default "0", the limits max_text_size and
			// min_text_size, and two summary strings. This is the only branch that passes true in
			// the first and second-to-last flag positions.
			onEditTextPreferenceParsableNumericValueChanged(pref, key, "0", true, getString(R.string.pref_widget_size_summary), getString(R.string.pref_widget_size_summary2), NumericConstants.max_text_size, NumericConstants.min_text_size, true, false);
		} else if ("pref_widget_interval".equals(key)) {
			onListPreferenceValueChanged(pref, getPrefWidgetIntervalEntries(), getString(R.string.pref_widget_interval_summary)+" ", null);
		} else if ("pref_temperature_units".equals(key)) {
			onListPreferenceValueChanged(pref, UtilityMethods.getPrefTempUnitsEntries(getBaseObject().getResources()), null, null);
		} else if ("pref_pressure_units".equals(key)) {
			onListPreferenceValueChanged(pref, UtilityMethods.getPrefPressureUnitsEntries(getBaseObject().getResources()), null, null);
		} else if ("pref_absol_hum_units".equals(key)) {
			onListPreferenceValueChanged(pref, UtilityMethods.getPrefAbsolHumUnitsEntries(getBaseObject().getResources()), null, null);
		} else if ("pref_mixing_ratio_units".equals(key)) {
			onListPreferenceValueChanged(pref, UtilityMethods.getPrefMixingRatioUnitsEntries(getBaseObject().getResources()), null, null);
		} else if ("pref_elevation_units".equals(key)) {
			onListPreferenceValueChanged(pref, UtilityMethods.getPrefElevationUnitsEntries(getBaseObject().getResources()), null, null);
		} else if ("pref_sea_level_pressure".equals(key)) {
			// The default is the standard-atmosphere string. The unit label comes from a fixed
			// constant index, so it does not follow the user's pref_pressure_units choice.
			onEditTextPreferenceParsableNumericValueChanged(pref, key, StringConstants.PRESSURE_STANDARD_ATMOSPHERE, false, " "+UtilityMethods.getPrefPressureUnitsEntries(getBaseObject().getResources())[NumericConstants.pressure_int_value_unit_sensor_default]+getString(R.string.pref_slp_summary), null, NumericConstants.max_slp, NumericConstants.min_slp, false, false);
		} else if ("pref_gps_setting".equals(key)) {
			// Turning GPS on creates the ElevationProvider once, passing this activity, which
			// implements GPSElevationChangeListener, and then registers with 50L. Turning it off
			// only unregisters, and only if a provider already exists.
			if (sharedPreferences.getBoolean(key, false)) {
				if (getBaseObject().getElevationProvider() == null) {
					getBaseObject().setElevationProvider(new ElevationProvider(this, sharedPreferences, getBaseObject().getEditor(), this));
				}
				getBaseObject().getElevationProvider().registerGPS(50L, null);
			} else if (getBaseObject().getElevationProvider() != null) {
				getBaseObject().getElevationProvider().unregisterGPS();
			}
		} else if ("pref_elevation".equals(key)) {
			// Elevation is checked against the GPS elevation bounds, with "0" as the default and
			// the sensor-default elevation unit as the label.
			onEditTextPreferenceParsableNumericValueChanged(pref, key, "0", false, " "+UtilityMethods.getPrefElevationUnitsEntries(getBaseObject().getResources())[NumericConstants.elevation_int_value_unit_sensor_default], null, NumericConstants.max_gps_elevation, NumericConstants.min_gps_elevation, false, false);
		} else if ("pref_graph_interval".equals(key)) {
			onListPreferenceValueChanged(pref, getPrefGraphIntervalEntries(), getString(R.string.pref_graph_interval_summary)+" ", null);
		} else if ("pref_notifications_sound".equals(key)) {
			onRingtonePreferenceValueChanged(pref);
		} else if (key != null && key.contains("pref_notifications_rf")) {
			onListPreferenceValueChanged(pref, getPrefNotificationsWhenEntries(), null, null);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.TEMPERATURE.getIndex()].equals(key)) {
			// Each notification threshold uses its type's default from
			// getDefaultNotificationsValues, a unit suffix, and per-type max and min bounds. Dew
			// point and heat index reuse the temperature units and bounds.
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.TEMPERATURE.getIndex()], false, " "+UtilityMethods.getPrefTempUnitsEntries(getBaseObject().getResources())[NumericConstants.temperature_int_value_unit_sensor_default], null, NumericConstants.max_temperature, NumericConstants.min_temperature, false, false);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.PRESSURE.getIndex()].equals(key)) {
			// min_pressure is the smallest positive float, so the lower bound is just above zero
			// and not negative.
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.PRESSURE.getIndex()], false, " "+UtilityMethods.getPrefPressureUnitsEntries(getBaseObject().getResources())[NumericConstants.pressure_int_value_unit_sensor_default], null, NumericConstants.max_pressure, NumericConstants.min_pressure, false, false);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.RELATIVE_HUMIDITY.getIndex()].equals(key)) {
			// Relative humidity uses a single unit entry rather than an array indexed by the
			// default unit.
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.RELATIVE_HUMIDITY.getIndex()], false, " "+UtilityMethods.getRelHumUnitEntry(getBaseObject().getResources()), null, NumericConstants.max_rel_hum, NumericConstants.min_rel_hum, false, false);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.ABSOLUTE_HUMIDITY.getIndex()].equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.ABSOLUTE_HUMIDITY.getIndex()], false, " "+UtilityMethods.getPrefAbsolHumUnitsEntries(getBaseObject().getResources())[NumericConstants.absolute_humidity_mixing_ratio_int_value_unit_sensor_default], null, NumericConstants.max_absol_hum, NumericConstants.min_absol_hum, false, false);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.DEW_POINT.getIndex()].equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.DEW_POINT.getIndex()], false, " "+UtilityMethods.getPrefTempUnitsEntries(getBaseObject().getResources())[NumericConstants.temperature_int_value_unit_sensor_default], null, NumericConstants.max_temperature, NumericConstants.min_temperature, false, false);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.MIXING_RATIO.getIndex()].equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.MIXING_RATIO.getIndex()], false, " "+UtilityMethods.getPrefMixingRatioUnitsEntries(getBaseObject().getResources())[NumericConstants.absolute_humidity_mixing_ratio_int_value_unit_sensor_default], null, NumericConstants.max_mixing_ratio, NumericConstants.min_mixing_ratio, false, false);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.HEAT_INDEX.getIndex()].equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.HEAT_INDEX.getIndex()], false, " "+UtilityMethods.getPrefTempUnitsEntries(getBaseObject().getResources())[NumericConstants.temperature_int_value_unit_sensor_default], null, NumericConstants.max_temperature, NumericConstants.min_temperature, false, false);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.ILLUMINANCE.getIndex()].equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.ILLUMINANCE.getIndex()], false, " "+UtilityMethods.getIlluminanceUnitEntry(getBaseObject().getResources()), null, NumericConstants.max_illuminance, NumericConstants.min_illuminance, false, false);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.MAGNITUDE_MAG_FIELD.getIndex()].equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.MAGNITUDE_MAG_FIELD.getIndex()], false, " "+UtilityMethods.getMagFieldUnitEntry(getBaseObject().getResources()), null, NumericConstants.max_mag_field, NumericConstants.min_mag_field, false, false);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.BARO_ALTITUDE.getIndex()].equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.BARO_ALTITUDE.getIndex()], false, " "+UtilityMethods.getPrefElevationUnitsEntries(getBaseObject().getResources())[NumericConstants.elevation_int_value_unit_sensor_default], null, NumericConstants.max_baro_altitude, NumericConstants.min_baro_altitude, false, false);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.GPS_ALTITUDE.getIndex()].equals(key)) {
			// GPS altitude reuses the same max_gps_elevation and min_gps_elevation bounds as the
			// pref_elevation branch.
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.GPS_ALTITUDE.getIndex()], false, " "+UtilityMethods.getPrefElevationUnitsEntries(getBaseObject().getResources())[NumericConstants.elevation_int_value_unit_sensor_default], null, NumericConstants.max_gps_elevation, NumericConstants.min_gps_elevation, false, false);
		} else if (MySharedPreferencesKeys.pref_notifications_values[EnvironmentReadingTypes.DENSITY_ALTITUDE.getIndex()].equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, UtilityMethods.getDefaultNotificationsValues(getBaseObject().getResources())[EnvironmentReadingTypes.DENSITY_ALTITUDE.getIndex()], false, " "+UtilityMethods.getPrefElevationUnitsEntries(getBaseObject().getResources())[NumericConstants.elevation_int_value_unit_sensor_default], null, NumericConstants.max_density_altitude, NumericConstants.min_density_altitude, false, false);
		} else if ("pref_offset_values_temperature".equals(key)) {
			// The offset limits come from NumericConstants.
			onEditTextPreferenceParsableNumericValueChanged(pref, key, "0", false, " "+UtilityMethods.getPrefTempUnitsEntries(getBaseObject().getResources())[NumericConstants.temperature_int_value_unit_sensor_default], null, NumericConstants.max_temperature_offset, NumericConstants.min_temperature_offset, false, true);
		} else if ("pref_offset_values_pressure".equals(key)) {
			// The offset branches default to "0" and pass true as the last flag, unlike the
			// threshold branches, which pass false.
			onEditTextPreferenceParsableNumericValueChanged(pref, key, "0", false, " "+UtilityMethods.getPrefPressureUnitsEntries(getBaseObject().getResources())[NumericConstants.pressure_int_value_unit_sensor_default], null, NumericConstants.max_pressure_offset, NumericConstants.min_pressure_offset, false, true);
		} else if ("pref_offset_values_rel_hum".equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, "0", false, " "+UtilityMethods.getRelHumUnitEntry(getBaseObject().getResources()), null, NumericConstants.max_rel_hum_offset, NumericConstants.min_rel_hum_offset, false, true);
		} else if ("pref_offset_values_light".equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, "0", false, " "+UtilityMethods.getIlluminanceUnitEntry(getBaseObject().getResources()), null, NumericConstants.max_illuminance_offset, NumericConstants.min_illuminance_offset, false, true);
		} else if ("pref_offset_values_mag_field".equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, "0", false, " "+UtilityMethods.getMagFieldUnitEntry(getBaseObject().getResources()), null, NumericConstants.max_mag_field_offset, NumericConstants.min_mag_field_offset, false, true);
		} else if ("pref_offset_values_gps_altitude".equals(key)) {
			onEditTextPreferenceParsableNumericValueChanged(pref, key, "0", false, " "+UtilityMethods.getPrefElevationUnitsEntries(getBaseObject().getResources())[NumericConstants.elevation_int_value_unit_sensor_default], null, NumericConstants.max_elevation_offset, NumericConstants.min_elevation_offset, false, true);
		} else if ("pref_battery_calibration_enable".equals(key)
				|| "pref_battery_calibration_rh_enable".equals(key)) {
			// Either enable switch can change whether calibration will run, so the status title is
			// recomputed.
			onBatteryTemperatureCalibrationStatusChanged();
		} 
	}

	// Life Cycle Methods

	@Override
	protected void onResume() {
		// Mark that onResume() is running
		isResuming = true;
		
		// Always check super.onResume()
		super.onResume();
		
		// Force get entries
		pref_all_readings_entries = null;
		// All ten caches are cleared here, so the getters reread their arrays from resources
		// during the replay below.
		pref_temperature_other_entries = null;
		pref_pressure_altitude_entries  = null;
		pref_humidity_entries  = null;
		pref_widget_style_entries  = null;
		pref_color_theme_entries  = null;
		pref_app_theme_entries  = null;
		pref_widget_interval_entries  = null;
		pref_graph_interval_entries  = null;
		pref_notifications_when_entries  = null;
		
		// Set the summaries to match
		for (int id = 0; id < multi_select_widget_prefs.length; id++) {
			// Summaries for each widget preference and for the pro preference are rebuilt from the
			// in-memory sets, not from prefs.
			onMultiSelectDialogChanged(multi_select_widget_prefs[id], multi_selected_widget_items.get(id));
		}
		onMultiSelectDialogChanged(multi_select_pro_new_widget_pref, multi_selected_pro_new_widget_items);
		// Each replayed call runs the same branch a real change would, so summaries match the
		// stored values when the screen shows. isResuming is still true here, which suppresses the
		// theme toast.
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_widget_style");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_widget_bg_color_new");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_widget_color_new");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_widget_size");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_widget_size_lockscreen");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_ongoing_notification_display");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_widget_interval");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_temperature_other");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_pressure_altitude");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_humidity");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_application_theme_new");
		// Replays both compartment key arrays for each index below ScreenCompartmentTypes.count.
		for (int i = 0; i < ScreenCompartmentTypes.count; i++) {
			onSharedPreferenceChanged(getBaseObject().getPrefs(), MySharedPreferencesKeys.ppasrcomps[i]);
			onSharedPreferenceChanged(getBaseObject().getPrefs(), MySharedPreferencesKeys.phsrcomps[i]);
		}
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_temperature_units");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_pressure_units");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_absol_hum_units");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_mixing_ratio_units");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_elevation_units");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_sea_level_pressure");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_elevation");
		// Replaying pref_gps_setting registers GPS again when it is enabled, which pairs with the
		// unregister in onPause.
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_gps_setting");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_graph_interval");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_notifications_sound");
		// Replays the notification frequency key and the value key for every reading type index.
		for (int i = 0; i < EnvironmentReadingTypes.count; i++) {
			onSharedPreferenceChanged(getBaseObject().getPrefs(), MySharedPreferencesKeys.pref_notifications_rf[i]);
			onSharedPreferenceChanged(getBaseObject().getPrefs(), MySharedPreferencesKeys.pref_notifications_values[i]);
		}
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_offset_values_temperature");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_offset_values_pressure");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_offset_values_rel_hum");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_offset_values_light");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_offset_values_mag_field");
		onSharedPreferenceChanged(getBaseObject().getPrefs(), "pref_offset_values_gps_altitude");
		
		onBatteryTemperatureCalibrationStatusChanged();
		
		((EditTextPreference) findPreference("pref_widget_size")).setDialogTitle(getSizeDialogTitle());
		// Both size dialogs get their title from getSizeDialogTitle, refreshed on every resume.
		pwsls.setDialogTitle(getSizeDialogTitle());

		// If running as a widget
		if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Create this here every time...not that big a deal
			Handler handler = new Handler();
			// The handler is created on the main thread in onResume, so both runnables run there.
			// After 250 ms, the item at position 1 of the preference screen is clicked with null
			// view and parent arguments.
			Runnable clickWidgetScreenRunnable = new Runnable() {
				public void run() { 
					getPreferenceScreen().onItemClick(null, null, 1, 0);
				}
			};
			final Runnable showToastRunnable = new Runnable() {
				public void run() {
					Toast.makeText(PreferencesActivity.this, R.string.widget_toast_preferences, Toast.LENGTH_LONG).show();
				}
			}; 
			// The click runs at 250 ms and the long toast at 1000 ms, so the toast appears after
			// the click has been made.
			handler.postDelayed(clickWidgetScreenRunnable, 250);
			handler.postDelayed(showToastRunnable, 1000);
		}
		
		// onResume() is done
		isResuming = false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Unregister the background elevation provider from getting GPS updates
		if (getBaseObject().getElevationProvider() != null) {
			// Stops GPS updates while the screen is not visible; onResume registers again through
			// the pref_gps_setting replay.
			getBaseObject().getElevationProvider().unregisterGPS();
		}
		
		// Widgets & Alarms
		if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !back_pressed_widget) {
			deWidgetize();
		}

		// Set background readings alarm
		Alarms.setBackgroundReadingsAlarm(this, getBaseObject().getPrefs());
		
		// Set widgets alarm
		Alarms.setWidgetsAlarm(this, getBaseObject().getPrefs());
		
		// Set battery alarm 
		Alarms.setBatteryAlarm(this, getBaseObject().getPrefs(), false);
		
		// Finish if flagged by the widget configuration
		if (finish_on_pause_widget) {
			// Both widgetize and deWidgetize set this flag, so in widget mode the activity
			// finishes on the first pause after either has run.
			finish();
		}
	}
	
	/**
	 * Cancels the widget configuration and releases the app widget ID.
	 */
	private void deWidgetize() {
		// Prep return value for being called as a widget config activity.
		Intent resultValue = new Intent();
		// Returns the widget id under EXTRA_APPWIDGET_ID with RESULT_CANCELED, and the id is then
		// released through the app widget host.
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, resultValue);

		// Release the app widget ID
		UtilityMethods.getAppWidgetHost(this).deleteAppWidgetId(mAppWidgetId);
		
		// Flag the activity to finish on pause
		finish_on_pause_widget = true;
	}
	
	@Override
	public void onBackPressed() {
		// If running as a widget
		if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// RESULT_OK is set before super.onBackPressed runs. The flag then stops the following
			// onPause from replacing that result with a cancel.
			widgetize();
			back_pressed_widget = true;
		}
		
		super.onBackPressed();
	}
	
	/**
	 * Returns a successful widget configuration result.
	 */
	private void widgetize() {
		// Prep return value for being called as a widget config activity.
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// Unlike deWidgetize, this keeps the widget id and returns RESULT_OK.
		setResult(RESULT_OK, resultValue);
		
		finish_on_pause_widget = true;
	}
}
