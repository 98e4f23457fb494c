/*
 * Builds and posts Android status-bar notifications for the weather readings. It covers one-off
 * alerts that are returned to the caller, and an ongoing notification whose small icon is a
 * drawable picked by name from the current value. It also posts an ongoing calibration notice,
 * followed by an optional completion notice. Each ongoing or calibration notice has its own fixed
 * ID, so issuing it again replaces it and the matching cancel removes it. The NotificationManager,
 * large-icon bitmap and random-string generator are created lazily into shared static fields. The
 * random strings serve as intent actions so a new activity PendingIntent does not match an earlier
 * one.
 */
package com.garrevik.weatherstationlibrary.Utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.garrevik.weatherstationlibrary.BackgroundWidgetsService;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.EnvironmentReadingTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.LEDColorTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.Enums.ScreenCompartmentTypes;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.StringConstants;
import com.garrevik.weatherstationlibrary.MainActivity;
import com.garrevik.weatherstationlibrary.R;
import com.garrevik.weatherstationlibrary.SubMainActivity2;
import com.garrevik.weatherstationlibrary.SubMainActivity3;
import com.garrevik.weatherstationlibrary.Utilities.UtilityClasses.RandomString;

@SuppressWarnings("deprecation")
public final class Notifications {
	
	private Notifications() {
		throw new AssertionError();
	}
	
	/**
	 * Cached from the application context on the first call and reused afterwards, whatever
	 * context later calls pass in.
	 */
	private static NotificationManager nm = null;
	public static NotificationManager getNotificationManager(Context ctx) {
		if(nm == null)
			nm = (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		return nm;
	}
	
	/**
	 * Decoded once from the launcher icon and reused as the large icon of every notification built
	 * here.
	 */
	private static Bitmap bm = null;
	private static Bitmap getBitmap(Context ctx) {
		if(bm == null)
			bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher);
		return bm;
	}
	
	private static RandomString randomString = null;
	/**
	 * Returns a fresh string from one shared generator of length random_string_length, which is
	 * built on first use.
	 */
	private static String getRandomString() {
		if(randomString == null)
			randomString = new RandomString(NumericConstants.random_string_length);
		return randomString.nextString();
	}

	/**
	 * Returns the alert notification without posting it, so the caller picks the ID. Tapping it
	 * opens the graphing activity chosen from preferences, with its parent stack behind it,
	 * showing the given reading type.
	 */
	public static Notification buildNotification(Context context, SharedPreferences sp, EnvironmentReadingTypes type, long when, String name_of_reading, LEDColorTypes LED_color, String rise_fall, String value_unit) {
		Context ctx = context.getApplicationContext();
		
		//intent to open graphing activity for this reading
		Class<?> cls = UtilityMethods.getGraphingActivityClass(sp);
		Intent graphingIntent = new Intent(ctx, cls);
		// With a fresh random action this Intent no longer matches earlier ones. With request code
		// 0 and FLAG_UPDATE_CURRENT, the system then creates a new PendingIntent instead of
		// updating the extras of a previous alert's one.
		graphingIntent.setAction(getRandomString());
		graphingIntent.putExtra(StringConstants.NAME_INTENT_EXTRA_ENV_READ_TYPE_GRAPH, type);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(cls);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(graphingIntent);
        
        //builder
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx);
        nb.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        nb.setSmallIcon(R.drawable.ic_notification);
        nb.setLargeIcon(Notifications.getBitmap(ctx));
        nb.setAutoCancel(true);
        nb.setWhen(when);
        String title = ctx.getString(R.string.app_name) + ": " + name_of_reading + " " + rise_fall;
        nb.setTicker(title);
        nb.setContentTitle(title);
        nb.setContentText(ctx.getString(R.string.alert_value_reached) + ": " + value_unit);
        nb.setOnlyAlertOnce(false);
        
        //ringtone notification
        Uri ringtoneUri = null;
    	// If reading or parsing the sound preference throws, ringtoneUri stays null and the
    	// notification gets Uri.EMPTY as its sound.
    	try {
    		ringtoneUri = Uri.parse(sp.getString("pref_notifications_sound", ctx.getString(R.string.default_notification_uri_string)));
    	} catch (Exception e) {}
        if(ringtoneUri != null)
        	nb.setSound(ringtoneUri);
        else
        	nb.setSound(Uri.EMPTY);
        
		//vibrate notification
        if(sp.getBoolean("pref_notifications_vibrate", true))
        	nb.setVibrate(new long[]{125, 250, 250, 250, 250, 250, 250});
        else
        	nb.setVibrate(new long[2]);
        
        //lights notification
        if(sp.getBoolean("pref_notifications_led", true)) {
        	// Only RED, BLUE and WHITE get a light, each flashing 100 ms on and 1500 ms off. Any
        	// other color turns the light off with zeros, the same as when the LED preference is
        	// off.
        	switch(LED_color) {
        	case RED:
        		nb.setLights(Color.RED, 100, 1500);
        		break;
        	case BLUE:
        		nb.setLights(Color.BLUE, 100, 1500);
        		break;
        	case WHITE:
        		nb.setLights(Color.WHITE, 100, 1500);
        		break;
        	default:
	        	nb.setLights(0, 0, 0);
        	}
        } else
        	nb.setLights(0, 0, 0);
        
        return nb.build();
	}
	
	//ongoing notifications
	private static final int ONGOING_NOTIFICATION_ID = 12071928;
	/**
	 * Posts or replaces the persistent reading notification under ONGOING_NOTIFICATION_ID. The tap
	 * target is the widget-refresh service when that preference is on. Otherwise, a reading not
	 * shown in any main-screen compartment opens its sub screen. That becomes no target when the
	 * sub screen is SubMainActivity2 or SubMainActivity3 and the reading is not in one of its
	 * three compartments. A reading that is on the main screen opens MainActivity.
	 */
	public static void issueOngoingNotification(Context context, SharedPreferences sp, EnvironmentReadingTypes type, Double value, long when, String name_of_reading, String value_unit) {
		Context ctx = context.getApplicationContext();
		
		//builder
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx);
        
        //content intent: widgets refresh, the sub screen showing this reading, or the main screen
        if(sp.getBoolean("pref_widget_refresh", false))
        	nb.setContentIntent(PendingIntent.getService(ctx, 0, new Intent(ctx, BackgroundWidgetsService.class), PendingIntent.FLAG_UPDATE_CURRENT));
        else if(type != UtilityMethods.getEnvironmentReadingTypeFromMainScreenCompartmentType(sp, ScreenCompartmentTypes.TOP_LEFT)
        		&& type != UtilityMethods.getEnvironmentReadingTypeFromMainScreenCompartmentType(sp, ScreenCompartmentTypes.MIDDLE)
        		&& type != UtilityMethods.getEnvironmentReadingTypeFromMainScreenCompartmentType(sp, ScreenCompartmentTypes.BOTTOM_RIGHT)) {
        	Class<?> cls = UtilityMethods.getSubMainActivityClassFromEnvironmentReadingType(type);
        	if(SubMainActivity2.class.getName().equals(cls.getName())
        			&& type != UtilityMethods.getEnvironmentReadingTypeFromPressureAltitudeScreenCompartmentType(sp, ScreenCompartmentTypes.TOP_LEFT)
        			&& type != UtilityMethods.getEnvironmentReadingTypeFromPressureAltitudeScreenCompartmentType(sp, ScreenCompartmentTypes.MIDDLE)
        			&& type != UtilityMethods.getEnvironmentReadingTypeFromPressureAltitudeScreenCompartmentType(sp, ScreenCompartmentTypes.BOTTOM_RIGHT))
        		nb.setContentIntent(null);
        	else if(SubMainActivity3.class.getName().equals(cls.getName())
        			&& type != UtilityMethods.getEnvironmentReadingTypeFromHumidityScreenCompartmentType(sp, ScreenCompartmentTypes.TOP_LEFT)
        			&& type != UtilityMethods.getEnvironmentReadingTypeFromHumidityScreenCompartmentType(sp, ScreenCompartmentTypes.MIDDLE)
        			&& type != UtilityMethods.getEnvironmentReadingTypeFromHumidityScreenCompartmentType(sp, ScreenCompartmentTypes.BOTTOM_RIGHT))
        		nb.setContentIntent(null);
        	else {
        		// Reached for any other sub-screen class, and for the two named ones when they do
        		// show the reading. The activity opens with its parent stack beneath.
        		Intent intent = new Intent(ctx, cls).setAction(getRandomString());
        		TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        		stackBuilder.addParentStack(cls);
        		stackBuilder.addNextIntent(intent);
        		nb.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        	}
        } else
        	nb.setContentIntent(PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class).setAction(getRandomString()), PendingIntent.FLAG_UPDATE_CURRENT));
        
        // The icon name starts with w, adds n for a negative rounded value, then adds the
        // magnitude. Outside the limits it adds the limit followed by l or g instead, and with no
        // value it adds x. Example, within limits: 3.6 rounds to 4 giving w4, -2.7 rounds to -3
        // giving wn3, and -0.4 rounds to 0 giving w0.
        String identifier = "w";
        if(value != null) {
	        double number_to_round = value.doubleValue();
	        double primitive_rounded_value = Math.round(number_to_round);
        	if(primitive_rounded_value < 0.)
	        	identifier += "n";
	        //place limits on value
			if(primitive_rounded_value < NumericConstants.min_status_bar_notification_value)
				identifier += Math.abs(NumericConstants.min_status_bar_notification_value)+"l";
			else if(primitive_rounded_value > NumericConstants.max_status_bar_notification_value)
				identifier += NumericConstants.max_status_bar_notification_value+"g";
			else
				identifier += Math.abs((int) primitive_rounded_value);
        } else {
        	// With no value, the text shows the not-available string in place of the passed unit
        	// text.
        	value_unit = ctx.getString(R.string.not_avail);
        	identifier += "x";
        }
        // getIdentifier looks the built name up among the drawables of application_package_name.
        // It returns 0 when no drawable has that name.
        nb.setSmallIcon(ctx.getResources().getIdentifier(identifier, "drawable", StringConstants.application_package_name));
        nb.setLargeIcon(Notifications.getBitmap(ctx));
        nb.setAutoCancel(false);
        nb.setWhen(when);
        String title = ctx.getString(R.string.app_name);
        nb.setContentTitle(title);
        nb.setContentText(name_of_reading + ": " + value_unit);
        // Alert-once means later updates under the same ID replace the content without alerting
        // again.
        nb.setOnlyAlertOnce(true);
        
        //no ringtone notification
        nb.setSound(Uri.EMPTY);
        
		//no vibrate notification
        nb.setVibrate(new long[2]);
        
        //no lights notification
        nb.setLights(0, 0, 0);
        
        nb.setPriority(Notification.PRIORITY_HIGH);
        
        nb.setOngoing(true);
        
        Notification n = nb.build();
        // Clears the ticker fields on the built notification, so updating the reading shows no
        // ticker text in the status bar.
        n.tickerText = null;
        n.tickerView = null;
        Notifications.getNotificationManager(ctx).notify(ONGOING_NOTIFICATION_ID, n);
	}
	
	/**
	 * Removes the ongoing reading notification and has no effect when none is showing.
	 */
	public static void cancelOngoingNotification(Context ctx) {
		Notifications.getNotificationManager(ctx).cancel(ONGOING_NOTIFICATION_ID);
	}
	
	//ongoing notification battery temperature calibration
	private static final int ONGOING_NOTIFICATION_ID_BATT_CALIB = 1191986;
	
	/**
	 * Posts the calibration-in-progress notice under its own ID. It has no tap target, plays the
	 * default sound and stays until cancelOngoingNotificationBattCalib removes it.
	 */
	public static void issueOngoingNotificationBattCalib(Context context) {
		Context ctx = context.getApplicationContext();
		
		//builder
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx);
        nb.setContentIntent(null);
        nb.setSmallIcon(R.drawable.ic_notification);
        nb.setLargeIcon(Notifications.getBitmap(ctx));
        nb.setAutoCancel(false);
        nb.setWhen(System.currentTimeMillis());
        String title = ctx.getString(R.string.calibrating);
        nb.setContentTitle(title);
        nb.setContentText(ctx.getString(R.string.battery_temp_offsets_calibrating));
        nb.setTicker(title);
        nb.setOnlyAlertOnce(false);
        
        //ringtone notification
        nb.setDefaults(Notification.DEFAULT_SOUND);
        
		//no vibrate notification
        nb.setVibrate(new long[2]);
        
        //no lights notification
        nb.setLights(0, 0, 0);
        
        nb.setPriority(Notification.PRIORITY_HIGH);
        
        nb.setOngoing(true);
        
        Notifications.getNotificationManager(ctx).notify(ONGOING_NOTIFICATION_ID_BATT_CALIB, nb.build());
	}
	
	/**
	 * The in-progress notice is cancelled first. Then, only when issue_notification is true, a
	 * completion notice is posted under a separate ID.
	 */
	public static void cancelOngoingNotificationBattCalib(Context ctx, SharedPreferences prefs, boolean issue_notification) {	
		Notifications.getNotificationManager(ctx).cancel(ONGOING_NOTIFICATION_ID_BATT_CALIB);
		if(issue_notification)
			issueNotificationBattCalibComplete(ctx, prefs);
	}
	
	//notification for battery calibration completion
	private static final int NOTIFICATION_ID_BATT_CALIB_COMPLETE = 3201951;
    /**
     * The completion text counts how many of the two battery offset slopes have been stored, and a
     * slope still reading as the NaN default counts as not done. Example: with only the
     * temperature slope stored, 1 of 2 is passed to getMultipleOperationsCompletionMessage.
     */
    private static void issueNotificationBattCalibComplete(Context context, SharedPreferences prefs) {
    	Context ctx = context.getApplicationContext();
    	
    	//builder
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx);
        nb.setContentIntent(null);
        nb.setSmallIcon(R.drawable.ic_notification);
        nb.setLargeIcon(Notifications.getBitmap(ctx));
        nb.setAutoCancel(true);
        nb.setWhen(System.currentTimeMillis());
        String title = ctx.getString(R.string.battery_temp_offsets_over_title);
        nb.setTicker(title);
        nb.setContentTitle(title);
        int number_of_items_over = 0;
        if(!Float.isNaN(prefs.getFloat("battery_temperature_temperature_offset_slope", Float.NaN)))
        	number_of_items_over++;
        if(!Float.isNaN(prefs.getFloat("battery_temperature_rel_hum_offset_slope", Float.NaN)))
        	number_of_items_over++;
        nb.setContentText(UtilityMethods.getMultipleOperationsCompletionMessage(number_of_items_over, 2, ctx.getString(R.string.battery_temp_offsets_over_message)));
        nb.setOnlyAlertOnce(false);
        
        //ringtone notification
        nb.setDefaults(Notification.DEFAULT_SOUND);
        
		//no vibrate notification
        nb.setVibrate(new long[2]);
        
        //no lights notification
        nb.setLights(0, 0, 0);
        
        Notifications.getNotificationManager(ctx).notify(NOTIFICATION_ID_BATT_CALIB_COMPLETE, nb.build());
    }	
}
