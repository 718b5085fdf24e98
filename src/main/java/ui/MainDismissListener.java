/*
 * When the dialog this listens to is dismissed, it returns to the activity's timer chooser.
 */
package ui;

import android.content.DialogInterface;

import com.meldatia.app.bluefpro.MainActivity;

public class MainDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;

    public MainDismissListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.showTimerChooser();
    }
}
