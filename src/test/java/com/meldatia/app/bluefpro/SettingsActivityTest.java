/*
 * Robolectric tests of the settings screen. They cover opening it from the main screen, the rows
 * it shows and the values they write to the default shared preferences, and how a change is
 * applied. A change restarts MainActivity in SETTINGS mode, which then starts FilterService; back
 * starts MainActivity in INTERNAL mode. Before each test, setUp grants overlay permission and
 * clears the static FilterService views. The helpers open the activity and click a preference row
 * by finding its adapter position.
 */
package com.meldatia.app.bluefpro;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Makes Settings.canDrawOverlays report true in every test.
        ShadowSettings.setCanDrawOverlays(true);
        // Static views outlive a single test, so they are cleared here to keep a view from an
        // earlier test out of the widget-size check.
        FilterService.previewView = null;
        FilterService.widgetView = null;
    }

    SettingsActivity open() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs work posted during setup before the test reads the preference list.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    int row(SettingsActivity settings, String key) {
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Matches by identity with the object findPreference returns; category headers are
            // adapter items too, so they count in the position.
            if (rows.getItem(i) == settings.findPreference(key)) {
                return i;
            }
        }
        // A key with no visible row fails the test, with the key as the message.
        throw new AssertionError(key);
    }

    void click(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        int position = row(settings, key);
        // Clicks a freshly built row view; the position is also passed as the id, and the list
        // dispatches the click to the preference at that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsButtonOpensTheScreenKeepingThePreview() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> buttons = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(buttons, main.getString(R.string.settings), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The settings click is expected to leave HALF_SCREEN stored as true.
        assertTrue(prefs.getBoolean("HALF_SCREEN", false));
    }

    @Test
    public void everyRowWithTheDefaultsTheCodeReadsAndWrappingTitles() {
        SettingsActivity settings = open();
        String[] keys = {"WIDGET_SIZE", "TRANSPARENT_WIDGET", "GRAY_WIDGET", "WIDGET_CLICK",
                "WIDGET_DOUBLE_CLICK", "WIDGET_LONG_CLICK", "DIAGONAL_PREVIEW", "AUTO_START"};
        // Defaults line up index by index with keys. Reading through getAll means each value must
        // already be stored after opening, with the same type: a String for list rows and a
        // Boolean for checkboxes.
        Object[] defaults = {"small", true, false, "toggle", "pause", "open", true, true};
        for (int i = 0; i < keys.length; i++) {
            Preference row = settings.findPreference(keys[i]);
            assertTrue(keys[i], row instanceof MyListPreference || row instanceof MyCheckBoxPreference);
            assertEquals(keys[i], defaults[i], prefs.getAll().get(keys[i]));
        }
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            // Only category headers and the GRAY_WIDGET row must allow a title over more than one
            // line.
            if (list.getAdapter().getItem(i) instanceof MyPreferenceCategory || i == row(settings, "GRAY_WIDGET")) {
                assertTrue(((TextView) view.findViewById(android.R.id.title)).getMaxLines() > 1);
            }
        }
    }

    @Test
    public void aChangeIsAppliedAtOnceSoTheWidgetFollows() {
        SettingsActivity settings = open();
        click(settings, "WIDGET_SIZE");
        // Item 2 of the size list is expected to store "large".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("large", prefs.getString("WIDGET_SIZE", null));

        Intent apply = shadowOf(app).getNextStartedActivity();
        assertEquals("SETTINGS", apply.getStringExtra("START_MODE"));
        // In SETTINGS mode the main activity finishes during create.
        assertTrue(Robolectric.buildActivity(MainActivity.class, apply).create().get().isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FilterService.class, service).create().startCommand(0, 1);
        int[] screen = FilterService.getScreenSize();
        // Large is a sixth of the shorter screen side; a 1080x1920 screen would give a width of
        // 180.
        assertEquals(Math.min(screen[0], screen[1]) / 6, FilterService.layoutParams.width);

        click(settings, "GRAY_WIDGET");
        assertTrue(prefs.getBoolean("GRAY_WIDGET", false));
        assertEquals("SETTINGS", shadowOf(app).getNextStartedActivity().getStringExtra("START_MODE"));
    }

    @Test
    public void backReturnsToTheMainScreen() {
        SettingsActivity settings = open();
        settings.onBackPressed();
        // Back starts the main screen in INTERNAL mode and closes settings.
        assertEquals("INTERNAL", shadowOf(app).getNextStartedActivity().getStringExtra("START_MODE"));
        assertTrue(settings.isFinishing());
    }
}
