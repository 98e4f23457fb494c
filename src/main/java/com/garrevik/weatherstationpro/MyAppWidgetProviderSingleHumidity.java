/*
 * Empty subclass; all its behavior is inherited from AppWidgetProviderWX.
 */
package com.garrevik.weatherstationpro;

import com.garrevik.weatherstationlibrary.AppWidgetProviderWX;

public class MyAppWidgetProviderSingleHumidity extends AppWidgetProviderWX {}
