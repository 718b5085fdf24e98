package com.meldatia.app.bluefpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ui.AppUtils;
import ui.FilterController;

/**
 * Receives the one-shot alarm that AppUtils.exitApp sets five minutes after leaving.
 */
public class PauseAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// only act while the app is still in pause mode
		if (sp.getBoolean("PAUSE_MODE", false)) {
			// The filter is paused only while the main activity is started in AUTO mode, then
			// resumed.
			FilterController.pauseFilter(context);
			AppUtils.startMainWithMode(context, "AUTO");
			FilterController.resumeFilter();
		}
	}
}
