/*
 * Main sensor screen whose three slots are always TEMPERATURE, ILLUMINANCE and
 * MAGNITUDE_MAG_FIELD; no preference is read, so only code can change them.
 */
package com.garrevik.weatherstationlibrary;

import com.garrevik.weatherstationlibrary.BaseClasses.BaseMainSensorActivity;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums;

public class SubMainActivity1 extends BaseMainSensorActivity {

	public SubMainActivity1() {
		
		super(false);
		
	}
	
	@Override
	protected void refreshEnvironmentReadingTypesDisplayedInView() {
		
		type1_displayed = Enums.EnvironmentReadingTypes.TEMPERATURE;
		type2_displayed = Enums.EnvironmentReadingTypes.ILLUMINANCE;
		type3_displayed = Enums.EnvironmentReadingTypes.MAGNITUDE_MAG_FIELD;
		
	}
	
}
