/*
 * Handles the background-readings alarm: calls PowerManagerWX.staticAcquire, also
 * staticAcquireAggressive when the pref_wakelocks preference is true (default false), then starts
 * BackgroundReadingsService from the application context.
 */
package com.garrevik.weatherstationlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class AlarmReceiverBackgroundReadings  extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx_og, Intent intent) {
        PowerManagerWX.staticAcquire(ctx_og);
		if (PreferenceManager.getDefaultSharedPreferences(ctx_og).getBoolean("pref_wakelocks", false) == true) {
            PowerManagerWX.staticAcquireAggressive(ctx_og);
		}        
        Context ctx = ctx_og.getApplicationContext();
        ctx.startService(new Intent(ctx, BackgroundReadingsService.class));
    }
}
