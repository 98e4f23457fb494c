/*
 * Empty subclass, so every behavior comes from PreferencesActivity unchanged.
 */
package com.garrevik.weatherstationpro;

import com.garrevik.weatherstationlibrary.PreferencesActivity;

public class PreferencesActivityWidget extends PreferencesActivity {}
