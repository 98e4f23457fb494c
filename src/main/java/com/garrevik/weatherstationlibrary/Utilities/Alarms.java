/*
 * Schedules, reschedules and cancels three AlarmManager alarms, each broadcasting to its own
 * receiver: background readings, widget refresh and battery calibration. Each public setter first
 * checks preferences or widget state to decide whether its alarm is needed. If it is, the setter
 * computes a start time and calls setRepeating on releases before KitKat, or setExact/setWindow
 * from KitKat on; if not, it cancels the alarm. The AlarmManager and one PendingIntent per alarm
 * are created lazily and cached in static fields, so setting and cancelling an alarm always use
 * the same PendingIntent. Background readings run on wall-clock time, while widgets and battery
 * use elapsed time since boot.
 */
package com.garrevik.weatherstationlibrary.Utilities;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.garrevik.weatherstationlibrary.AlarmReceiverBackgroundReadings;
import com.garrevik.weatherstationlibrary.AlarmReceiverBattery;
import com.garrevik.weatherstationlibrary.AlarmReceiverWidgets;
import com.garrevik.weatherstationlibrary.BackgroundWidgetsService;
import com.garrevik.weatherstationlibrary.BaseClasses.BaseObject;
import com.garrevik.weatherstationlibrary.ConstantsAndEnums.NumericConstants;

/**
 * 
 * Methods for setting alarms
 * 
 */
public final class Alarms {
	
	/*
	 * Prevent instantiation
	 */
    private Alarms() { 
        // Throwing here stops instantiation even through reflection, since the class only offers
        // static methods.
        throw new AssertionError(); 
    } 
	
	/**
	 * Lazily filled caches shared by every call in the process; once set, they keep their value
	 * for the life of the process.
	 */
	private static AlarmManager mAlarmManager = null;
	private static PendingIntent bg_readings_pi = null;
	private static PendingIntent widgets_pi = null;
	private static PendingIntent battery_pi = null;
	
	/**
	 * Get the AlarmManager
	 * 
	 * @param ctx Context
	 */
	private static AlarmManager getAlarmManager(Context ctx) { 
		if(mAlarmManager == null) { 
			// The application context is used so that the static cache never holds a reference to
			// a shorter-lived component context passed in by a caller.
			mAlarmManager = (AlarmManager) ctx.getApplicationContext().getSystemService(Context.ALARM_SERVICE); 
		} 
		return mAlarmManager;
	}
	
	/**
	 * Set background readings alarm
	 * 
	 * @param ctx Context
	 * @param prefs SharedPreferences
	 */
	public static void setBackgroundReadingsAlarm(Context ctx, SharedPreferences prefs) {
		
		// If no enabled background reading has a sensor to read, any pending alarm is cancelled in
		// the else branch instead.
		if(UtilityMethods.isAtLeastOneBackgroundReadingEnabledAndAssociatedSensorAvailable(ctx, prefs)) {
			
			/* Retrieve time of the last reading and interval time for background readings */
			long time_last_reading = prefs.getLong("time_last_reading", 0);
			// The start time is chosen so that readings keep their spacing from the last recorded
			// reading. With a 30-minute interval, a reading 10 minutes ago gives a start 20
			// minutes from now, while a reading 45 minutes ago gives an immediate start. A missing
			// time_last_reading defaults to 0, which makes the gap huge and also starts at once.
			long interval_from_pref = UtilityMethods.getIntervalTimeForBackgroundReadings(prefs);

			long start_time;
			long interval_since_last_reading = System.currentTimeMillis()-time_last_reading;
			if(interval_since_last_reading >= 0) {
				if(interval_since_last_reading >= interval_from_pref) {
					//Start alarm as soon as possible
					start_time = System.currentTimeMillis();
					
				} else {
					//Start alarm in interval_from_pref-interval_since_last_reading
					start_time = System.currentTimeMillis()+interval_from_pref-interval_since_last_reading;
				}
				
			} else {
			   //Last reading time lies in the future (the clock was set back): start a minute from now
				start_time = System.currentTimeMillis() + NumericConstants.one_minute;
			}
			
    		// KitKat and later take the one-shot setExact/setWindow path; older releases get a
    		// repeating alarm.
    		if(BaseObject.KITKAT_PLUS) {
	    		setBackgroundReadingsAlarmKitkat(ctx, prefs, start_time, interval_from_pref);
	    		
	    	} else {
				// RTC_WAKEUP matches start_time, which is wall-clock milliseconds from
				// System.currentTimeMillis, and it wakes the device when it fires.
				getAlarmManager(ctx).setRepeating(AlarmManager.RTC_WAKEUP, start_time, 
									  interval_from_pref, 
									  getBackgroundReadingsBroadcastPendingIntent(ctx)
							          );
	    	}
    	
		} else {
			cancelBackgroundReadingsAlarm(ctx);
		}
		
	}
	
	/**
	 * setExact and setWindow each schedule a single delivery, unlike setRepeating. Here
	 * interval_time only sets the window length.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setBackgroundReadingsAlarmKitkat(Context ctx, SharedPreferences prefs, 
			                                             long start_time, long interval_time) {
		
		// The preference defaults to false, so the windowed alarm is used unless exact alarms are
		// switched on.
		if(prefs.getBoolean("pref_kitkat_alarm", false)) { //Exact
			
			getAlarmManager(ctx).setExact(AlarmManager.RTC_WAKEUP, start_time, getBackgroundReadingsBroadcastPendingIntent(ctx));
		
		} else { //Window
			
			
			// Delivery may fall anywhere between start_time and start_time plus interval_time
			// divided by ALARM_WINDOW_DENOM.
			getAlarmManager(ctx).setWindow(AlarmManager.RTC_WAKEUP, start_time, interval_time/NumericConstants.ALARM_WINDOW_DENOM,
					                       getBackgroundReadingsBroadcastPendingIntent(ctx));
		}
	}
	
	/**
	 * Get background readings PI
	 * 
	 * @param ctx Context
	 */
	private static PendingIntent getBackgroundReadingsBroadcastPendingIntent(Context ctx) {
		if(bg_readings_pi == null) {
			Context ctx_app = ctx.getApplicationContext();
	        // Request code 0 with FLAG_CANCEL_CURRENT replaces any matching PendingIntent already
	        // held by the system. Because the result is cached, this happens once per process.
	        bg_readings_pi = PendingIntent.getBroadcast(ctx_app,
	                                                    0,
		                                                new Intent(ctx_app, AlarmReceiverBackgroundReadings.class),
		                                                PendingIntent.FLAG_CANCEL_CURRENT);
	    }
		return bg_readings_pi;
	}
	
	/**
	 * Cancel background readings alarm
	 * 
	 * @param ctx Context
	 */
	private static void cancelBackgroundReadingsAlarm(Context ctx) {
		// Cancelling removes any alarm scheduled with a matching PendingIntent; if no such alarm
		// exists, the call does nothing.
		getAlarmManager(ctx).cancel(getBackgroundReadingsBroadcastPendingIntent(ctx));
    }
	
	
	/**
	 * Set widgets alarm
	 * 
	 * @param ctx Context
	 * @param prefs SharedPreferences
	 */
	public static void setWidgetsAlarm(Context ctx, SharedPreferences prefs) {
		// Passing false schedules the first refresh immediately and, on KitKat and later, exactly.
		setWidgetsAlarm(ctx, prefs, false);
	}
	
	
	/**
	 * Set widgets alarm
	 * 
	 * @param ctx Context
	 * @param prefs SharedPreferences
	 * @param reset Reset alarm
	 */
	public static void setWidgetsAlarm(Context ctx, SharedPreferences prefs, boolean reset) {
		
		/* First, if ongoing notification is not enabled, cancel it */
		boolean ongoing_notification_enabled = UtilityMethods.isOngoingNotificationEnabled(prefs);
		// The ongoing notification is cancelled whenever it is disabled, even if widgets still
		// need the alarm below.
		if(!ongoing_notification_enabled) {
			Notifications.cancelOngoingNotification(ctx);
		}
		
		boolean an_instance_of_at_least_one_widget_exists =
				UtilityMethods.getCurrentNumberOfEnabledWidgets(ctx) > 0; 
		
		// The refresh alarm is needed if either at least one widget instance exists or the ongoing
		// notification is on.
		if(an_instance_of_at_least_one_widget_exists 
			   || 
		   ongoing_notification_enabled
		   ) {
			
			/* Retrieve interval time associated with the preferred refresh interval */
			long interval_from_pref = UtilityMethods.getIntervalTimeForWidgetReadings(prefs);
			
			// INTERVAL_TIME_INFINITY_HOURS means no periodic alarm: the else branch hands
			// refreshing to BackgroundWidgetsService.
			if(interval_from_pref != NumericConstants.INTERVAL_TIME_INFINITY_HOURS) {

				long start_time;
				// A reset delays the first refresh by one full interval; otherwise the refresh
				// fires now. Both values are on the elapsedRealtime clock used by
				// ELAPSED_REALTIME.
				if(reset) {
					start_time = SystemClock.elapsedRealtime()+interval_from_pref;
				} else {
					start_time = SystemClock.elapsedRealtime();
				}
	    		if(BaseObject.KITKAT_PLUS) {
					setWidgetsAlarmKitkat(ctx, start_time, interval_from_pref, reset);
	    		} else {
			        // ELAPSED_REALTIME does not wake the device, so a refresh that falls due while
			        // the device sleeps is delivered when it next wakes.
			        getAlarmManager(ctx).setRepeating(AlarmManager.ELAPSED_REALTIME, start_time,
			        		interval_from_pref, getWidgetsBroadcastPendingIntent(ctx));
					}
				
			} else { //Use background widgets service, alarm is currently not necessary

        		Context ctx_app = ctx.getApplicationContext();
				// The pending widget alarm is cancelled first, so the alarm and the service do not
				// both drive refreshes.
				cancelWidgetsAlarm(ctx);
				ctx_app.startService(new Intent(ctx_app, BackgroundWidgetsService.class));
				
			}
			
		} else {
			cancelWidgetsAlarm(ctx);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setWidgetsAlarmKitkat(Context ctx, long start_time_elapsed, long interval_time, boolean reset) {
			
			// A reset gets a window of interval_time divided by ALARM_WINDOW_DENOM after the
			// start; a fresh start fires exactly.
			if(reset) { //Reset alarm, make it inexact
			
				getAlarmManager(ctx).setWindow(AlarmManager.ELAPSED_REALTIME, start_time_elapsed, 
						                       interval_time/NumericConstants.ALARM_WINDOW_DENOM, getWidgetsBroadcastPendingIntent(ctx));
				
			} else {
				getAlarmManager(ctx).setExact(AlarmManager.ELAPSED_REALTIME, start_time_elapsed, getWidgetsBroadcastPendingIntent(ctx));
			}
			
		
	}
	
	/**
	 * Get widgets PI
	 * 
	 * @param ctx Context
	 */
	private static PendingIntent getWidgetsBroadcastPendingIntent(Context ctx) {
		if(widgets_pi == null) {
			Context ctx_app = ctx.getApplicationContext();
	        widgets_pi = PendingIntent.getBroadcast(ctx_app, 
	        		                                 0,
	        		                                 new Intent(ctx_app, AlarmReceiverWidgets.class), 
	        		                                 PendingIntent.FLAG_CANCEL_CURRENT);
	    }
		return widgets_pi;
	}
	
	/**
	 * Cancel widgets alarm
	 * 
	 * @param ctx Context
	 */
	private static void cancelWidgetsAlarm(Context ctx) {
		getAlarmManager(ctx).cancel(getWidgetsBroadcastPendingIntent(ctx));
    }
	

	/**
	 * Set battery calibration alarm
	 * 
	 * @param ctx Context
	 * @param prefs SharedPreferences
	 * @param reset Reset alarm
	 */
	public static void setBatteryAlarm(Context ctx, SharedPreferences prefs, boolean reset) {
		
		// The battery alarm exists only while this check requires a temperature or relative
		// humidity offset; otherwise it is cancelled without a notification.
		boolean app_battery_temperature_offset_exists = UtilityMethods.shouldSetBatteryTemperatureTemperatureOrRelHumOffset(ctx, prefs);
		
		if(app_battery_temperature_offset_exists) {
			
			long start_time;
			if(reset) {
				start_time = SystemClock.elapsedRealtime()+NumericConstants.INTERVAL_TIME_BG_BATTERY_SERVICE;
			} else {
				start_time = SystemClock.elapsedRealtime();
				// Only a fresh start records its time, so the preference keeps the start of the
				// calibration run rather than each rescheduling. commit writes synchronously.
				prefs.edit().putLong("battery_temp_time_started_readings", start_time).commit();
			}
			
    		if(BaseObject.KITKAT_PLUS) {
				setBatteryAlarmKitkat(ctx, start_time, reset);
    		} else {
		        // Unlike the widget alarm, ELAPSED_REALTIME_WAKEUP wakes the device, and the
		        // repeat period is the fixed INTERVAL_TIME_BG_BATTERY_SERVICE rather than a
		        // preference.
		        getAlarmManager(ctx).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, start_time,
		        		                          NumericConstants.INTERVAL_TIME_BG_BATTERY_SERVICE, 
		        		                          getBatteryBroadcastPendingIntent(ctx));
				}
			
			// The calibration notification is issued only when a run starts, not on each
			// reschedule.
			if(!reset) {
				Notifications.issueOngoingNotificationBattCalib(ctx);
			}
			
		} else {
			cancelBatteryAlarm(ctx, prefs, false);
		}
		
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setBatteryAlarmKitkat(Context ctx, long start_time_elapsed, boolean reset) {
			
			if(reset) {
				// Same pattern as the widget alarm: a reset gets a window of
				// INTERVAL_TIME_BG_BATTERY_SERVICE divided by ALARM_WINDOW_DENOM, and a fresh
				// start is exact.
				getAlarmManager(ctx).setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, start_time_elapsed, 
						                       NumericConstants.INTERVAL_TIME_BG_BATTERY_SERVICE/NumericConstants.ALARM_WINDOW_DENOM,
						                       getBatteryBroadcastPendingIntent(ctx));
				
			} else {
				getAlarmManager(ctx).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, start_time_elapsed, getBatteryBroadcastPendingIntent(ctx));
			}
			
		
	}

	/**
	 * Get battery PI
	 * 
	 * @param ctx Context
	 */
	private static PendingIntent getBatteryBroadcastPendingIntent(Context ctx) {
		if(battery_pi == null) {
			Context ctx_app = ctx.getApplicationContext();
	        battery_pi = PendingIntent.getBroadcast(ctx_app,
	        		                                0,
                                                    new Intent(ctx_app, AlarmReceiverBattery.class), 
                                                    PendingIntent.FLAG_CANCEL_CURRENT);
	    }
		return battery_pi;
	}
	
	/**
	 * 
	 * Cancel battery calibration alarm
	 * 
	 * @param ctx Context
	 * @param prefs SharedPreferences
	 * @param issue_notification Issue notification
	 */
	public static void cancelBatteryAlarm(Context ctx, SharedPreferences prefs, boolean issue_notification) {
		// The alarm is cancelled before the notification, and issue_notification is passed through
		// unchanged to the notification call.
		getAlarmManager(ctx).cancel(getBatteryBroadcastPendingIntent(ctx));
		Notifications.cancelOngoingNotificationBattCalib(ctx, prefs, issue_notification);
	}
}
