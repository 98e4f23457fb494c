/*
 * Handles the widgets alarm by starting BackgroundWidgetsService from the application context,
 * with no PowerManagerWX call beforehand.
 */
package com.garrevik.weatherstationlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiverWidgets  extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
		ctx.getApplicationContext().startService(new Intent(ctx.getApplicationContext(), BackgroundWidgetsService.class));
    }
}
