/*
 * Tall widget provider adding nothing to AppWidgetProviderWX's inherited behavior.
 */
package com.garrevik.weatherstationlibrary;

public class MyAppWidgetProviderTall extends AppWidgetProviderWX
{
	// Do nothing.
}
