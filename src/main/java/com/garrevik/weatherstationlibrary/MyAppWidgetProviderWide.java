package com.garrevik.weatherstationlibrary;

/**
 * Wide widget provider adding nothing to AppWidgetProviderWX's inherited behavior.
 */
public class MyAppWidgetProviderWide extends AppWidgetProviderWX
{
	// Do nothing.
}
