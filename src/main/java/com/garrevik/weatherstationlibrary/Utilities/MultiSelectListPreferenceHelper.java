/*
 * Reads groups of boolean SharedPreferences, one key per selectable reading, and turns the ones
 * switched on into a sorted set of EnvironmentReadingTypes. Legacy widgets take their key array
 * and default row by the widget type's index, then translate each selected position through a
 * mapping chosen by widget type. The pro widget and multi-graph selections map each position
 * straight to a reading type and share one default table. The static initializers run in textual
 * order, so default_all_readings already exists when its length sizes the wide and tall rows
 * below.
 */
package com.garrevik.weatherstationlibrary.Utilities;

import android.content.SharedPreferences;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.LegacyWidgetProviderTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants.MySharedPreferencesKeys;

import java.util.SortedSet;
import java.util.TreeSet;

public final class MultiSelectListPreferenceHelper {
	private MultiSelectListPreferenceHelper() {throw new AssertionError();}
	
	/**
	 * A key's position in the key array is also its position in the defaults row, so both arrays
	 * for a widget type must line up. Example: a SINGLE_TEMP widget with no stored keys reads only
	 * index 0 as true from its default row, giving a one-element set from
	 * getTemperatureOtherTypeFromIntCode(0).
	 */
	public static SortedSet<EnvironmentReadingTypes> getLegacyWidgetValues(SharedPreferences prefs, LegacyWidgetProviderTypes widget_type) {
		SortedSet<EnvironmentReadingTypes> return_set = new TreeSet<EnvironmentReadingTypes>();
		
		String[] pref_string_keys = MySharedPreferencesKeys.pref_widget_new[widget_type.getIndex()];
		boolean[] defaults = default_pref_widget_new[widget_type.getIndex()];
		
		for(int index = 0; index < pref_string_keys.length; index++) {
			boolean are_select_widget_default = prefs.getBoolean(pref_string_keys[index], defaults[index]);
			if(are_select_widget_default)
				return_set = addToWidgetSet(return_set, widget_type, index);
		}
		
		return return_set;
	}
	
	/**
	 * Adds to the passed set in place and returns that same set. WIDE and TALL use the general
	 * reading index, and each single-reading widget uses its own code mapping. A widget type with
	 * no case adds nothing.
	 */
	private static SortedSet<EnvironmentReadingTypes> addToWidgetSet(SortedSet<EnvironmentReadingTypes> set, LegacyWidgetProviderTypes widget_type, int index) {
		SortedSet<EnvironmentReadingTypes> return_set = set;
		
		switch(widget_type) {
		case WIDE:
		case TALL:
			return_set.add(EnvironmentReadingTypes.getEnvironmentReadingType(index));
			break;
			
		case SINGLE_TEMP:
			return_set.add(UtilityMethods.getTemperatureOtherTypeFromIntCode(index));
			break;
		
		case SINGLE_PRESSURE:	
			return_set.add(UtilityMethods.getPressureAltitudeTypeFromIntCode(index));
			break;
			
		case SINGLE_HUMIDITY:
			return_set.add(UtilityMethods.getHumidityTypeFromIntCode(index));
			break;
		}
		
		return return_set;
	}
	
	/**
	 * Defaults for the all-readings selections are sized to the number of reading types, with the
	 * first three positions selected and the rest unselected.
	 */
	private static final boolean[] default_all_readings = new boolean[EnvironmentReadingTypes.count];
	static {
		default_all_readings[0] = true;
		default_all_readings[1] = true;
		default_all_readings[2] = true;
	}
	
	public static SortedSet<EnvironmentReadingTypes> getProNewWidgetValues(SharedPreferences prefs) {
		return getSelectedFromAllValues(prefs, MySharedPreferencesKeys.pref_pro_new_widget_multi_select);
	}
	
	public static SortedSet<EnvironmentReadingTypes> getMultiGraphValues(SharedPreferences prefs) {
		return getSelectedFromAllValues(prefs, MySharedPreferencesKeys.pref_graph_multi_select);
	}
	
	/**
	 * Takes its defaults from default_all_readings by key position, so pref_keys needs one default
	 * per key. A stored key overrides its default either way, and the set's ordering collapses
	 * duplicate types.
	 */
	private static SortedSet<EnvironmentReadingTypes> getSelectedFromAllValues(SharedPreferences prefs, String[] pref_keys) {
		SortedSet<EnvironmentReadingTypes> return_set = new TreeSet<EnvironmentReadingTypes>();
		
		for(int index = 0; index < pref_keys.length; index++) {
			boolean is_reading_selected = prefs.getBoolean(pref_keys[index], default_all_readings[index]);
			if(is_reading_selected)
				return_set.add(EnvironmentReadingTypes.getEnvironmentReadingType(index));
		}
		
		return return_set;
	}
	
	//default arrays for the different resources 
	private static final boolean default_pref_widget_new[][] = new boolean[LegacyWidgetProviderTypes.count][];
	static {
		
		// Wide and tall rows share the all-readings length and default to the first three
		// readings. Each single-reading row is sized to its own key array and turns on only its
		// first entry.
		default_pref_widget_new[LegacyWidgetProviderTypes.WIDE.getIndex()] = new boolean[default_all_readings.length];
		default_pref_widget_new[LegacyWidgetProviderTypes.WIDE.getIndex()][0] = true;
		default_pref_widget_new[LegacyWidgetProviderTypes.WIDE.getIndex()][1] = true;
		default_pref_widget_new[LegacyWidgetProviderTypes.WIDE.getIndex()][2] = true;
		
		default_pref_widget_new[LegacyWidgetProviderTypes.TALL.getIndex()] = new boolean[default_all_readings.length];
		default_pref_widget_new[LegacyWidgetProviderTypes.TALL.getIndex()][0] = true;
		default_pref_widget_new[LegacyWidgetProviderTypes.TALL.getIndex()][1] = true;
		default_pref_widget_new[LegacyWidgetProviderTypes.TALL.getIndex()][2] = true;
		
		default_pref_widget_new[LegacyWidgetProviderTypes.SINGLE_TEMP.getIndex()] = new boolean[MySharedPreferencesKeys.pref_widget_new[LegacyWidgetProviderTypes.SINGLE_TEMP.getIndex()].length];
		default_pref_widget_new[LegacyWidgetProviderTypes.SINGLE_TEMP.getIndex()][0] = true;
		
		default_pref_widget_new[LegacyWidgetProviderTypes.SINGLE_PRESSURE.getIndex()] = new boolean[MySharedPreferencesKeys.pref_widget_new[LegacyWidgetProviderTypes.SINGLE_PRESSURE.getIndex()].length];
		default_pref_widget_new[LegacyWidgetProviderTypes.SINGLE_PRESSURE.getIndex()][0] = true;
		
		default_pref_widget_new[LegacyWidgetProviderTypes.SINGLE_HUMIDITY.getIndex()] = new boolean[MySharedPreferencesKeys.pref_widget_new[LegacyWidgetProviderTypes.SINGLE_HUMIDITY.getIndex()].length];
		default_pref_widget_new[LegacyWidgetProviderTypes.SINGLE_HUMIDITY.getIndex()][0] = true;
		
	}
}
