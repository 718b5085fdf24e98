/*
 * Keeps at most one static wake lock that turns the screen on when acquired and keeps it lit, with
 * release clearing it.
 */
package com.meldatia.app.bluefpro;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	@SuppressWarnings("deprecation")
	public static void acquire(Context ctx) {
		// Releasing first stops a second acquire from leaving an earlier lock held.
		release();
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
		try {
			wakeLock.acquire();
		} catch (Exception e) {
			// On failure the lock is released and cleared, so it is never kept half set up.
			release();
		}
	}

	public static void release() {
		if (wakeLock != null) {
			wakeLock.release();
		}
		wakeLock = null;
	}
	
}
