/*
 * Main sensor screen whose three slots show reading types picked from preferences through the
 * pressure/altitude compartment lookup. Each slot is looked up by its compartment: top left,
 * middle and bottom right.
 */
package com.garrevik.weatherstationlibrary;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseMainSensorActivity;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

public class SubMainActivity2 extends BaseMainSensorActivity {
	
	public SubMainActivity2() {
		
		super(false);
		
	}

	@Override
	protected void refreshEnvironmentReadingTypesDisplayedInView() {
		
		// Each slot is read from preferences again on every call, so a changed preference takes
		// effect the next time this runs.
		type1_displayed = 
				UtilityMethods.getEnvironmentReadingTypeFromPressureAltitudeScreenCompartmentType(
						getBaseObject().getPrefs(), 
						Enums.ScreenCompartmentTypes.TOP_LEFT
						);
		
		type2_displayed = 
				UtilityMethods.getEnvironmentReadingTypeFromPressureAltitudeScreenCompartmentType(
						getBaseObject().getPrefs(), 
						Enums.ScreenCompartmentTypes.MIDDLE
						);
		
		type3_displayed = 
				UtilityMethods.getEnvironmentReadingTypeFromPressureAltitudeScreenCompartmentType(
						getBaseObject().getPrefs(), 
						Enums.ScreenCompartmentTypes.BOTTOM_RIGHT
						);
		
	}

}
