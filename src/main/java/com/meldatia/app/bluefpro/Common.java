/*
 * Schedules and checks daily timer windows stored in SharedPreferences under keys "TIMER_0" to
 * "TIMER_3". Each entry is a serialized TimeSlotInfo. activateAlarm first cancels the slot's
 * alarms, then sets a daily start broadcast and a daily stop broadcast, each carrying the slot
 * string. The other helpers read the same keys to find whether any timer is enabled, or which one
 * covers the current time.
 */
package com.meldatia.app.bluefpro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import ui.TimeOfDay;

public class Common {

	static final int WIDGET_NONE = 0;
	static final int WIDGET_SMALL = 1;
	static final int WIDGET_LARGE = 2;
	
	/**
	 * Base request code: start alarms use base + slot, and stop alarms use base + slot + 100, so
	 * the eight codes for four slots never collide.
	 */
	public static final int ALARM_REQ_CODE = 666777;
	
	public static final int NUM_TIMER_SLOTS = 4;
	
	public static boolean alarmDisabled = false;
	
	static int getLightTheme() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return android.R.style.Theme_Material_Light;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return android.R.style.Theme_DeviceDefault_Light;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return android.R.style.Theme_Holo_Light;
		}
		else {
			return android.R.style.Theme_Light;
		}
	}

	/**
	 * Every slot is handled, including empty ones, so cleared slots also lose their alarms.
	 */
	static void activateAlarms(SharedPreferences settings, Context context) {
		for(int slot = 0; slot < Common.NUM_TIMER_SLOTS; slot++) {
			Common.activateAlarm(settings, context, slot);
		}
	}
		
	static void activateAlarm(SharedPreferences settings, Context context, int slot) {
    	// Cancelling first means rescheduling a slot never leaves a stale alarm, even when the
    	// slot is now empty or inactive.
    	Common.cancelAlarm(context, slot);
    	String timerInfoStr = settings.getString("TIMER_" + slot, "");
        if (!timerInfoStr.isEmpty()) {
        	TimeSlotInfo tsi = new TimeSlotInfo(timerInfoStr);
        	TimeOfDay ti_from = tsi.getTiFrom();
        	TimeOfDay ti_to = tsi.getTiTo();
        	if (ti_from != null && ti_to != null && tsi.isActive()) {
    	        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
    	        // Raises the shared alarmDisabled flag for 10000 ms. The reset runs on the calling
    	        // thread's Looper, so this must be called from a thread that has one.
    	        alarmDisabled = true;
				new Handler().postDelayed(new Runnable() {
					public void run() {
						alarmDisabled = false;
					}
				}, 10000);
    	        int alarmReqCode = Common.ALARM_REQ_CODE + slot;
            	Intent startIntent = new Intent(context, AlarmStartReceiver.class);
            	startIntent.putExtra("TIMESLOT_INFO", tsi.toString());
            	PendingIntent pendingIntentStart = PendingIntent.getBroadcast(context, alarmReqCode, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            	// The start alarm fires 5000 ms after the from time and then repeats every day.
            	alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, ti_from.toMillis() + 5000, AlarmManager.INTERVAL_DAY, pendingIntentStart);
            	Intent stopIntent = new Intent(context, AlarmStopReceiver.class);
            	stopIntent.putExtra("TIMESLOT_INFO", tsi.toString());
            	PendingIntent pendingIntentStop = PendingIntent.getBroadcast(context, alarmReqCode + 100, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            	alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, ti_to.toMillis(), AlarmManager.INTERVAL_DAY, pendingIntentStop);
        	}
        }
	}
	
	/**
	 * Builds intents and request codes that match those from activateAlarm; extras play no part in
	 * PendingIntent matching, so these PendingIntents select the scheduled ones.
	 */
	static void cancelAlarm(Context context, int slot) {
		int alarmReqCode = Common.ALARM_REQ_CODE + slot;
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
    	Intent startIntent = new Intent(context, AlarmStartReceiver.class);
    	PendingIntent pendingIntentStart = PendingIntent.getBroadcast(context, alarmReqCode, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	alarmMgr.cancel(pendingIntentStart);
    	Intent stopIntent = new Intent(context, AlarmStopReceiver.class);
    	PendingIntent pendingIntentStop = PendingIntent.getBroadcast(context, alarmReqCode + 100, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	alarmMgr.cancel(pendingIntentStop);
	}
	
	static boolean isActiveWindow(TimeOfDay ti_from, TimeOfDay ti_to) {
		boolean result = true;
    	long curr_time = System.currentTimeMillis();
    	long from_time = ti_from.toMillis();
    	long to_time = ti_to.toMillis();
    	// Example with from 100 and to 50: the window wraps, so 40 and 120 count as inside and
    	// only 70 is outside.
    	if (to_time > from_time) {
    		if (curr_time < from_time || curr_time > to_time) {
    			result = false;
    		}
    	}
    	else { // next day
    		if (curr_time > to_time && curr_time < from_time) {
    			result = false;
    		}
    	}
		return result;
	}
	
	/**
	 * Returns the first slot in index order that is enabled, has both times and covers now, or
	 * null if none does.
	 */
	static TimeSlotInfo getActiveWindow(SharedPreferences settings) {
		for(int slot = 0; slot < Common.NUM_TIMER_SLOTS; slot++) {
			String timerInfoStr = settings.getString("TIMER_" + slot, "");
			if (!timerInfoStr.isEmpty()) {
				TimeSlotInfo tsi = new TimeSlotInfo(timerInfoStr);
				TimeOfDay ti_from = tsi.getTiFrom();
				TimeOfDay ti_to = tsi.getTiTo();
				if (ti_from != null && ti_to != null && tsi.isActive() && isActiveWindow(ti_from, ti_to)) {
					return tsi;
				}
			}
		}
		return null;
	}
	   
	/**
	 * True when any slot is enabled with both times set, whether or not the current time falls
	 * inside it.
	 */
	static boolean isAutoTimerActive(SharedPreferences settings) {
		for(int slot = 0; slot < Common.NUM_TIMER_SLOTS; slot++) {
    	String timerInfoStr = settings.getString("TIMER_" + slot, "");
        if (!timerInfoStr.isEmpty()) {
        	TimeSlotInfo tsi = new TimeSlotInfo(timerInfoStr);
        	TimeOfDay ti_from = tsi.getTiFrom();
        	TimeOfDay ti_to = tsi.getTiTo();
        	if (ti_from != null && ti_to != null && tsi.isActive()) {
        		return true;
        	}
        }
		}
		return false;
	}
   
}
