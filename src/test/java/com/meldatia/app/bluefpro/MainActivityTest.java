/*
 * Robolectric tests that launch MainActivity through the package's launch intent and check how its
 * controls write shared preferences, call system settings and start FilterService. setUp grants
 * the overlay permission by default; the tests that revoke it check the click guard, the
 * explanation dialog and the permission requests with codes 101 and 100. runService replays the
 * latest service-start intent into a new FilterService, so assertions see the overlay that the
 * app's last command would produce. Several helpers come from TimerTest: idle, click, slot,
 * stopExit and lastServiceIntent.
 */
package com.meldatia.app.bluefpro;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ui.ColorGridAdapter;

import static com.meldatia.app.bluefpro.TimerTest.lastServiceIntent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    Application app;
    SharedPreferences prefs;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Most tests need the overlay permission for the service to be started at all. Tests that
        // check the denied path turn it off again.
        ShadowSettings.setCanDrawOverlays(true);
        FilterService.previewView = null;
        FilterService.widgetView = null;
    }

    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume. TimerTest.idle then lets
        // work posted during launch finish.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TimerTest.idle();
        return controller.get();
    }

    /** The service as the last start intent that the app sent makes it. */
    FilterService runService() {
        Intent intent = lastServiceIntent();
        // Fails if the app's last started service was anything other than FilterService.
        assertEquals(FilterService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(FilterService.class, intent).create().startCommand(0, 1).get();
    }

    static int swatchColor(View swatch) {
        // The swatch's background is a GradientDrawable, and its default state colour is the one
        // shown.
        return ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void opensWithItsViewsBoundAndStartsTheService() {
        // With one timer slot stored, launch must schedule two alarms and show the on label in the
        // timer text.
        prefs.edit().putString("TIMER_0", "DEF:18:0,DEF:6:0,Y,N,0").commit();
        MainActivity main = launch();

        assertTrue(main.filterToggle.isChecked());
        assertSame(main.filterToggle, main.getActionBar().getCustomView());
        assertEquals(12, main.filterGrid.getAdapter().getCount());
        assertEquals(6, main.filterGrid.getNumColumns());
        // The opacity slider is offset by 5 from the percent it stands for: the default 35% shows
        // as progress 30 on a 0 to 75 bar, so percents run from 5 to 80.
        assertEquals(75, main.opacitySeekBar.getMax());
        assertEquals(35 - 5, main.opacitySeekBar.getProgress());
        // The brightness bar runs 0 to 254, and the value written is progress + 1, so brightness
        // runs from 1 to 255.
        assertEquals(254, main.brightnessSeek.getMax());
        assertTrue(main.widgetBox.isChecked());
        assertFalse(main.previewBox.isChecked());
        assertNotNull(main.autoBrightBox);
        assertTrue(main.timerText.getText().toString().contains(main.timerOnLabel));
        assertEquals(View.GONE, main.findViewById(R.id.clickGuard).getVisibility());
        assertEquals(2, shadowOf(main.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());

        // The default colour 7F3300 at 35% opacity has alpha 255 * 35 / 100 = 89 in integer
        // division, and the service paints that same colour.
        assertEquals(Color.argb(255 * 35 / 100, 0x7F, 0x33, 0x00), prefs.getInt("FILTER_COLOR", 0));
        assertEquals(Color.argb(89, 0x7F, 0x33, 0x00), ((ColorDrawable) runService().previewView.getBackground()).getColor());
    }

    @Test
    public void withoutOverlayPermissionGuardsThenExplainsAndOpensTheOverlayScreen() {
        // Without the permission the click guard covers the screen and no service starts. After
        // two seconds a dialog explains the need and the guard is removed.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.clickGuard).getVisibility());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_required), shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, main.findViewById(R.id.clickGuard).getVisibility());

        TimerTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The dialog's OK asks for the overlay permission screen with request code 101.
        assertEquals(101, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
    }

    @Test
    public void filterToggleSavesStateAndHidesOrShowsTheOverlay() {
        MainActivity main = launch();
        // Turning the filter off saves FILTER_ON false and a FILTER_COLOR of 0, and the overlay is
        // hidden.
        main.filterToggle.performClick();
        assertFalse(prefs.getBoolean("FILTER_ON", true));
        assertEquals(0, prefs.getInt("FILTER_COLOR", -1));
        assertEquals(View.GONE, runService().previewView.getVisibility());

        main.filterToggle.performClick();
        assertTrue(prefs.getBoolean("FILTER_ON", false));
        assertEquals(View.VISIBLE, runService().previewView.getVisibility());
    }

    @Test
    public void gridTapSelectsTheColourWithItsOpacity() {
        // With ALPHA_0 at 60, picking colour 0 gives alpha 255 * 60 / 100 = 153 on CBC0B5, and the
        // slider moves to 60 - 5 = 55.
        prefs.edit().putInt("ALPHA_0", 60).commit();
        MainActivity main = launch();
        main.filterGrid.performItemClick(null, 0, 0);

        assertEquals(0, prefs.getInt("COLOR_INDEX", -1));
        assertEquals(Color.argb(255 * 60 / 100, 0xCB, 0xC0, 0xB5), prefs.getInt("FILTER_COLOR", 0));
        assertEquals(0, ((ColorGridAdapter) main.filterGrid.getAdapter()).selected);
        assertEquals(55, main.opacitySeekBar.getProgress());
        FilterService service = runService();
        assertEquals(prefs.getInt("FILTER_COLOR", 0), ((ColorDrawable) service.previewView.getBackground()).getColor());
    }

    @Test
    public void opacitySliderSavesAlphaForTheColour() {
        MainActivity main = launch();
        // Progress 45 saves 45 + 5 = 50 under ALPHA_4, the alpha for the default index 4. The
        // alpha becomes 255 * 50 / 100 = 127, and the service is sent only a colour update.
        main.opacitySeekBar.setProgress(45);
        assertEquals(50, prefs.getInt("ALPHA_4", 0));
        assertEquals(Color.argb(127, 0x7F, 0x33, 0x00), prefs.getInt("FILTER_COLOR", 0));
        assertTrue(lastServiceIntent().getBooleanExtra("UPDATE_COLOR", false));
    }

    AlertDialog openPicker(MainActivity main, int index) {
        // A long press on a grid item selects that colour index and opens the colour picker for
        // it.
        main.filterGrid.getOnItemLongClickListener().onItemLongClick(main.filterGrid, null, index, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void colourPickerKeepsSlidersHexAndSwatchInStepAndSavesTheColour() {
        MainActivity main = launch();
        AlertDialog dialog = openPicker(main, 3);
        assertEquals(3, prefs.getInt("COLOR_INDEX", -1));
        ui.ColorPicker picker = main.colorDialog;
        assertEquals(255, picker.redBar.getProgress());
        assertEquals("FF0000", picker.hexInput.getText().toString());

        // Green 128 is 0x80, so the hex becomes FF8000 and the label reads (255, 128, 0).
        picker.greenBar.setProgress(128);
        assertEquals("FF8000", picker.hexInput.getText().toString());
        assertEquals("(255, 128, 0)", picker.label.getText().toString().trim());
        assertEquals(Color.rgb(255, 128, 0), swatchColor(picker.colorView));

        // The picker's clickGuard view is the hex label: tapping it hides the label and enables
        // typing.
        View hexLabel = picker.preview.findViewById(R.id.clickGuard);
        hexLabel.performClick();
        assertEquals(View.GONE, hexLabel.getVisibility());
        assertTrue(picker.hexInput.isEnabled());
        picker.hexInput.getText().replace(0, picker.hexInput.length(), "#0f"); // typed: the field drops the #
        picker.hexInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Typed digits fill from the left and the rest is zero-filled: "0f" becomes 0F0000, so red
        // is 15 and green is 0.
        assertEquals("0F0000", picker.hexInput.getText().toString());
        assertEquals(0, picker.greenBar.getProgress());
        assertEquals(15, picker.redBar.getProgress());
        assertFalse(picker.hexInput.isEnabled());

        // OK saves the colour in lowercase with a leading # under FILTER_3 and in the grid.
        TimerTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("#0f0000", prefs.getString("FILTER_3", null));
        assertEquals("#0f0000", ((ColorGridAdapter) main.filterGrid.getAdapter()).colors[3]);

        dialog = openPicker(main, 3);
        assertEquals(15, main.colorDialog.redBar.getProgress());
        // The neutral button removes the saved colour, so the slot falls back to its default
        // FF0000.
        TimerTest.click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(prefs.contains("FILTER_3"));
        assertEquals("#FF0000", ((ColorGridAdapter) main.filterGrid.getAdapter()).colors[3]);
    }

    @Test
    public void emptyHexInputOnlyClosesTheField() {
        MainActivity main = launch();
        openPicker(main, 1);
        ui.ColorPicker picker = main.colorDialog;
        picker.preview.findViewById(R.id.clickGuard).performClick();
        picker.hexInput.setText("");
        picker.hexInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // An empty entry brings back the current colour, yellow for index 1, and closes the field
        // without saving anything.
        assertEquals("FFFF00", picker.hexInput.getText().toString());
        assertFalse(picker.hexInput.isEnabled());
    }

    static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // The drag runs at mid height, from down through move to up over 100 ms.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }

    void denyWriteSettings() {
        // Marks WRITE_SETTINGS as errored for this app, which the activity treats as not allowed
        // to write system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void brightnessSliderWritesSystemAndWindowAndAsksWriteSettingsOnce() throws Exception {
        MainActivity main = launch();
        SeekBar seek = main.brightnessSeek;
        denyWriteSettings();
        // The first drag asks for write-settings access with request code 100, and the second drag
        // does not ask again.
        drag(seek, seek.getWidth() / 4f, seek.getWidth() / 2f);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        drag(seek, seek.getWidth() / 2f, seek.getWidth() / 4f);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        int progress = seek.getProgress();
        // System brightness is progress + 1, the window gets the same value over 255, and
        // BRIGHTNESS_4 keeps the raw progress for the current colour index.
        assertEquals(progress + 1, Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals((progress + 1) / 255f, main.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals(progress, prefs.getInt("BRIGHTNESS_4", -1));

        // Each click flips the system brightness mode between automatic (1) and manual (0).
        main.autoBrightBox.performClick();
        assertEquals(1, Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        main.autoBrightBox.performClick();
        assertEquals(0, Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void widgetBoxFlipsTheWidget() {
        MainActivity main = launch();
        // The box flips SHOW_WIDGET, and the service hides or shows the widget to match.
        main.widgetBox.performClick();
        assertFalse(prefs.getBoolean("SHOW_WIDGET", true));
        assertFalse(main.widgetBox.isChecked());
        assertEquals(View.GONE, runService().widgetView.getVisibility());

        main.widgetBox.performClick();
        assertTrue(main.widgetBox.isChecked());
        assertEquals(View.VISIBLE, runService().widgetView.getVisibility());
    }

    @Test
    public void previewBoxShowsTheHalfScreenImageWhileTheScreenShows() {
        MainActivity main = launch();
        // The preview box sets both half-screen flags, so the service shows the diagonal image
        // with a colour filter.
        main.previewBox.performClick();
        assertTrue(prefs.getBoolean("ALLOW_HALF_SCREEN", false));
        assertTrue(prefs.getBoolean("HALF_SCREEN", false));
        FilterService service = runService();
        assertEquals(R.drawable.diag, shadowOf(service.previewView.getDrawable()).getCreatedFromResId());
        assertNotNull(service.previewView.getColorFilter());

        // Pausing the activity clears HALF_SCREEN, and replaying the last intent removes the image
        // while keeping the filter colour.
        controller.pause();
        assertFalse(prefs.getBoolean("HALF_SCREEN", true));
        service.onStartCommand(lastServiceIntent(), 0, 2);
        assertNull(service.previewView.getDrawable());
        assertEquals(prefs.getInt("FILTER_COLOR", 0), ((ColorDrawable) service.previewView.getBackground()).getColor());
    }

    @Test
    public void backAppliesTheActiveTimerAfterTimersWereClearedAndFinishes() {
        MainActivity main = launch();
        // With timersCleared set, back applies the active TIMER_2 slot: the filter turns on,
        // override colour index 5 is set, half screen is turned off, and the activity finishes.
        prefs.edit().putString("TIMER_2", TimerTest.slot(-60, 60, true, true, 5)).putBoolean("FILTER_ON", false).commit();
        main.timersCleared = true;
        main.onBackPressed();
        assertTrue(prefs.getBoolean("FILTER_ON", false));
        assertEquals(5, prefs.getInt("OVERRIDE_COLOR_INDEX", -1));
        assertFalse(prefs.getBoolean("HALF_SCREEN", true));
        assertTrue(main.isFinishing());
    }

    @Test
    public void permissionResultsToastWhenDeniedAndStartTheServiceWhenGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity main = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TimerTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();

        // A denied overlay result shows the no_filter_permission toast and starts no service.
        shadowOf(main).receiveResult(request.intent, 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.no_filter_permission), ShadowToast.getTextOfLatestToast());
        assertNull(lastServiceIntent());

        main.requestOverlayPermission();
        request = shadowOf(main).getNextStartedActivityForResult();
        ShadowSettings.setCanDrawOverlays(true);
        denyWriteSettings();
        // Once the permission is granted, the service starts and write-settings access is asked
        // for next; denying that shows the no_settings_permission toast.
        shadowOf(main).receiveResult(request.intent, 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(lastServiceIntent());
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);

        shadowOf(main).receiveResult(request.intent, 0, null);
        assertEquals(main.getString(R.string.no_settings_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldWidgetSettingIsMigrated() {
        // Old WIDGET_TYPE values map this way: 0 becomes small and hidden, 1 small and shown, 2
        // large and shown. The old key is removed each time.
        int[] types = {0, 1, 2};
        String[] sizes = {"small", "small", "large"};
        boolean[] shown = {false, true, true};
        for (int i = 0; i < 3; i++) {
            prefs.edit().putInt("WIDGET_TYPE", types[i]).commit();
            launch();
            assertEquals(sizes[i], prefs.getString("WIDGET_SIZE", null));
            assertEquals(shown[i], prefs.getBoolean("SHOW_WIDGET", !shown[i]));
            assertFalse(prefs.contains("WIDGET_TYPE"));
        }
    }

    @Test
    public void xiaomiPhonesGetTheAutoStartPromptOnceAndItsOkOpensTheSettings() {
        // On this manufacturer the auto-start dialog appears, and its OK opens the security
        // center's auto-start screen.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity main = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.add_to_auto_start), shadowOf(dialog).getTitle().toString());
        TimerTest.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.miui.securitycenter", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());

        // Resetting makes a null below mean that the second launch showed no dialog.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherPhonesNeverGetTheAutoStartPrompt() {
        // On other phones no prompt appears, yet XIAOMI_FIX is still set.
        ShadowBuild.setManufacturer("Google");
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs.getBoolean("XIAOMI_FIX", false));
    }
}
