package com.garrevik.weatherstationpro;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
