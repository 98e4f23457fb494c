/*
 * On boot, acquires a PowerManagerWX configured by the wakelocks preference and releases it once
 * the work is done. In between, it resets the stored last-reading elapsed time to a fixed constant
 * and always reschedules the background readings alarm. The widgets alarm is scheduled only when
 * no widgets are placed but the ongoing notification is enabled.
 */
package com.garrevik.weatherstationlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.Utilities.Alarms;
import com.garrevik.weatherstationlibrary.Utilities.UtilityMethods;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		PowerManagerWX mpm = new PowerManagerWX(ctx, prefs.getBoolean("pref_wakelocks", false));
		mpm.acquire();

		// commit() writes synchronously, so the reset is stored before the alarms are scheduled.
		prefs.edit().putLong("time_last_reading_elapsed", NumericConstants.over_three_centuries_ago).commit();

		Alarms.setBackgroundReadingsAlarm(ctx, prefs);
		if(UtilityMethods.getCurrentNumberOfEnabledWidgets(ctx) == 0 && UtilityMethods.isOngoingNotificationEnabled(prefs))
			Alarms.setWidgetsAlarm(ctx, prefs);

		mpm.release();
	}
}
