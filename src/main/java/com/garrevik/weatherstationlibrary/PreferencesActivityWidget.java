/*
 * Widget preferences screen adding nothing to PreferencesActivity's inherited behavior.
 */
package com.garrevik.weatherstationlibrary;

public class PreferencesActivityWidget extends PreferencesActivity
{
	public PreferencesActivityWidget()
	{
	}
}
