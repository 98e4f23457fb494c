/*
 * Pressure widget provider adding nothing to AppWidgetProviderWX's inherited behavior.
 */
package com.garrevik.weatherstationlibrary;

public class MyAppWidgetProviderSinglePressure extends AppWidgetProviderWX
{
	// Do nothing.
}
