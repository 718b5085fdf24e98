package ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.meldatia.app.bluefpro.MainActivity;

/**
 * Opens the phone's auto-start settings screen, so the app can be allowed to start at boot.
 */
public class AutoStartListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public AutoStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        activity.startActivity(intent);
    }
}
