/*
 * Groups small helper types: a random lowercase-alphanumeric string generator, widget provider
 * state that keeps an ordered list of unique reading types, a timestamped reading, and a sensor
 * list that treats sensors of the same type as duplicates. For the legacy widget state, types must
 * be added through addUniqueEnvironmentReadingType before compartments are looked up. The
 * multi-category flag that decides the compartment is updated only in that method, and in-list
 * positions come from insertion order.
 */
package com.garrevik.weatherstationlibrary.Utilities;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.IndicatorTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.LegacyWidgetProviderTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.ScreenCompartmentTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class UtilityClasses {
	
	private UtilityClasses() {
		// Prevent instantiation
		throw new AssertionError();
	}
	
	/**
	 * 
	 * Random-string generator
	 *
	 */
	public static final class RandomString {
	    /**
	     * Filled once by the static block: digits 0-9 at indices 0-9, then lowercase a-z at
	     * indices 10-35.
	     */
	    private static final char[] symbols = new char[36];

	    static {
	        for (int idx = 0; idx < 10; ++idx)
	            symbols[idx] = (char) ('0' + idx);
	        for (int idx = 10; idx < 36; ++idx)
	            symbols[idx] = (char) ('a' + idx - 10);
	    }

	    private final Random random = new Random();
	    /**
	     * Reused on every call, so concurrent calls on one instance would write into the same
	     * buffer; each call still returns its own String.
	     */
	    private final char[] buf;

	    public RandomString(int length) {
	        if (length < 1) {
	            throw new IllegalArgumentException("length < 1: " + length);
	        }
	        buf = new char[length];
	    }

	    public String nextString() {
	        for (int idx = 0; idx < buf.length; ++idx) {
	            // Each character is drawn uniformly from the 36 symbols, so a length of 8 gives
	            // 36^8 possible strings.
	            buf[idx] = symbols[random.nextInt(symbols.length)];
	        }
	        return new String(buf);
	    }
	}
	
	private abstract static class WidgetProviderState {
		/**
		 * Insertion order matters, because the single-category compartment lookup uses each type's
		 * index in this list.
		 */
		protected List<EnvironmentReadingTypes> environ_types = new ArrayList<EnvironmentReadingTypes>();
		public final int[] widget_ids;
		public final boolean has_enabled_widgets;
		
		protected WidgetProviderState(int[] widget_ids) {
			this.widget_ids = widget_ids;
			// A null array throws NullPointerException here; an empty array marks the provider as
			// having no enabled widgets.
			has_enabled_widgets = widget_ids.length > 0;
		}
		
		public List<EnvironmentReadingTypes> getEnvironmentReadingTypes() {
			return environ_types;
		}
		
		/**
		 * Returns true only when the type was new and appended; a duplicate leaves the list
		 * unchanged and returns false.
		 */
		public boolean addUniqueEnvironmentReadingType(EnvironmentReadingTypes environ_type) {
			boolean environ_type_was_added = false;
			if (!environ_types.contains(environ_type)) {
				environ_type_was_added = environ_types.add(environ_type);
			}
			return environ_type_was_added;
		}
	}
	
	public static final class LegacyWidgetProviderState extends WidgetProviderState {
		public final LegacyWidgetProviderTypes widget_type;
		
		private boolean has_multiple_categories_of_environ_types = false;
		
		public LegacyWidgetProviderState(int[] widget_ids, LegacyWidgetProviderTypes type) {
			super(widget_ids);
			this.widget_type = type;
		}
		
		@Override
		public boolean addUniqueEnvironmentReadingType(EnvironmentReadingTypes environ_type) {
			boolean environ_type_was_added = super.addUniqueEnvironmentReadingType(environ_type);
			
			// The flag is only ever set, never cleared, and only for widgets that are not
			// single-type; the new type is compared with every stored type, including itself.
			if (environ_type_was_added && !widget_type.isSingleType()) {
				for (EnvironmentReadingTypes inner_environ_type : environ_types) {
					if (environ_type.getCategory() != inner_environ_type.getCategory()) {
						has_multiple_categories_of_environ_types = true;
						break;
					}
				} // end for
			}
			
			return environ_type_was_added;
		}
		
		/**
		 * Returns null for single-type widgets, or in single-category mode when the type is not in
		 * the list.
		 */
		public ScreenCompartmentTypes getScreenCompartmentTypeFromEnvironmentReadingType(EnvironmentReadingTypes environ_type) {
			ScreenCompartmentTypes return_type = null;
			if (!widget_type.isSingleType()) {
				int environ_types_size = environ_types.size();
				// With mixed categories, or only one type, every reading goes to its category's
				// main compartment.
				if (has_multiple_categories_of_environ_types || environ_types_size == 1) {
					return_type = environ_type.getCategory().getMainScreenCompartmentType();
				} else {
					// Only 1 environment category: compartment follows the position within each group of 3
					int index = environ_types.indexOf(environ_type);
					if (index != -1) {
						// Together with the next line this computes index modulo count; with count
						// 3, index 4 gives quotient 1 and sc_value 1.
						int quotient = index / ScreenCompartmentTypes.count;
						int sc_value = index - (quotient * ScreenCompartmentTypes.count);
						return_type = ScreenCompartmentTypes.getScreenCompartmentType(sc_value);
					}
				}
				
			}
			
			return return_type;
		}
	}
	
	public static final class ProNewWidgetProviderState extends WidgetProviderState {
		public Integer image_res_id_moon_phase;
		public String text_moon_phase;
		public String text_sunrise;
		public String text_sunset;
		
		public String[] values;
		public String[] titles;
		public IndicatorTypes[] indicators;
		
		public ProNewWidgetProviderState(int[] widget_ids) {
			super(widget_ids);
		}
	}
	
	/**
	 * Immutable pair of a time and a float value, serializable so it can be stored or passed as a
	 * whole.
	 */
	public static final class Reading implements Serializable {
		private static final long serialVersionUID = -5186022126190518516L;
		public final long time;
		public final float value;
		
		public Reading(long time, float value) {
			this.time = time;
			this.value = value;
		}
	}
	
	public static final class SensorList extends ArrayList<Sensor> {
		private static final long serialVersionUID = 1300735165692713622L;

		@Override
	    public boolean contains(Object object) {
	        if (object != null && object instanceof Sensor) {
	            int sensor_type = ((Sensor)object).getType();
	            
	            for (Sensor this_sensor : this) {
	                if (this_sensor.getType() == sensor_type) return true;
	            }
	            
	            return false;
	        }
	        else return super.contains(object); // Use super.contains(o) for anything other than a sensor
	    }
		
		/**
		 * Takes the first sensor from getSensorList, falling back to getDefaultSensor; any
		 * exception leaves it null. It returns false for a null manager, no sensor, or a type
		 * already listed.
		 */
		public boolean addUniqueSensor(SensorManager sensor_manager, int type) {
			boolean result = false;
			
			if (sensor_manager != null) {
				Sensor sensor = null;
				try {
					List<Sensor> list_sensors = sensor_manager.getSensorList(type);
					if (list_sensors != null && list_sensors.size() > 0) {
						sensor = list_sensors.get(0);
					} else {
						sensor = sensor_manager.getDefaultSensor(type);
					}
				} catch (Exception ex) {}
				if (sensor != null && !this.contains(sensor)) {
					result = this.add(sensor);
				}
			}
			
			return result;
		}
	}
}
