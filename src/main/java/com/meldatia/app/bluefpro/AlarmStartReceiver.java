/*
 * Handles a slot's start alarm by holding a wake lock, storing FILTER_ON as true in the default
 * preferences, and then reading the slot from the TIMESLOT_INFO string extra. For an active slot
 * it opens MainActivity in ALARM mode if the alarm fired within three minutes of the slot's start
 * time. Otherwise it opens the main screen in AUTO mode, and an inactive slot opens no screen.
 */
package com.meldatia.app.bluefpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ui.AppUtils;
import ui.TimeOfDay;

public class AlarmStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        WakeLocker.acquire(context);
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // commit writes synchronously, so FILTER_ON is stored before the screen starts.
        ed.putBoolean("FILTER_ON", true).commit();

        String slotStr = intent.getStringExtra("TIMESLOT_INFO");
        if (slotStr != null && !slotStr.isEmpty()) {
            TimeSlotInfo slot = new TimeSlotInfo(slotStr);
            TimeOfDay startTime = slot.getTiFrom();
            // A value of -1 means no override colour; it is passed whenever the slot is not an
            // override.
            final int overrideColorIndex = slot.isOverride() ? slot.getColorIndex() : -1;
            long triggerTimeMs = startTime.toMillis();
            long nowMs = System.currentTimeMillis();

            if (slot.isActive()) {
                // Alarm fired close to its scheduled time: bring up the main screen
                if (Math.abs(triggerTimeMs - nowMs) <= 180_000L) {
                    // 180_000 ms is three minutes, so an alarm firing 120 s late goes here (120000
                    // ≤ 180000), while one firing 240 s late falls to AUTO mode.
                    Intent i = new Intent(context, MainActivity.class);
                    // A receiver context has no task, so NEW_TASK is needed to start an activity;
                    // SINGLE_TOP reuses a MainActivity already on top.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                               Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("START_MODE", "ALARM");
                    i.putExtra("OVERRIDE_COLOR_INDEX", overrideColorIndex);
                    context.startActivity(i);
                } else {
                    AppUtils.startMainWithMode(context, "AUTO");
                }
            }

            // The wake lock is released even for disabled slots.
            WakeLocker.release();
        }
    }
}
