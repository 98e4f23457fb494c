package com.garrevik.weatherstationlibrary.BaseClasses;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import com.garrevik.weatherstationlibrary.PowerManagerWX;

/**
* an intentservice with logic to skip requests that pile up on the queue
* before the current one has been processed.
*/
public abstract class BaseQueueCheckBackgroundSensingIntentService extends
		BaseBackgroundSensingIntentService{
	private PowerManagerWX mpm;

	protected BaseQueueCheckBackgroundSensingIntentService(String name) {
		super(name, true);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Counts every start request before it reaches the worker queue, so onHandleIntent can see
		// whether more requests are waiting behind the current one.
		setQueue(getQueue() + 1);
		return super.onStartCommand(intent, flags, startId);
	}
	
	protected abstract int getQueue();
	protected abstract void setQueue(int queue);
	
	/**
	 * call super!
	 */
	protected void onBeforeInnerHandleIntent(Intent intent){
		// hook called before the intent is handled
	}
	
	/**
	 * call super!
	 */
	protected void onAfterHandleIntent(Intent intent){
		// hook for cleanup after the intent is handled
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onHandleIntent(Intent intent) {
		// A count of 2 or more means a later request is queued, so this one is skipped and only
		// the newest does the work; the count is lowered either way.
		if (getQueue() < 2) {// if another request is already queued, skip this one
			if (getBaseObject().getPrefs().getBoolean("pref_wakelocks", false)) {
				// The wakelock wrapper is created once and reused for later intents.
				if (mpm == null)
					mpm = new PowerManagerWX(this, true);
				mpm.acquire();
			}
			onBeforeInnerHandleIntent(intent);
			super.onHandleIntent(intent);
			if (BaseObject.KITKAT_PLUS) {
				setAlarmKitkat();
			}
		}
		// Runs for skipped and handled intents alike, so the count matches onStartCommand
		// increments; wakelocks are released after the after-hook.
		setQueue(getQueue() - 1);
		onAfterHandleIntent(intent);
		releaseWakelocks();
	}
	
	@Override
	protected void releaseWakelocks() {
		if (mpm != null)
			mpm.release();
		// Other wakelocks manually acquired may need managing in the 
		// subclasses with the onAfterHandleIntent() etc.
	}
}
