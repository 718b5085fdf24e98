/*
 * Handles a slot's stop alarm and mirrors the start receiver, but stores FILTER_ON as false and
 * measures timing against the slot's end time. For an active slot it opens MainActivity in ALARM
 * mode if the alarm fired within three minutes of that end time. Otherwise it falls back to AUTO
 * mode, and an inactive slot opens no screen.
 */
package com.meldatia.app.bluefpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ui.AppUtils;
import ui.TimeOfDay;

public class AlarmStopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WakeLocker.acquire(context);
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // commit writes synchronously, so FILTER_ON is already false before the screen starts.
        ed.putBoolean("FILTER_ON", false).commit();

        String slotStr = intent.getStringExtra("TIMESLOT_INFO");
        if (slotStr != null && !slotStr.isEmpty()) {
            TimeSlotInfo slot = new TimeSlotInfo(slotStr);
            TimeOfDay endTime = slot.getTiTo();
            long nowMs = System.currentTimeMillis();
            // The end time (getTiTo), not the start time, is compared with now, e.g. an end at
            // 22:00 that fires at 22:02 is 120000 ms off, so ALARM mode is used.
            long triggerTimeMs = endTime.toMillis();

            if (slot.isActive()) {
                // Alarm fired close to its scheduled time: bring up the main screen
                if (Math.abs(triggerTimeMs - nowMs) <= 180_000L) {
                    Intent i = new Intent(context, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                               Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("START_MODE", "ALARM");
                    // A stop alarm always sends -1, so no slot override colour reaches the main
                    // screen.
                    i.putExtra("OVERRIDE_COLOR_INDEX", -1);
                    context.startActivity(i);
                } else {
                    AppUtils.startMainWithMode(context, "AUTO");
                }
            }

            WakeLocker.release();
        }
    }
}
