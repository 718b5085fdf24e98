/*
 * Robolectric tests of timer slots and the start modes they drive. Each slot is saved as a TIMER_n
 * string of start, end, enabled, override and color. The tests cover the editor dialog that saves
 * a slot and the pair of daily alarms AppUtils schedules for each slot. They also cover the start,
 * stop, boot and pause receivers, and the START_MODE values MainActivity acts on: AUTO, ALARM,
 * TOGGLE, SETTINGS and INTERNAL. The helpers build slot strings relative to the current time,
 * drain the main looper, take the last started service, and catch System.exit so the pause path
 * can run inside the test.
 */
package com.meldatia.app.bluefpro;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Calendar;
import java.util.List;

import ui.AppUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    Application app;
    SharedPreferences prefs;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The alarm shadow lets tests list, count and fire what the app schedules.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** A slot string from start to end, each given in minutes from now. */
    static String slot(int startMinutes, int endMinutes, boolean enabled, boolean override, int color) {
        // Fields are start, end, Y/N enabled, Y/N override and color index; at 14:05, slot(0, 60,
        // true, true, 9) gives "DEF:14:5,DEF:15:5,Y,Y,9".
        return time(startMinutes) + "," + time(endMinutes) + "," + (enabled ? "Y" : "N") + ","
                + (override ? "Y" : "N") + "," + color;
    }

    static String time(int minutesFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesFromNow);
        // Calendar.add wraps across midnight, so -120 at 01:00 gives "DEF:23:0"; minutes are not
        // zero-padded, which matches the "DEF:22:5" form the slot parser reads.
        return "DEF:" + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    /** Runs code that ends the process, stopping its System.exit. */
    static void stopExit(Runnable code) {
        SecurityManager before = System.getSecurityManager();
        // This manager lets every permission check pass and blocks only exit, by throwing.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            code.run();
            // fail throws an AssertionError, which the catch below does not take, so code that
            // never exits fails the test.
            fail("System.exit was not called");
        } catch (SecurityException expected) {
        } finally {
            // The earlier manager is restored even when the code throws something else.
            System.setSecurityManager(before);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(AlertDialog dialog, int which) {
        // Drains the looper after the click so that work posted by the button's listener, such as
        // a reopened dialog, has run.
        dialog.getButton(which).performClick();
        idle();
    }

    MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    MainActivity startMode(String mode, Intent extras) {
        Intent intent = extras.setClass(app, MainActivity.class).putExtra("START_MODE", mode);
        // Only create() is driven: each mode is expected to act, and usually finish, inside
        // onCreate.
        return Robolectric.buildActivity(MainActivity.class, intent).create().get();
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    static Intent lastServiceIntent() {
        Intent intent = null;
        // Empties Robolectric's queue of started services and returns the last one, or null if
        // none started; later calls therefore see only new starts.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            intent = next;
        }
        return intent;
    }

    int alarmCode(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The request code tells which slot and which edge (start or stop) an alarm belongs to.
        return shadowOf(alarm.operation).getRequestCode();
    }

    @Test
    public void editorSavesASlotAndSchedulesItsTwoDailyAlarms() {
        MainActivity main = launch();
        main.timerText.performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists four slots; item 1 opens the editor for slot 1.
        assertEquals(4, shadowOf(chooser).getItems().length);
        shadowOf(chooser).clickOnItem(1);

        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(editor).getView();
        TextView from = view.findViewById(R.id.txtFrom), to = view.findViewById(R.id.txtTo);
        // A new slot defaults to 18:00 to 06:00, kept in the views' tags.
        assertEquals("DEF:18:0", from.getTag());
        assertEquals("DEF:6:0", to.getTag());
        GridView grid = view.findViewById(R.id.gridFilter);
        assertEquals(View.GONE, grid.getVisibility());
        ((CheckBox) view.findViewById(R.id.chkOverride)).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The color grid is shown only once override is checked; position 7 becomes the color
        // index in the saved string.
        grid.performItemClick(null, 7, 0);

        from.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(picker).getIs24HourView());
        TextView title = picker.findViewById(R.id.txtAutoTitle);
        assertTrue(title.isShown());
        assertEquals(main.timerOnLabel, title.getText().toString());
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("DEF:7:30", from.getTag());

        click(editor, DialogInterface.BUTTON_POSITIVE);
        // The saved string is the picked start 7:30, the default end 6:00, enabled, override on,
        // and color 7.
        assertEquals("DEF:7:30,DEF:6:0,Y,Y,7", prefs.getString("TIMER_1", null));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : set) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            // Each repeating alarm must fall within the next day; the minute of slack allows for
            // times rounded to whole minutes.
            assertTrue(alarm.triggerAtTime >= now - 60_000 && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
            // Slot 1's two codes are 666778 and 666878, one and one hundred above the 666777 start
            // code that slot 0 uses below.
            assertTrue(alarmCode(alarm) == 666778 || alarmCode(alarm) == 666878);
        }
        assertTrue(main.timerText.getText().toString().contains(main.timerOnLabel));
    }

    @Test
    public void equalStartAndEndToastAndReopenTheEditor() {
        MainActivity main = launch();
        MainActivity.showTimerDialog(main, 0);
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        View view = shadowOf(editor).getView();
        // Setting the end to the default start of 18:00 makes both times equal, which must be
        // rejected.
        main.bindTime(view.findViewById(R.id.txtTo), new ui.TimeOfDay("DEF", 18, 0));
        click(editor, DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.start_and_stop_time), ShadowToast.getTextOfLatestToast());
        // The rejected slot is not saved.
        assertFalse(prefs.contains("TIMER_0"));
        boolean editorShown = false;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // The editor comes back as a new dialog, recognised by its txtFrom view.
            editorShown |= d != editor && d.isShowing() && d.findViewById(R.id.txtFrom) != null;
        }
        assertTrue(editorShown);
    }

    @Test
    public void deleteRemovesTheSlotAndCancelsItsAlarms() {
        // Stored before launch, so launching is expected to schedule this slot's two alarms.
        prefs.edit().putString("TIMER_2", "DEF:7:0,DEF:8:0,Y,N,0").commit();
        MainActivity main = launch();
        assertEquals(2, alarms.getScheduledAlarms().size());
        MainActivity.showTimerDialog(main, 2);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.contains("TIMER_2"));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertTrue(main.timersCleared);
    }

    @Test
    public void deleteAllAfterConfirmationClearsEverySlot() {
        for (int i = 0; i < 4; i++) {
            prefs.edit().putString("TIMER_" + i, "DEF:7:0,DEF:8:" + i + ",Y,N,0").commit();
        }
        MainActivity main = launch();
        main.showTimerChooser();
        // The chooser's negative button asks to delete all; the confirm dialog's negative button
        // carries it out.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.delete_timers), shadowOf(confirm).getMessage().toString());
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        for (int i = 0; i < 4; i++) {
            assertFalse(prefs.contains("TIMER_" + i));
        }
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(main.getString(R.string.timer_off), main.timerText.getText().toString());
    }

    @Test
    public void slotStringRoundTripsAndReadsEmptyTimesAndFlags() {
        String text = "DEF:7:30,DEF:22:5,Y,N,11";
        TimeSlotInfo slot = new TimeSlotInfo(text);
        assertEquals(text, slot.toString());
        assertEquals(22, slot.getTiTo().hour);
        assertEquals(5, slot.getTiTo().minute);
        assertTrue(slot.isActive());
        assertFalse(slot.isOverride());
        assertEquals(11, slot.getColorIndex());

        // Empty times parse to null, and any override text other than Y reads as false, so "x" is
        // written back as N.
        TimeSlotInfo empty = new TimeSlotInfo(",,N,x,0");
        assertNull(empty.getTiFrom());
        assertNull(empty.getTiTo());
        assertFalse(empty.isActive());
        assertFalse(empty.isOverride());
        assertEquals(",,N,N,0", empty.toString());
    }

    @Test
    public void alarmTimesAlreadyPastMoveToTomorrow() {
        // The start was two hours ago, so its alarm has to move to tomorrow yet stay within a day
        // from now.
        prefs.edit().putString("TIMER_0", slot(-120, 120, true, false, 0)).commit();
        AppUtils.scheduleTimer(prefs, app, 0);
        long now = System.currentTimeMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(alarm.triggerAtTime > now);
            assertTrue(alarm.triggerAtTime < now + AlarmManager.INTERVAL_DAY);
        }
        prefs.edit().putString("TIMER_0", slot(-120, 120, false, false, 0)).commit();
        AppUtils.scheduleTimer(prefs, app, 0);
        // Rescheduling a disabled slot leaves no alarms, so the two set above are cancelled.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void startAlarmOnTimeTurnsTheFilterOnInAlarmModeWithTheOverride() {
        // A start time of now makes the 666777 start alarm on time.
        prefs.edit().putBoolean("FILTER_ON", false).putString("TIMER_0", slot(0, 60, true, true, 9)).commit();
        AppUtils.scheduleTimer(prefs, app, 0);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarmCode(alarm) == 666777) {
                alarms.fireAlarm(alarm);
            }
        }
        idle();
        assertTrue(prefs.getBoolean("FILTER_ON", false));
        Intent started = nextActivity();
        assertEquals("ALARM", started.getStringExtra("START_MODE"));
        assertEquals(9, started.getIntExtra("OVERRIDE_COLOR_INDEX", -2));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(lock);
        // The wake lock exists and is released before the receiver's work ends.
        assertFalse(lock.isHeld());
    }

    Intent alarm(String slot) {
        Intent intent = new Intent();
        if (slot != null) {
            intent.putExtra("TIMESLOT_INFO", slot);
        }
        return intent;
    }

    @Test
    public void receiversStartAutoModeWhenLateAndNothingForDisabledOrMissingSlots() {
        // The start is two hours ahead, so the receiver is not on time and falls back to AUTO mode
        // instead of ALARM; the stop receiver also turns the filter off.
        new AlarmStartReceiver().onReceive(app, alarm(slot(120, 180, true, true, 9)));
        assertEquals("AUTO", nextActivity().getStringExtra("START_MODE"));
        new AlarmStopReceiver().onReceive(app, alarm(slot(120, 180, true, true, 9)));
        assertFalse(prefs.getBoolean("FILTER_ON", true));
        assertEquals("AUTO", nextActivity().getStringExtra("START_MODE"));

        // A disabled slot starts nothing.
        new AlarmStartReceiver().onReceive(app, alarm(slot(0, 60, false, true, 9)));
        assertNull(nextActivity());
        // With no slot extra, stop turns the filter off and start turns it on, and neither starts
        // an activity.
        new AlarmStopReceiver().onReceive(app, alarm(null));
        assertFalse(prefs.getBoolean("FILTER_ON", true));
        new AlarmStartReceiver().onReceive(app, alarm(null));
        assertTrue(prefs.getBoolean("FILTER_ON", false));
        assertNull(nextActivity());
    }

    @Test
    public void stopAlarmOnTimeTurnsTheFilterOffInAlarmModeWithoutOverride() {
        // An end time of now counts as on time: ALARM mode with override -1.
        new AlarmStopReceiver().onReceive(app, alarm(slot(-60, 0, true, true, 9)));
        assertFalse(prefs.getBoolean("FILTER_ON", true));
        Intent started = nextActivity();
        assertEquals("ALARM", started.getStringExtra("START_MODE"));
        assertEquals(-1, started.getIntExtra("OVERRIDE_COLOR_INDEX", -2));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void autoModeFollowsTheActiveWindowAcrossMidnightAndFinishes() {
        // The cases are a window around now, a window that wraps past midnight and holds now (from
        // -60 to -120+1440 minutes), a wrapping window that does not hold now, a future window and
        // a disabled slot. TIMER_1 is a future window that must not turn the filter on.
        String[] slots = {slot(-60, 60, true, true, 3), slot(-60, -120, true, true, 3),
                slot(60, -60, true, true, 3), slot(60, 120, true, true, 3), slot(-60, 60, false, true, 3)};
        boolean[] on = {true, true, false, false, false};
        for (int i = 0; i < slots.length; i++) {
            // FILTER_ON starts at the opposite of the expected result, so each assert shows AUTO
            // mode set it.
            prefs.edit().putBoolean("FILTER_ON", !on[i]).putInt("OVERRIDE_COLOR_INDEX", -1)
                    .putString("TIMER_0", slots[i]).putString("TIMER_1", slot(1, 2, true, false, 0)).commit();
            MainActivity main = startMode("AUTO", new Intent());
            assertTrue(main.isFinishing());
            assertEquals(slots[i], on[i], prefs.getBoolean("FILTER_ON", !on[i]));
            // The slot's override color 3 is stored only while the filter is on; otherwise it is
            // -1.
            assertEquals(on[i] ? 3 : -1, prefs.getInt("OVERRIDE_COLOR_INDEX", -2));
            assertNotNull(lastServiceIntent());
        }
    }

    @Test
    public void alarmModeStoresTheOverrideAndToggleModeFlipsTheFilter() {
        MainActivity main = startMode("ALARM", new Intent().putExtra("OVERRIDE_COLOR_INDEX", 0));
        assertTrue(main.isFinishing());
        assertEquals(0, prefs.getInt("OVERRIDE_COLOR_INDEX", -1));
        // The test pins override index 0 to this stored filter color.
        assertEquals(android.graphics.Color.argb(89, 0xCB, 0xC0, 0xB5), prefs.getInt("FILTER_COLOR", 0));

        startMode("TOGGLE", new Intent());
        assertFalse(prefs.getBoolean("FILTER_ON", true));
        // Turning the filter off through TOGGLE is expected to store 0 as FILTER_COLOR.
        assertEquals(0, prefs.getInt("FILTER_COLOR", -1));
        startMode("TOGGLE", new Intent());
        assertTrue(prefs.getBoolean("FILTER_ON", false));
        assertNotNull(lastServiceIntent());
    }

    @Test
    public void settingsModeUpdatesTheServiceAndFinishes() {
        MainActivity main = startMode("SETTINGS", new Intent());
        assertTrue(main.isFinishing());
        assertEquals(FilterService.class.getName(), lastServiceIntent().getComponent().getClassName());
    }

    @Test
    public void afterExitTimerModesDoNothingWithoutPauseAndInternalSkipsTimers() {
        // EXIT_APP without PAUSE_MODE: AUTO and ALARM must then leave the filter, the override and
        // the service alone, even with slot 0 active.
        prefs.edit().putBoolean("EXIT_APP", true).putBoolean("FILTER_ON", false)
                .putString("TIMER_0", slot(-60, 60, true, false, 0)).commit();
        startMode("AUTO", new Intent());
        startMode("ALARM", new Intent().putExtra("OVERRIDE_COLOR_INDEX", 2));
        assertFalse(prefs.getBoolean("FILTER_ON", true));
        assertFalse(prefs.contains("OVERRIDE_COLOR_INDEX"));
        assertNull(lastServiceIntent());

        // INTERNAL keeps the screen open, clears EXIT_APP and does not apply the active slot.
        MainActivity internal = startMode("INTERNAL", new Intent());
        assertFalse(internal.isFinishing());
        assertFalse(prefs.getBoolean("FILTER_ON", true));
        assertFalse(prefs.getBoolean("EXIT_APP", true));

        prefs.edit().putBoolean("EXIT_APP", true).commit();
        // A plain launcher start after exit is expected to turn the filter on here.
        launch();
        assertTrue(prefs.getBoolean("FILTER_ON", false));
    }

    @Test
    public void bootReschedulesAndStartsAutoModeUnlessAutoStartIsOff() {
        prefs.edit().putString("TIMER_3", "DEF:7:0,DEF:8:0,Y,N,0").commit();
        // The boot broadcast must reach the app's own receiver, which reschedules slot 3's two
        // alarms and starts AUTO mode under a wake lock it then releases.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals("AUTO", nextActivity().getStringExtra("START_MODE"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The alarms from the first boot are cleared first, so the count below shows that boot
        // with AUTO_START off schedules nothing.
        AppUtils.cancelTimer(app, 3);
        prefs.edit().putBoolean("AUTO_START", false).commit();
        new MyBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertNull(nextActivity());

        // The boot receiver also handles this SETTINGS action by opening the main screen in
        // INTERNAL mode.
        new MyBootReceiver().onReceive(app, new Intent("com.meldatia.app.bluefpro.SETTINGS"));
        assertEquals("INTERNAL", nextActivity().getStringExtra("START_MODE"));
    }

    @Test
    public void pauseExitsAndItsAlarmResumesInAutoMode() {
        // exitApp sets EXIT_APP and PAUSE_MODE, stops FilterService and sets a one-shot resume
        // alarm 300000 ms (5 minutes) ahead, checked here within 5 s.
        stopExit(() -> AppUtils.exitApp(app, prefs));
        assertTrue(prefs.getBoolean("EXIT_APP", false));
        assertTrue(prefs.getBoolean("PAUSE_MODE", false));
        assertEquals(FilterService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm resume = alarms.peekNextScheduledAlarm();
        assertEquals(0, resume.interval);
        assertEquals(System.currentTimeMillis() + 5 * 60 * 1000, resume.triggerAtTime, 5000);

        alarms.fireAlarm(resume);
        idle();
        // Firing the resume alarm starts AUTO mode.
        assertEquals("AUTO", nextActivity().getStringExtra("START_MODE"));

        prefs.edit().putString("TIMER_0", slot(-60, 60, true, false, 0)).putBoolean("FILTER_ON", false).commit();
        // With pause set, AUTO mode acts on the active slot after all, clearing PAUSE_MODE and
        // turning the filter on.
        startMode("AUTO", new Intent());
        assertFalse(prefs.getBoolean("PAUSE_MODE", true));
        assertTrue(prefs.getBoolean("FILTER_ON", false));

        // Once PAUSE_MODE is cleared, the pause receiver starts nothing.
        new PauseAlarmReceiver().onReceive(app, new Intent());
        assertNull(nextActivity());
    }
}
