/*
 * Static helpers for the app. The scheduling methods read each timer slot's stored string from the
 * "TIMER_n" preference and set one daily alarm for its start and one for its stop. cancelTimer
 * rebuilds the same PendingIntents so it can remove those alarms. exitApp writes the pause flags,
 * sets a five-minute alarm that brings the app back, and ends the process. The other methods
 * adjust dialog buttons and style views.
 */
package ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.meldatia.app.bluefpro.AlarmStartReceiver;
import com.meldatia.app.bluefpro.AlarmStopReceiver;
import com.meldatia.app.bluefpro.Common;
import com.meldatia.app.bluefpro.FilterService;
import com.meldatia.app.bluefpro.MainActivity;
import com.meldatia.app.bluefpro.PauseAlarmReceiver;
import com.meldatia.app.bluefpro.R;
import com.meldatia.app.bluefpro.TimeSlotInfo;

import java.util.Locale;

public class AppUtils {

    public static void scheduleTimer(SharedPreferences prefs, Context context, int timNum) {
        // The old alarms are always cancelled first, so a slot that is now empty, incomplete or
        // inactive keeps no alarms after the early returns below.
        cancelTimer(context, timNum);
        String value = prefs.getString("TIMER_" + timNum,  "");
        if (value.isEmpty()) return;
        TimeSlotInfo slot = new TimeSlotInfo(value);
        TimeOfDay start = slot.getTiFrom(), stop = slot.getTiTo();
        if (start == null || stop == null) return;
        if (!slot.isActive()) return;

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The start alarm uses request code ALARM_REQ_CODE + timNum and the stop alarm uses that
        // plus 100. cancelTimer must use the same codes and receiver classes, because
        // PendingIntents match on these and not on extras.
        int alarmId = Common.ALARM_REQ_CODE + timNum;
        Intent intent = new Intent(context, AlarmStartReceiver.class);
        intent.putExtra("TIMESLOT_INFO", slot.toString());
        // FLAG_UPDATE_CURRENT puts the new slot string into any matching PendingIntent that
        // already exists.
        PendingIntent pi = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long start_at = start.toMillis();
        // toMillis gives today's date at that hour. Example: at 14:00 a start of 09:30 has already
        // passed, so the first alarm is at 09:30 tomorrow, while a stop of 17:00 stays today.
        if (start_at < System.currentTimeMillis()) {
            start_at += AlarmManager.INTERVAL_DAY;
        }
        am.setRepeating(AlarmManager.RTC_WAKEUP, start_at, AlarmManager.INTERVAL_DAY, pi);

        intent = new Intent(context, AlarmStopReceiver.class);
        intent.putExtra("TIMESLOT_INFO", slot.toString());
        pi = PendingIntent.getBroadcast(context, alarmId + 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long end_at = stop.toMillis();
        if (end_at < System.currentTimeMillis()) {
            end_at += AlarmManager.INTERVAL_DAY;
        }
        am.setRepeating(AlarmManager.RTC_WAKEUP, end_at, AlarmManager.INTERVAL_DAY, pi);
    }

    public static void scheduleAll(SharedPreferences prefs, Context context) {
        // Covers slots 0 through NUM_TIMER_SLOTS - 1; each call clears and then reschedules its
        // own slot.
        for(int i = 0; i < Common.NUM_TIMER_SLOTS; i++) {
            scheduleTimer(prefs, context, i);
        }
    }

    public static void cancelTimer(Context context, int timNum) {
        int alarmId = Common.ALARM_REQ_CODE + timNum;
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmStartReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, alarmId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        intent = new Intent(context, AlarmStopReceiver.class);
        pi = PendingIntent.getBroadcast(context, alarmId + 100, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
    }

    public static void adjustDialogButtons(final AlertDialog dialog) {
        // English locales keep the default button layout.
        if (Locale.getDefault().getLanguage().startsWith("en")) return;
        final int[] ids = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        // The buttons are changed in onShow because AlertDialog only creates its buttons when it
        // is shown. This call replaces any show listener the dialog already had.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                for(int i = 0; i < 3; i++) {
                    try {
                        final Button b = dialog.getButton(ids[i]);
                        b.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        if (i == 0) {
                            // Only the positive button's parent is reached, since all three
                            // buttons share that one container.
                            LinearLayout l = (LinearLayout)b.getParent();
                            l.setOrientation(LinearLayout.HORIZONTAL);
                        }
                    } catch (Exception e) {} // button not set or visible
                }
            }
        });
    }

    public static View makeTitleMultiline(View v) {
        // The view must contain a TextView with id android.R.id.title; the same view is returned
        // so the call can wrap the superclass result.
        TextView t = v.findViewById(android.R.id.title);
        t.setSingleLine(false);
        return v;
    }

    public static void exitApp(Context context, SharedPreferences prefs) {
        // commit writes synchronously, so both flags reach storage before System.exit ends the
        // process below.
        prefs.edit().putBoolean("EXIT_APP", true).commit();

        // enter pause mode; PauseAlarmReceiver brings the app back after five minutes
        prefs.edit().putBoolean("PAUSE_MODE", true).commit();
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent resumeIntent = new Intent(context, PauseAlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, resumeIntent, PendingIntent.FLAG_ONE_SHOT);
        // Fires once after 5 * 60 * 1000 = 300000 ms. PauseAlarmReceiver acts only while
        // PAUSE_MODE is still true.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (5 * 60 * 1000), pi);

        context.stopService(new Intent(context, FilterService.class));
        System.exit(0);
    }

    public static void setRoundedColor(View view, int color) {
        // The resource must be a shape drawable, because the background is then cast to
        // GradientDrawable and filled with the color.
        view.setBackgroundResource(R.drawable.rounded_corners);

        GradientDrawable shape = (GradientDrawable) view.getBackground();
        shape.setColor(color);
    }

    public static void startMainWithMode(Context context, String mode) {
        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.putExtra("START_MODE", mode);
        // NEW_TASK is needed to start an activity from a non-activity context such as a receiver.
        // SINGLE_TOP reuses MainActivity if it is already on top.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(mainIntent);
    }

    static public void updateToggle(ToggleButton view) {
        // The text is cleared so that only the on or off drawable shows.
        view.setText("");
        int res = view.isChecked() ? R.drawable.toggle_on : R.drawable.toggle_off;
        view.setBackgroundResource(res);
    }
}
