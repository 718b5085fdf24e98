/*
 * Wraps Context.startForegroundService and returns its component name; the started service must
 * then call startForeground promptly.
 */
package app.service;

import android.content.Context;
import android.content.Intent;

/**
 * Starts a service in the foreground.
 */
public class ServiceStarter {
    public static android.content.ComponentName startForegroundService(
            Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
