/*
 * Handles the battery alarm by calling PowerManagerWX.staticBatteryAcquire and then starting
 * BackgroundBatteryService through the application context.
 */
package com.garrevik.weatherstationlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiverBattery extends BroadcastReceiver {
	public AlarmReceiverBattery() {}

    @Override
    public void onReceive(Context ctx_og, Intent intent) {
        PowerManagerWX.staticBatteryAcquire(ctx_og);
        Context ctx = ctx_og.getApplicationContext();
		ctx.startService(new Intent(ctx, BackgroundBatteryService.class));
    }
}
