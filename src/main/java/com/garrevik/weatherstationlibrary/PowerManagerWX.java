/*
 * Wraps Android wake locks. Each instance owns one lock that is not reference counted, while the
 * static methods share three lazily created, reference-counted process-wide locks: a plain partial
 * lock, one for battery work and one that dims the screen on and wakes the device. All locks come
 * from a PowerManager cached from the application context.
 */
package com.garrevik.weatherstationlibrary;

import android.content.Context;
import android.os.PowerManager;

public class PowerManagerWX 
{
	private static PowerManager pm = null;
	private static volatile PowerManager.WakeLock static_wl = null, static_battery_wl = null, static_wl_aggressive = null;
	private static final Object static_wl_sync_lock = new Object(), static_battery_wl_sync_lock = new Object(), static_wl_aggressive_sync_lock = new Object();
	private final PowerManager.WakeLock wl;

	private static PowerManager getPowerManager( Context ctx )
	{
		if( pm == null )
		{
			pm = (PowerManager)ctx.getApplicationContext().getSystemService( Context.POWER_SERVICE );
		}
		return pm;
	}

	public PowerManagerWX( final Context ctx, boolean moreAggressive )
	{
		if( moreAggressive )
		{
			wl = getPowerManager( ctx ).newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake Lock PowerManagerWX Aggressive" );
		}
		else
		{
			wl = getPowerManager( ctx ).newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "Wake Lock PowerManagerWX" );
		}
		// Not reference counted, so one release frees the lock however many times acquire was
		// called.
		wl.setReferenceCounted( false );
	}

	public void acquire()
	{
		wl.acquire();
	}

	public void release()
	{
		// Releasing only when held makes extra release calls do nothing.
		if( wl.isHeld() )
		{
			wl.release();
		}
	}

	public static void staticAcquire( final Context ctx )
	{
		synchronized( static_wl_sync_lock )
		{
			// Each static lock has its own sync object, so creating one never waits on another;
			// acquire itself happens outside the block, after the volatile field is set.
			if( static_wl == null )
			{
				static_wl = getPowerManager( ctx ).newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "Wake Lock PowerManagerWX (static)" );
				// Reference counted, so each staticAcquire must be matched by one staticRelease
				// before the lock is freed.
				static_wl.setReferenceCounted( true );
			}
		}
		static_wl.acquire();
	}
	
	public static void staticBatteryAcquire( final Context ctx )
	{
		synchronized( static_battery_wl_sync_lock )
		{
			if( static_battery_wl == null )
			{
				static_battery_wl = getPowerManager( ctx ).newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "Battery Wake Lock PowerManagerWX (static)" );
				static_battery_wl.setReferenceCounted( true );
			}
		}
		static_battery_wl.acquire();
	}

	public static void staticAcquireAggressive( final Context ctx )
	{
		synchronized( static_wl_aggressive_sync_lock )
		{
			if( static_wl_aggressive == null )
			{
				static_wl_aggressive = getPowerManager( ctx ).newWakeLock( PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Wake Lock PowerManagerWX (static) Aggressive" );
				static_wl_aggressive.setReferenceCounted( true );
			}
		}
		static_wl_aggressive.acquire();
	}

	public static void staticRelease()
	{
		// The null and isHeld checks turn a release with no outstanding acquire, or before the
		// lock was ever created, into a no-op.
		if( static_wl != null && static_wl.isHeld() )
		{
			static_wl.release();
		}
	}
	
	public static void staticBatteryRelease()
	{
		if( static_battery_wl != null && static_battery_wl.isHeld() )
		{
			static_battery_wl.release();
		}
	}

	public static void staticReleaseAggressive()
	{
		if( static_wl_aggressive != null && static_wl_aggressive.isHeld() )
		{
			static_wl_aggressive.release();
		}
	}

}
