/*
 * Dialog button handler that saves one timer slot. It reads the start and stop tags, the two check
 * boxes and the selected color. It stores them as one comma-separated preference string, refreshes
 * the label and reschedules that slot's alarms.
 */
package ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.meldatia.app.bluefpro.MainActivity;
import com.meldatia.app.bluefpro.R;

public class TimerSaveListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final TextView startView;
    public final TextView endView;
    public final int index;
    public final CheckBox disableBox;
    public final CheckBox overrideBox;
    public final ColorGridAdapter colorAdapter;

    public TimerSaveListener(MainActivity mainActivity, TextView start, TextView stop, int timIndex,
                             CheckBox disable, CheckBox override, ColorGridAdapter colorAdapter) {
        this.activity = mainActivity;
        this.startView = start;
        this.endView = stop;
        this.index = timIndex;
        this.disableBox = disable;
        this.overrideBox = override;
        this.colorAdapter = colorAdapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Each tag holds a TimeOfDay string in "label:hour:minute" form.
        String startTag = startView.getTag().toString(), endTag = endView.getTag().toString();
        // Identical start and stop times are rejected; the dialog is opened again so the user can
        // correct them.
        if (startTag.equals(endTag)) {
            Toast.makeText(activity, activity.getString(R.string.start_and_stop_time),
                Toast.LENGTH_SHORT).show();
            MainActivity.showTimerDialog(activity, index);
            return;
        }
        TimeOfDay start = new TimeOfDay(startTag), stop = new TimeOfDay(endTag);
        // The box marks the slot as disabled, so enabled is its inverse.
        boolean enabled = !disableBox.isChecked();
        boolean override = overrideBox.isChecked();
        int color = colorAdapter.selected;
        String timName = "TIMER_" + index;
        // Example: start hour 8, minute 0, stop hour 17, minute 30, enabled, no override, color
        // index 3 gives "<label>:8:0,<label>:17:30,Y,N,3".
        String timeRange = start.toString() + "," + stop.toString() + "," +
            (enabled ? "Y": "N") + "," + (override ? "Y" : "N") + "," + color;
        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putString(timName, timeRange);
        // The string must be stored before scheduleTimer runs, because scheduleTimer reads the
        // slot back from prefs.
        editor.commit();
        activity.refreshTimerLabel();
        AppUtils.scheduleTimer(activity.prefs, activity.context, index);
        activity.timersCleared = true;
    }
}
