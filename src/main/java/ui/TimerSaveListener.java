package ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.meldatia.app.bluefpro.MainActivity;
import com.meldatia.app.bluefpro.R;

/**
 * The start and end views carry their times as "label:hour:minute" tags, which TimeOfDay parses.
 */
public class TimerSaveListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final TextView startView;
    public final TextView endView;
    public final int index;
    public final CheckBox enabledBox;
    public final CheckBox flagBox;
    public final ColorGridAdapter colorAdapter;

    public TimerSaveListener(MainActivity mainActivity, TextView start, TextView stop, int timIndex,
                             CheckBox enabled, CheckBox flag, ColorGridAdapter grid) {
        this.activity = mainActivity;
        this.startView = start;
        this.endView = stop;
        this.index = timIndex;
        this.enabledBox = enabled;
        this.flagBox = flag;
        this.colorAdapter = grid;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        String s1 = startView.getTag().toString(), s2 = endView.getTag().toString();
        // Equal start and stop are rejected: a toast is shown and the dialog is reopened for the
        // same slot.
        if (s1.equals(s2)) {
            Toast.makeText(activity, activity.getString(R.string.start_and_stop_time),
                Toast.LENGTH_SHORT).show();
            MainActivity.showTimerDialog(activity, index);
            return;
        }
        TimeOfDay start = new TimeOfDay(s1), stop = new TimeOfDay(s2);
        // The checkbox is stored inverted: checked saves "N" and unchecked saves "Y".
        boolean enabled = (enabledBox.isChecked()) ? false : true;
        boolean flag = flagBox.isChecked();
        int color = colorAdapter.selected;
        String timName = "TIMER_" + index;
        // Stored as "start,stop,Y|N,Y|N,colorIndex", each time in TimeOfDay.toString form.
        String timeRange = start.toString() + "," + stop.toString() + "," +
            (enabled ? "Y": "N") + "," + (flag ? "Y" : "N") + "," + color;
        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putString(timName, timeRange);
        // The commit must come before scheduleTimer, which reads the slot back from prefs.
        editor.commit();
        activity.refreshTimerLabel();
        AppUtils.scheduleTimer(activity.prefs, activity.context, index);
        activity.timersCleared = true;
    }
}
