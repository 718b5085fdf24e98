/*
 * Handles broadcasts while holding a wake lock. The notification's settings action closes system
 * dialogs, which collapses the notification shade, and opens MainActivity in INTERNAL mode. Any
 * other action, when AUTO_START is set or absent, runs AppUtils.scheduleAll and starts
 * MainActivity in AUTO mode.
 */
package com.meldatia.app.bluefpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ui.AppUtils;

public class MyBootReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent){
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
        WakeLocker.acquire(context);
        
        if(intent.getAction().equals("com.meldatia.app.bluefpro.SETTINGS")) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            AppUtils.startMainWithMode(context, "INTERNAL");
            
        } else if (prefs.getBoolean("AUTO_START",true)) {
            AppUtils.scheduleAll(prefs,context);
            AppUtils.startMainWithMode(context, "AUTO");
        }
        WakeLocker.release();
    }
}
