/*
 * Declares one callback that reports which environment reading type changed, as an enum value.
 */
package com.garrevik.weatherstationlibrary.Interfaces;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;

public interface GenericEnvironmentReadingTypesListener {
	
	public abstract void doSomething(Enums.EnvironmentReadingTypes changed_reading_type);
}
