/*
 * Keeps the device awake from the moment a receiver calls acquireStaticLock until the service has
 * finished the intent; both sides reach the same process-wide lock through getLock.
 */
package com.evrarel.apps.PrayerSilencer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock. The receiver takes the static lock
 * before it starts the service, and the service releases it once doWakefulWork has returned.
 */
abstract public class WakefulIntentService extends IntentService {
	static final String LOCK_NAME_STATIC = "com.evrarel.apps.PrayerSilencer.Static";
	private static PowerManager.WakeLock lockStatic = null;

	abstract void doWakefulWork(Intent intent);

	public static void acquireStaticLock(Context context) {
		getLock(context).acquire();
	}

	/**
	 * Synchronized so that concurrent first callers create only one lock; later calls return that
	 * lock whatever context they pass.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
		}
		return lockStatic;
	}

	public WakefulIntentService(String name) {
		super(name);
	}

	@Override
	final protected void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(this);
			// Released only if held, so an intent delivered without acquireStaticLock does not try
			// to release an unheld lock.
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
