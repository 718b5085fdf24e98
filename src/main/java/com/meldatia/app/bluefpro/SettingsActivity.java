package com.meldatia.app.bluefpro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ui.AppUtils;

/**
 * The settings screen. A change to one of its rows is applied at once through MainActivity's
 * SETTINGS start mode; back returns to the main screen.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only this screen's rows: MainActivity's own writes must not start it again.
        if (findPreference(key) != null) {
            AppUtils.startMainWithMode(this, "SETTINGS");
        }
    }

    @Override
    public void onBackPressed() {
        AppUtils.startMainWithMode(this, "INTERNAL");
        finish();
    }
}
