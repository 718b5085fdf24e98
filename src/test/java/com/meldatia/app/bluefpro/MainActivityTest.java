package com.meldatia.app.bluefpro;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowSettings.setCanDrawOverlays(true);
    }

    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void opensWithItsViewsBoundAndStartsTheService() {
        MainActivity main = launch();

        assertTrue(main.filterToggle.isChecked());
        assertSame(main.filterToggle, main.getActionBar().getCustomView());
        assertEquals(12, main.filterGrid.getAdapter().getCount());
        assertEquals(6, main.filterGrid.getNumColumns());
        assertEquals(75, main.opacitySeekBar.getMax());
        assertEquals(35 - 5, main.opacitySeekBar.getProgress());
        assertEquals(254, main.brightnessSeek.getMax());
        assertTrue(main.widgetBox.isChecked());
        assertFalse(main.previewBox.isChecked());
        assertNotNull(main.autoBrightBox);
        assertEquals(main.getString(R.string.timer_off), main.timerText.getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.clickGuard).getVisibility());

        assertEquals(Color.argb(255 * 35 / 100, 0x7F, 0x33, 0x00), prefs.getInt("FILTER_COLOR", 0));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FilterService.class.getName(), service.getComponent().getClassName());
    }
}
