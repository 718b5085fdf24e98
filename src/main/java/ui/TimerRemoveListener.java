/*
 * Dialog button handler that deletes one timer slot.
 */
package ui;

import android.content.DialogInterface;

import com.meldatia.app.bluefpro.MainActivity;

public class TimerRemoveListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final int index;

    public TimerRemoveListener(MainActivity mainActivity, int timIndex) {
        this.activity = mainActivity;
        this.index = timIndex;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The preference is removed first, so refreshTimerLabel sees the slot as empty.
        activity.prefs.edit().remove("TIMER_" + index).commit();
        activity.refreshTimerLabel();
        // cancelTimer needs only the slot index, because the request codes are derived from it.
        AppUtils.cancelTimer(activity.context, index);
        activity.timersCleared = true;
    }
}
