package com.meldatia.app.bluefpro;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.service.ServiceStarter;
import ui.AppUtils;
import ui.AutoStartListener;
import ui.ColorGridAdapter;
import ui.ColorPicker;
import ui.GridItemClickListener;
import ui.GridVisibilityListener;
import ui.HexInputClickListener;
import ui.MainDismissListener;
import ui.TimeOfDay;
import ui.TimerRemoveListener;
import ui.TimerSaveListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * MainActivity is the configuration UI.
 * <p>
 * It presents the filter toggle, the color grid, the opacity slider, timer shortcuts,
 * the brightness slider, the preview toggle, and widget visibility.
 * Settings are persisted in SharedPreferences and the overlay service is
 * updated through intents.
 * <p>
 * When MainActivity is launched with a START_MODE extra of AUTO, ALARM, TOGGLE or
 * SETTINGS it only applies state and finishes without building the UI.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity {

    public Context context = this;

    public String[] filterColors = {
            "#CBC0B5",
            "#FFFF00",
            "#000000",
            "#FF0000",
            "#7F3300",
            "#AAFF00",
            "#FF9933",
            "#FF7FB6",
            "#448800",
            "#A0A000",
            "#C96600",
            "#666600",
    };

    public SeekBar opacitySeekBar, brightnessSeek;
    public GridView filterGrid;
    public CheckBox widgetBox, previewBox, autoBrightBox;
    public TextView timerText;
    public ToggleButton filterToggle;

    public boolean filterOn, exitApp, internalStart;

    public int originalBrightness, alpha, colorIndex;
    public String filterColor;

    public SharedPreferences prefs;
    public String defaultTime = "DEF";
    public String timerOnLabel, timerOffLabel;

    public boolean overlayBlocked = false;  // True if no permission
    public boolean overlayRequested = false; // True if request sent but not processed yet
    public boolean settingsRequested = false; // True if settings request sent but not processed yet
    public boolean settingsOpened = false;
    public boolean halfScreenAllowed = false;
    public boolean timersCleared = false;

    public ColorPicker colorDialog;

    /**
     * Computes filter color from stored base color and alpha.
     *
     * @param baseHex hex string from prefs (e.g. "#FFFF00")
     * @param alphaPercent integer opacity in percent
     * @return ARGB color int, or 0 when the filter is off
     */
    public final int computeFilterColor(String baseHex, int alphaPercent) {
        // When the filter is off, the result is fully transparent whatever color and opacity are
        // stored.
        if (!filterOn) {
            return Color.TRANSPARENT;
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse; this
        // method does not catch it.
        int baseColor = Color.parseColor(baseHex);
        // Percent is scaled to 0..255 with integer division, so 35% gives 255 * 35 / 100 = 89 and
        // 80% gives 204.
        int a = (255 * alphaPercent) / 100;
        return Color.argb(a, Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    /**
     * Loads persisted configuration into activity fields using safe defaults.
     * A timer color override takes precedence over the selected color.
     */
    public final void loadSettings() {
        // Load current state from prefs
        filterOn = prefs.getBoolean("FILTER_ON", true);
        int overrideColor = prefs.getInt("OVERRIDE_COLOR_INDEX", -1);
        // Any index of 0 or more counts as a timer override; -1 means none.
        if (overrideColor > -1) {
            // Timer color is active
            colorIndex = overrideColor;
        } else {
            // Normal behavior
            colorIndex = prefs.getInt("COLOR_INDEX", 4);
        }
        // Opacity and color follow the active index, so a timer override also brings that color's
        // saved opacity.
        alpha = getAlpha(colorIndex);
        filterColor = getFilterColor(colorIndex);
    }

    /**
     * Selects a color index and updates preview/service accordingly.
     * @param colorIndex index into filterColors
     */
    public void selectColor(int colorIndex) {
        this.colorIndex = colorIndex;
        filterColor = getFilterColor(this.colorIndex);
        putIntPref(this, "COLOR_INDEX", this.colorIndex);

        ColorGridAdapter colorGridAdapter = (ColorGridAdapter) filterGrid.getAdapter();
        colorGridAdapter.selected = this.colorIndex;
        colorGridAdapter.notifyDataSetChanged();

        alpha = getAlpha(this.colorIndex);
        // If the progress changes here, the opacity listener also runs. It re-saves ALPHA_ for
        // this index and refreshes the service before the call below does so again.
        opacitySeekBar.setProgress(alpha - 5);
        refreshFilterService();
    }

    /**
     * Applies the toggle state and refreshes the overlay service.
     * @param view the clicked view
     */
    public void toggleFilterClicked(View view) {
        if (view != null)
            timersCleared = false;   // If manual click, forget timer overrides
        filterOn = filterToggle.isChecked();
        AppUtils.updateToggle(filterToggle);

        // Save active state
        putBooleanPref("FILTER_ON", filterOn);

        updateFilterService();
    }

    /**
     * Computes and persists the alpha-blended color integer, then starts the
     * overlay service if overlay permission is granted.
     */
    public final void updateFilterService() {
        // Compute filter color and save on device
        int filterColor = computeFilterColor(this.filterColor, alpha);
        // commit() finishes the write before returning, so FILTER_COLOR is stored even when
        // overlay permission is missing and before any service intent is sent.
        putIntPref(this, "FILTER_COLOR", filterColor);

        // Run service if allowed
        if (requestOverlayPermission()) {
            Intent serviceIntent = new Intent(context, FilterService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 on, the service is started through the foreground-service path;
                // older levels use a plain start.
                ServiceStarter.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * Clears any timer color override, saves the current color and asks the
     * service to update its color.
     */
    public final void refreshFilterService() {
        // Any manual change of color or opacity ends a timer color override, so loadSettings falls
        // back to COLOR_INDEX afterwards.
        putIntPref(this, "OVERRIDE_COLOR_INDEX", -1);
        int filterColor = computeFilterColor(this.filterColor, alpha);
        putIntPref(this, "FILTER_COLOR", filterColor);

        Intent filterIntent = new Intent(getApplicationContext(), FilterService.class);
        filterIntent.putExtra("UPDATE_COLOR", true);
        startService(filterIntent);
    }

    /**
     * Opens the color picker for the selected color.
     * @param view the clicked view
     */
    public void editClicked(View view) {
        showColorPicker(colorIndex);
    }

    /**
     * Toggles widget visibility and synchronizes the checkbox state.
     * @param view the clicked view
     */
    public void widgetClicked(View view) {
        boolean showWidget = prefs.getBoolean("SHOW_WIDGET", true);
        putBooleanPref("SHOW_WIDGET", !showWidget);
        // The checkbox is synced from the stored value rather than from the click, so it always
        // matches what was saved.
        widgetBox.setChecked(prefs.getBoolean("SHOW_WIDGET", true));

        updateFilterService();
    }

    /**
     * Toggles system auto brightness and reapplies the current manual level.
     * @param view the clicked view
     */
    public void chkAutoBrightClicked(View view) {
        boolean autoBright = autoBrightBox.isChecked();
        try {
            // Mode value 1 selects automatic and 0 manual brightness. A failure to write is
            // ignored and the manual level below is still applied.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                    autoBright ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                            : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (Exception e) {}

        int bright = brightnessSeek.getProgress();
        setScreenBrightness(bright + 1);
    }

    /**
     * No-op used as an onClick handler for disabled controls.
     * @param view the clicked view
     */
    public void doNothing(View view) {}

    /**
     * Shows a short toast.
     * @param activity the activity to show it on
     * @param text the message
     */
    public static void showToast(MainActivity activity, CharSequence text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Persists a boolean preference and commits synchronously.
     * @param key shared preference key
     * @param value boolean value to store
     */
    public final void putBooleanPref(String key, Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Persists an integer preference and commits synchronously.
     * @param key shared preference key
     * @param value integer value to store
     */
    public static void putIntPref(MainActivity activity, String key, int value) {
        SharedPreferences.Editor editor = activity.prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public final void setScreenBrightness(int bright) {
        // Change system brightness and the brightness of our window; skipped if permission denied
        try {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, bright);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Maps the 0..255 level to the window's 0..1 range, e.g. 128 gives about 0.502. If the
            // system write above throws, the window is not changed either.
            float fBright = bright * 1.0f / 255; // Convert to float
            lp.screenBrightness = fBright;
            getWindow().setAttributes(lp);
        } catch (Exception e) {}
    }

    /**
     * Opens the system screen to grant overlay permission if it is missing.
     */
    @SuppressLint("ObsoleteSdkInt")
    public boolean requestOverlayPermission() {
        boolean canDraw = true;

        // Check API version
        if (Build.VERSION.SDK_INT >= 23) {

            // Check current permission
            canDraw = Settings.canDrawOverlays(this);
        }
        if (!canDraw) {
            // overlayRequested keeps the permission screen from opening again while a request is
            // pending. Every call in that time returns false, so no service start happens.
            if (!overlayRequested)
            {
                overlayRequested = true;
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 101);
            }
            return false;
        }

        // Return true if no need to ask for permission
        return true;
    }

    /**
     * Opens the system screen to grant write settings permission if it is missing.
     */
    @SuppressLint("ObsoleteSdkInt")
    public boolean requestWriteSettings() {

        // Check API version
        if (Build.VERSION.SDK_INT >= 23) {

            // Check current permission
            if (!Settings.System.canWrite(this)) {
                if (!settingsRequested) {
                    settingsRequested = true;
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 100);
                }
                return false;
            }
        }

        // Return true if no need to ask for permission
        return true;
    }

    /**
     * Receives the result of the system permission screens:
     * overlay permission and System.Settings permission
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 101) {

            // Both flags are cleared only inside this delayed task. Until it runs, overlay
            // requests stay suppressed and onResume/onPause still skip their service updates.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    overlayRequested = false;
                    overlayBlocked = false;
                    // Only reached on API 23 or later, because request 101 is sent only when
                    // canDrawOverlays reported false.
                    if (!Settings.canDrawOverlays(context))
                        Toast.makeText(MainActivity.this,
                                getString(R.string.no_filter_permission),
                                Toast.LENGTH_SHORT).show();
                    else {
                        // Ask for write settings permission as well
                        requestWriteSettings();

                        updateFilterService();
                    }
                }
            }, 1000); //  1000 ms = 1 sec

        } else if (requestCode == 100)
        {
             // Cleared at once, unlike the overlay flags, so the next brightness drag can ask
             // again if permission is still missing.
             settingsRequested = false;
            // Check current permission
            if (!Settings.System.canWrite(this)) {
                Toast.makeText(MainActivity.this,
                        getString(R.string.no_settings_permission),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Callback for back button.
     * If all timers were deleted, the active timer state is applied first before finishing.
     */
    @Override
    public void onBackPressed() {
        // Set only by the delete-all confirmation in the timer chooser. Any click on the filter
        // toggle resets it to false.
        if (timersCleared)
            applyActiveTimer();
        // Reloads settings, clears the half-screen preview and pushes the result to the service
        // before the activity ends.
        turnOffFilter(false);
        finish();
    }

    /**
     * Opens the timer selection dialog.
     * @param view the clicked view
     */
    public void txtTimerClicked(View view) {
        showTimerChooser();
    }

    /**
     * Shows the list of the 4 timer slots, with an option to delete all timers if any is set.
     */
    public final void showTimerChooser() {
        AlertDialog.Builder timerChooser =
                new AlertDialog.Builder(context)
                        .setIcon(R.drawable.clock)
                        .setTitle(R.string.select_time_slot);

        // There are always four slots, stored under TIMER_0 to TIMER_3; an empty string marks an
        // unset slot. The labels are numbered from 1.
        Spanned[] labels = new Spanned[Common.NUM_TIMER_SLOTS];
        for (int i = 0; i < Common.NUM_TIMER_SLOTS; i++)
        {
            String entry = prefs.getString("TIMER_" + i, "");

            // Display time and state
            String text = "";
            if (entry.equals(""))
                text = "<b>" + getString(R.string.timer) + " #" + (i + 1) + "</b>";
            else
            {
                TimeSlotInfo timeSlot = new TimeSlotInfo(entry);
                TimeOfDay startTime = timeSlot.getTiFrom(), endTime = timeSlot.getTiTo();
                text  = "<b>" + getString(R.string.timer) + " #" + (i + 1) + "</b>"
                        + (!timeSlot.isActive() ? " [" + getString(R.string.disabled) + "]" : "")
                        + "<br>"
                        + timerOnLabel + " " + startTime.formatTime(context)
                        + "&nbsp;&nbsp;|&nbsp;&nbsp;"
                        + timerOffLabel + " " + endTime.formatTime(context);

            }
            labels[i] = Html.fromHtml(text);
        }
        timerChooser.setItems(labels,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int selected) {

                        // Edit the selected slot
                        showTimerDialog(MainActivity.this, selected);
                    }
                });
        timerChooser.setPositiveButton(android.R.string.cancel, null);

        // Check if any timer is set
        boolean timerIsSet = false;
        for (int i = 0; i < Common.NUM_TIMER_SLOTS; i++) {
            String timerTime = prefs.getString("TIMER_" + i, "");
            if (!timerTime.isEmpty()) {
                timerIsSet = true;
                break;
            }
        }

        // Delete-all is offered only when at least one slot holds a value.
        if (timerIsSet)
            timerChooser.setNegativeButton(R.string.delete_all,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog1,
                                            int which1) {

                            // Confirm
                            AlertDialog.Builder confirmDelete = new AlertDialog.Builder(context)
                                    .setIcon(R.drawable.ic_warning)
                                    .setTitle(R.string.confirm_delete)
                                    .setMessage(R.string.delete_timers)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .setNegativeButton(R.string.delete_all,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog2,
                                                                    int which2) {
                                                    // Delete all 4 timers
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    for (int i = 0; i < Common.NUM_TIMER_SLOTS; i++)
                                                        editor.remove("TIMER_" + i);
                                                    editor.commit();

                                                    refreshTimerLabel();

                                                    // Update alarms
                                                    AppUtils.scheduleAll(prefs, context);

                                                    // Remembered so that leaving with back re-applies the timer state
                                                    timersCleared = true;
                                                }
                                            }
                                    );
                            AlertDialog d = confirmDelete.show();

                            // The chooser is reopened whenever the confirmation closes, whether or
                            // not timers were deleted, so it shows the current slots.
                            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) { showTimerChooser(); }
                                            });

                        }
                    });
        AlertDialog chooser = timerChooser.create();
        AppUtils.adjustDialogButtons(chooser);
        chooser.show();
    }

    // Set or change timer if exists
    public static void showTimerDialog(final MainActivity activity, final int index) {

        final ScrollView timerEditor = (ScrollView) View.inflate(activity.context, R.layout.time_editor, null);

        final TextView timeFrom = timerEditor.findViewById(R.id.txtFrom);
        final TextView timeTo = timerEditor.findViewById(R.id.txtTo);

        TextView timeFromLabel = timerEditor.findViewById(R.id.txtAutoOn);
        timeFromLabel.setText(activity.timerOnLabel);
        TextView timeToLabel = timerEditor.findViewById(R.id.txtAutoOff);
        timeToLabel.setText(activity.timerOffLabel);

        final CheckBox chkDisable = timerEditor.findViewById(R.id.chkDisable);

        // Color override choosers
        final CheckBox chkOverride = timerEditor.findViewById(R.id.chkOverride);
        ColorGridAdapter colorGridAdapter;
        GridView filterGrid = timerEditor.findViewById(R.id.gridFilter);
        filterGrid.setNumColumns(6);
        colorGridAdapter = new ColorGridAdapter(activity.context, activity.getFilterColors(), activity.colorIndex);
        filterGrid.setAdapter(colorGridAdapter);
        filterGrid.setOnItemClickListener(new GridItemClickListener(activity, colorGridAdapter));
        chkOverride.setOnCheckedChangeListener(new GridVisibilityListener(activity, filterGrid));

        // Saved timer, with default times shown first
        String timeOn = activity.prefs.getString("TIMER_" + index, "");
        // Unset slots show 18:00 on and 06:00 off. A saved slot replaces only the times that parse
        // to non-null.
        activity.bindTime(timeFrom, new TimeOfDay(activity.defaultTime, 18, 0));
        activity.bindTime(timeTo, new TimeOfDay(activity.defaultTime, 6, 0));

        // Default state
        chkDisable.setChecked(false);
        chkOverride.setChecked(false);
        // The grid first marks the current color; a saved slot replaces it with the slot's own
        // color.
        colorGridAdapter.selected = activity.colorIndex;
        colorGridAdapter.notifyDataSetChanged();

        // Load the saved timer if any
        if (!timeOn.isEmpty()) {
            TimeSlotInfo timeSlot = new TimeSlotInfo(timeOn);
            TimeOfDay startTime = timeSlot.getTiFrom(), endTime = timeSlot.getTiTo();
            if (startTime != null)
                activity.bindTime(timeFrom, startTime);
            if (endTime != null)
                activity.bindTime(timeTo, endTime);
            chkDisable.setChecked(!timeSlot.isActive());
            chkOverride.setChecked(timeSlot.isOverride());
            colorGridAdapter.selected = timeSlot.getColorIndex();
            colorGridAdapter.notifyDataSetChanged();
        }
        // The override color grid is visible only while the override box is checked.
        filterGrid.setVisibility(!chkOverride.isChecked() ? View.GONE : View.VISIBLE);

        AlertDialog.Builder editor = new AlertDialog.Builder(activity.context)
                .setTitle(activity.getString(R.string.timer) + " #" + (index + 1) + ": " + activity.getString(R.string.set_active_period))
                .setIcon(R.drawable.clock)
                .setView(timerEditor)
                .setPositiveButton(android.R.string.ok,
                        new TimerSaveListener(activity, timeFrom, timeTo, index, chkDisable, chkOverride, colorGridAdapter))
                .setNeutralButton(R.string.delete,
                        new TimerRemoveListener(activity, index))
                .setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = editor.create();
        dialog.setOnDismissListener(new MainDismissListener(activity));
        AppUtils.adjustDialogButtons(dialog);
        dialog.show();
    }

    // Turns the filter on if an enabled timer covers the current time, off otherwise
    public final void applyActiveTimer() {

        // First check whether any enabled timer exists
        boolean timerIsActive = false;
        for (int i = 0; i < Common.NUM_TIMER_SLOTS; i++) {
            String entry = prefs.getString("TIMER_" + i, "");
            if (!entry.isEmpty()) {
                TimeSlotInfo timeSlot = new TimeSlotInfo(entry);
                TimeOfDay startTime = timeSlot.getTiFrom(), endTime = timeSlot.getTiTo();
                if (startTime != null && endTime != null && timeSlot.isActive()) {
                    timerIsActive = true;
                    break;
                }
            }
        }

        // When no slot is both complete and enabled, nothing is written: FILTER_ON and
        // OVERRIDE_COLOR_INDEX keep their stored values.
        if (timerIsActive ) {

            TimeSlotInfo timeSlot = null;
            for (int i = 0; i < Common.NUM_TIMER_SLOTS; i++) {
                String entry = prefs.getString("TIMER_" + i, "");
                if (!entry.isEmpty()) {
                    timeSlot = new TimeSlotInfo(entry);
                    TimeOfDay startTime = timeSlot.getTiFrom(), endTime = timeSlot.getTiTo();
                    if (startTime != null && endTime != null && timeSlot.isActive()) {

                        // Query current time
                        long now = System.currentTimeMillis();
                        long start = startTime.toMillis();
                        long end = endTime.toMillis();
                        // A window whose end is later than its start is inclusive at both ends.
                        // Otherwise the window wraps past midnight and is active unless now lies
                        // strictly between end and start. With 18:00 to 06:00, 23:00 is active and
                        // 12:00 is not. Equal start and end make the wrapped test always true, so
                        // such a slot covers the whole day.
                        boolean sameDay = end > start;
                        boolean timeOk = sameDay ?
                                (now >= start && now <= end) :
                                !(now > end && now < start);
                        if (timeOk)
                            break;
                    }
                }
                // The candidate is reset after every slot that does not match, and the break above
                // skips this reset. So only the first matching slot, in index order, is left
                // non-null after the loop.
                timeSlot = null;
            }
            if (timeSlot != null) {

                // Overrides user palette settings when an auto timer is active
                int overrideColorIndex = timeSlot.isOverride() ? timeSlot.getColorIndex() : -1;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("OVERRIDE_COLOR_INDEX", overrideColorIndex);
                editor.commit();

                filterOn = true;
            } else
                filterOn = false;

            // Save active state
            putBooleanPref("FILTER_ON", filterOn);
            // The toggle is null when this runs from a START_MODE launch, because those paths
            // finish before the layout is built.
            if (filterToggle != null) {
                filterToggle.setChecked(filterOn);
                AppUtils.updateToggle(filterToggle);
            }
        }
    }

    /**
     * Shows the formatted time in the view and keeps the time's string form in its tag.
     */
    public final void bindTime(TextView textView, TimeOfDay time) {
        textView.setText(time.formatTime(context));
        // The tag keeps the time's string form, which pickTime parses back. A view that never went
        // through this method has a null tag, and pickTime would fail on it.
        textView.setTag(time.toString());
    }

    /**
     * Presents a time picker to edit the start or end time of a timer.
     */
    public void pickTime(View view) {

        final TextView timeView = (TextView) view;

        // Parse saved time from the tag
        String value = timeView.getTag().toString();
        TimeOfDay savedTime = new TimeOfDay(value);

        // 24-hour time picker
        TimePickerDialog timePicker =
                new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // The picked time is rebuilt with defaultTime and stored back through
                        // bindTime, so the tag stays parseable.
                        bindTime(timeView, new TimeOfDay(defaultTime, hour, minute));
                    }
                }, savedTime.hour, savedTime.minute,
                        true);

        // Custom title telling whether the start or the end time is edited
        View autoTitle = View.inflate(context, R.layout.auto_title, null);
        TextView autoTitleLeft = autoTitle.findViewById(R.id.txtAutoTitle);
        // The title tells the start time (txtFrom) apart from the end time.
        autoTitleLeft.setText(view.getId() == R.id.txtFrom ? timerOnLabel : timerOffLabel);
        timePicker.setCustomTitle(autoTitle);

        timePicker.show();
    }

    /**
     * Toggles the half-screen preview flag and repaints the overlay.
     * @param view the clicked view
     */
    public void previewClicked(View view) {
        putBooleanPref("ALLOW_HALF_SCREEN", !halfScreenAllowed);

        // When preview was on and the filter is off, turn the filter on
        if (halfScreenAllowed && !filterOn) {
            filterOn = !this.filterOn;
            filterToggle.setChecked(this.filterOn);
            AppUtils.updateToggle(filterToggle);
            putBooleanPref("FILTER_ON", this.filterOn);
        }

        // Re-read from preferences so the field and checkbox reflect the value just written.
        this.halfScreenAllowed = prefs.getBoolean("ALLOW_HALF_SCREEN", false);
        previewBox.setChecked(this.halfScreenAllowed);

        updateFilterService();
    }

    /**
     * Reloads settings, clears the half-screen preview, optionally flips the
     * filterOn preference and updates the service.
     * @param toggle whether to flip the filterOn preference
     */
    public final void turnOffFilter(boolean toggle) {

        // Clear preview
        loadSettings();
        putBooleanPref("HALF_SCREEN", false);

        if (toggle) {
            // The flip applies to the value just loaded from preferences, not to any earlier field
            // state.
            this.filterOn = !this.filterOn;
            putBooleanPref("FILTER_ON", this.filterOn);
        }

        updateFilterService();
    }

    /**
     * Main entry point.
     *
     * A START_MODE extra makes the activity:
     * <li>AUTO or ALARM: apply the timer state and exit</li>
     * <li>TOGGLE: toggle the filter state and exit</li>
     * <li>SETTINGS: apply the settings and exit</li>
     * <li>INTERNAL: show the screen without applying the active timer</li>
     *
     * @param savedInstanceState the previously saved instance state if any
     */
    @SuppressLint("ApplySharedPref")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Preferences are needed for the migration below, which runs before super.onCreate.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Migrate old Widget settings
        if (prefs.contains("WIDGET_TYPE")) {
            int widgetType = prefs.getInt("WIDGET_TYPE", 0);
            if (widgetType == Common.WIDGET_NONE) {
                // Type 0 = No widget
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("WIDGET_SIZE", "small");
                editor.commit();
                putBooleanPref("SHOW_WIDGET", false);
            } else {
                // Other types = Show widget
                String defaultValue = (widgetType == Common.WIDGET_LARGE) ? "large" : "small";
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("WIDGET_SIZE", defaultValue);
                editor.commit();
                putBooleanPref("SHOW_WIDGET", true);
            }
            // Delete old setting
            prefs.edit().remove("WIDGET_TYPE").commit();
        }

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String startMode = intent.getStringExtra("START_MODE");
        boolean pauseMode = prefs.getBoolean("PAUSE_MODE", false);
        // PAUSE_MODE is consumed here: it is reset immediately, so its effect lasts only for this
        // launch.
        if (pauseMode)
           putBooleanPref("PAUSE_MODE", false);

        exitApp = prefs.getBoolean("EXIT_APP", false);

        // Handle launch modes
        if (startMode != null) {

            if (startMode.equals("AUTO") || startMode.equals("ALARM")) {
                // With EXIT_APP set and no pending pause, timer and alarm launches finish without
                // changing any state.
                if (exitApp && !pauseMode) {
                    finish();
                    return;
                }
                else {
                    if (startMode.equals("AUTO")) {
                        applyActiveTimer();
                    }
                    else {
                        // A missing extra gives -1, which clears any earlier override.
                        int overrideColorIndex = intent.getIntExtra("OVERRIDE_COLOR_INDEX", -1);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("OVERRIDE_COLOR_INDEX", overrideColorIndex);
                        editor.commit();
                    }

                    // turnOffFilter reloads settings, so the override just written and the timer
                    // result are picked up before the service is updated.
                    turnOffFilter(false);
                    finish();
                    return;
                }

            } else if (startMode.equals("TOGGLE")) {
                turnOffFilter(true);
                finish();
                return;
            } else if (startMode.equals("SETTINGS")) {
                loadSettings();
                updateFilterService();
                finish();
                return;
            }
            else if (startMode.equals("INTERNAL")) {
                internalStart = true;
            }
        }

        // Only reached by launches that build the screen. START_MODE launches return earlier and
        // leave EXIT_APP set. The exitApp field still holds the value read before this reset.
        putBooleanPref("EXIT_APP", false);

        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_main);

        timerText = findViewById(R.id.txtTimer);
        opacitySeekBar = findViewById(R.id.seekOpacity);
        filterGrid = findViewById(R.id.gridFilter);
        widgetBox = findViewById(R.id.chkWidget);
        previewBox = findViewById(R.id.chkPreview);

        // Filter toggle in the action bar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        filterToggle = new ToggleButton(context);
        timerOnLabel = filterToggle.getTextOn().toString();
        timerOffLabel = filterToggle.getTextOff().toString();
        Locale locale = Locale.getDefault();
        if (locale.getLanguage().startsWith("fr"))
        {
            timerOnLabel = "Début";
            timerOffLabel = "Fin";
        }
        // Settings must be loaded before the toggle's checked state is set from filterOn below.
        loadSettings();
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        filterToggle.setLayoutParams(params);
        filterToggle.setChecked(filterOn);
        AppUtils.updateToggle(filterToggle);
        actionBar.setCustomView(filterToggle);

        // Callback
        filterToggle.setOnClickListener(new View.OnClickListener() {
            // Unlike toggleFilterClicked, this listener leaves timersCleared unchanged.
            public void onClick(View v) {
                filterOn = filterToggle.isChecked();
                AppUtils.updateToggle(filterToggle);

                // Save active state
                putBooleanPref("FILTER_ON", filterOn);

                updateFilterService();
            }
        });

        // Opacity in percent is progress + 5
        opacitySeekBar.setMax(75);
        filterToggle.setChecked(filterOn);
        AppUtils.updateToggle(filterToggle);
        // The progress is set before the change listener is attached at the opacity listener setup
        // below. The initial value therefore neither rewrites ALPHA_ nor restarts the service.
        opacitySeekBar.setProgress(alpha - 5);

        // Twelve base colors in six columns give two rows.
        filterGrid.setNumColumns(6);
        ColorGridAdapter filterGridAdapter = new ColorGridAdapter(this, getFilterColors(), colorIndex);
        filterGrid.setAdapter(filterGridAdapter);

        refreshTimerLabel();

        boolean showWidget = prefs.getBoolean("SHOW_WIDGET", true);
        widgetBox.setChecked(showWidget);

        halfScreenAllowed = prefs.getBoolean("ALLOW_HALF_SCREEN", false);
        previewBox.setChecked(halfScreenAllowed);

        filterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int index, long id)
            {
                selectColor(index);
            }
        });

        filterGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int index, long id) {

                // Select the color first
                selectColor(index);

                // Then we show dialog
                showColorPicker(index);

                return true;
            }
        });

        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

                // The slider runs 0..75, so stored opacity stays within 5..80 percent. The default
                // of 35 sits at progress 30.
                alpha = progress + 5;
                // This fires on programmatic changes too, such as setProgress in selectColor, so a
                // color switch re-saves the alpha under the new index.
                putIntPref(MainActivity.this, "ALPHA_" + colorIndex, alpha);

                refreshFilterService();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                refreshFilterService();
            }
        });

        brightnessSeek = findViewById(R.id.seekBrightness);
        // Progress 0..254 maps to brightness 1..255, so the slider can never request level 0.
        brightnessSeek.setMax(254); // 255 - 1 (progress + 1 is passed to setScreenBrightness)

        originalBrightness = 1;
        try {
            originalBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) { /* Keep default */ }

        autoBrightBox = findViewById(R.id.chkAutoBright);
        boolean autoBright = false;
        try {
            autoBright =
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception notFound) {}
        autoBrightBox.setChecked(autoBright);
        // The progress is set before the brightness listener is attached, so this initial value is
        // not written back to the system setting.
        brightnessSeek.setProgress(originalBrightness);

        brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every movement writes the system setting. Without WRITE_SETTINGS permission the
                // write throws and setScreenBrightness skips it silently.
                setScreenBrightness(progress + 1);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The permission screen is opened at most once per pending request;
                // settingsRequested blocks repeats until the result returns.
                requestWriteSettings();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Save brightness for the current color
                putIntPref(MainActivity.this, "BRIGHTNESS_" + colorIndex, brightnessSeek.getProgress());
            }
        });

        putBooleanPref("HALF_SCREEN", true);

        // Apply the active timer, unless started internally
        if (exitApp && !internalStart)
            applyActiveTimer();

        // Offer auto-start setup once on Xiaomi devices
        boolean disableAutoStart = prefs.getBoolean("XIAOMI_FIX", false);
        if (!disableAutoStart)
        {
            // The flag is set before the manufacturer check, so the prompt is considered only once
            // on any device.
            putBooleanPref("XIAOMI_FIX", true);

            if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi"))
                new AlertDialog.Builder(context)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(R.string.add_to_auto_start)
            .setMessage(String.format(getString(R.string.xiaomi_phone_detected), getString(R.string.app_name)))
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new AutoStartListener(this))
            .setNegativeButton("CANCEL", null)
            .show();
        }

        // Then request drawing permission
        // Only needed for API >= 23
        if (!hasOverlayPermission())
        {
            // While overlayBlocked is set, onPause and onResume return early and do not touch
            // HALF_SCREEN or the service.
            overlayBlocked = true;
            // The click guard covers the screen for the two seconds before the permission
            // explanation appears, and is hidden when it does.
            findViewById(R.id.clickGuard).setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(context)
                            .setIcon(R.drawable.ic_launcher)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.permission_required)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestOverlayPermission();
                                }
                            })
                            .show();
                    findViewById(R.id.clickGuard).setVisibility(View.GONE);
                }
            }, 2000); //  2000 ms = 2 sec
        } else
            updateFilterService();

        // Schedule timer alarms
        AppUtils.scheduleAll(prefs, context);
    }

    // Clear the half-screen preview when leaving this screen, unless settings were opened
    @Override
    public void onPause() {
        super.onPause();
        if (overlayBlocked)
            return;

        if (!settingsOpened)
        {
            // Settings opened from this screen keep the preview; any other pause clears it.
            putBooleanPref("HALF_SCREEN", false);
            updateFilterService();
        }
    }

    // Show the half-screen preview while on this screen
    @Override
    public void onResume() {
        super.onResume();

        if (overlayBlocked)
            return;

        putBooleanPref("HALF_SCREEN", true);
        updateFilterService();
    }

    // Check if overlay permission has been granted or is not needed (API < 23)
    public final boolean hasOverlayPermission() {
        // The SDK check short-circuits first, so Settings.canDrawOverlays is never called below
        // API 23, where it does not exist.
        return (
                Build.VERSION.SDK_INT < 23 ||
                        Settings.canDrawOverlays(this)
        );
    }
    public final String[] getFilterColors() {
        String[] colors = new String[filterColors.length];
        for (int i = 0; i < filterColors.length; i++)
            colors[i] = getFilterColor(i);
        return colors;
    }

    public final String getFilterColor(int index) {
        // A custom color saved under FILTER_<index> takes precedence over the built-in one. The
        // index must be within 0..11, or the fallback lookup throws.
        return prefs.getString("FILTER_" + index, filterColors[index]);
    }

    public int getAlpha(int index) {
        // Opacity is kept per color under ALPHA_<index>, defaulting to 35 percent.
        return prefs.getInt("ALPHA_" + index, 35);
    }

    /**
     * Opens the color picker dialog for the given grid slot.
     * @param index grid index to configure
     */
    public void showColorPicker(final int index) {

        String savedColor = getFilterColor(index);
        int color;
        try {
            color = Color.parseColor(savedColor);
        } catch (Exception e) {
            // An unparseable saved color falls back to the slot's built-in color.
            color = Color.parseColor(filterColors[index]);
        }

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Save selected color index
                colorIndex = index;
                putIntPref(MainActivity.this, "COLOR_INDEX", colorIndex);

                // Custom filter color from the picker
                filterColor = "#" + String.format("%02x%02x%02x", colorDialog.red, colorDialog.green,
                        colorDialog.blue);

                // Save custom filter color
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("FILTER_" + colorIndex, filterColor);
                editor.commit();

                // Refresh grid
                ColorGridAdapter filterGridAdapter = new ColorGridAdapter(context, getFilterColors(), colorIndex);
                // A new adapter is installed so every cell re-reads its color from preferences.
                filterGrid.setAdapter(filterGridAdapter);

                refreshFilterService();
            }

        };
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Save selected color index
                colorIndex = index;
                putIntPref(MainActivity.this, "COLOR_INDEX", colorIndex);

                // Default filter color
                filterColor = filterColors[colorIndex];

                // Remove saved custom color, restoring default value
                prefs.edit().remove("FILTER_" + colorIndex).commit();

                // Refresh grid
                ColorGridAdapter filterGridAdapter = new ColorGridAdapter(context, getFilterColors(), colorIndex);
                filterGrid.setAdapter(filterGridAdapter);

                refreshFilterService();
            }
        };

        colorDialog = new ColorPicker(this, Color.red(color), Color.green(color), Color.blue(color), okListener, cancelListener);
        colorDialog.preview = View.inflate(this, R.layout.color_picker, null);
        AlertDialog dialog = new AlertDialog.Builder(colorDialog.activity)
                .setIcon(R.drawable.filter)
                .setTitle(R.string.custom_filter_color)
                .setView(colorDialog.preview)
                .setPositiveButton(android.R.string.ok, colorDialog.okListener)
                .setNeutralButton(R.string.set_default, colorDialog.cancelListener)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        colorDialog.colorView = colorDialog.preview.findViewById(R.id.colorView);
        colorDialog.redBar = colorDialog.preview.findViewById(R.id.redSeekBar);
        colorDialog.greenBar = colorDialog.preview.findViewById(R.id.greenSeekBar);
        colorDialog.blueBar = colorDialog.preview.findViewById(R.id.blueSeekBar);
        colorDialog.hexInput = colorDialog.preview.findViewById(R.id.txtHex);
        colorDialog.label = colorDialog.preview.findViewById(R.id.txtRGB);
        colorDialog.redBar.setOnSeekBarChangeListener(colorDialog);
        colorDialog.greenBar.setOnSeekBarChangeListener(colorDialog);
        colorDialog.blueBar.setOnSeekBarChangeListener(colorDialog);
        colorDialog.redBar.setProgress(colorDialog.red);
        colorDialog.greenBar.setProgress(colorDialog.green);
        colorDialog.blueBar.setProgress(colorDialog.blue);
        View clickGuard = colorDialog.preview.findViewById(R.id.clickGuard);
        clickGuard.setOnClickListener(new HexInputClickListener(colorDialog, clickGuard));
        AppUtils.setRoundedColor(colorDialog.colorView, Color.rgb(colorDialog.red, colorDialog.green, colorDialog.blue));
        colorDialog.updateLabels();
        AppUtils.adjustDialogButtons(dialog);
        dialog.show();
    }

    // Refresh timer label after edit (delete or set timer)
    public final void refreshTimerLabel() {
        List<String> timers = new ArrayList<String>();
        for (int i = 0; i < Common.NUM_TIMER_SLOTS; i++)
        {
            String entry = prefs.getString("TIMER_" + i, "");
            if (!entry.isEmpty()) {
                TimeSlotInfo timeSlot = new TimeSlotInfo(entry);
                TimeOfDay start = timeSlot.getTiFrom(), end = timeSlot.getTiTo();
                // Only slots with both times present and enabled are listed. When none qualify,
                // the label shows the timer-off text.
                if (start != null && end != null && timeSlot.isActive())
                    timers.add("<font color='#006600'>" + timerOnLabel + " " + start.formatTime(context) + "</font>" + "&nbsp;&nbsp;|&nbsp;&nbsp;" + "<font color='#990000'>" + timerOffLabel + " " + end.formatTime(context) + "</font>");
            }
        }
        if (timers.isEmpty())
            timerText.setText(Html.fromHtml("<font color='#990000'>" + getString(R.string.timer_off) + "</font>"));
        else
            timerText.setText(Html.fromHtml(TextUtils.join("<br>", timers)));
    }

    /**
     * Opens the full settings screen.
     * The half-screen preview is kept when this activity pauses for it.
     * @param view the clicked view
     */
    @SuppressLint("ApplySharedPref")
    public void settingsClicked(View view) {
        // Set before finish() so that the onPause triggered by leaving keeps the half-screen
        // preview.
        settingsOpened = true;
        startActivity(new Intent(context, SettingsActivity.class));
        finish();
    }
}
