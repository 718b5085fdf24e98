package compat;

import android.app.Notification;
import android.os.Bundle;

public class NotificationHelper {

    /**
     * A notification action; the service lists none.
     */
    public static class ActionInfo {
    }

    /**
     * The notification's extras, created when it has none, so callers can add to them.
     */
    public static Bundle getExtras(Notification notification) {
        if (notification.extras == null) {
            notification.extras = new Bundle();
        }
        return notification.extras;
    }
}
