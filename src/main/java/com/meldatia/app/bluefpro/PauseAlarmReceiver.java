package com.meldatia.app.bluefpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ui.AppUtils;

/**
 * Receives the one-shot alarm that AppUtils.exitApp sets five minutes after leaving.
 */
public class PauseAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// only act while the app is still in pause mode
		if (sp.getBoolean("PAUSE_MODE", false)) {
			// The wake lock is held while the main activity is started in AUTO mode.
			WakeLocker.acquire(context);
			AppUtils.startMainWithMode(context, "AUTO");
			WakeLocker.release();
		}
	}
}
