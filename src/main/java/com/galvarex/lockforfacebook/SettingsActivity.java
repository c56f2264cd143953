/*
 * Loads the preference screen and shows the stored int auto-lock delay in its text field. Between
 * onCreate and onDestroy it forwards every shared-preference change to SpyService. It starts
 * SpyService once on creation and again after any change made while "enabled" is true. The delay
 * field holds text, so onPreferenceChange is where that text becomes the int that SpyService
 * reads.
 */
package com.galvarex.lockforfacebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The launcher screen: which apps are locked, the auto-lock delay and the password. Every change
 * is handed on to SpyService, which is started whenever locking is left on.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {
    public static final String AUTO_LOCK_DELAY = "auto_lock_delay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        EditTextPreference autoLockDelay = (EditTextPreference) findPreference(AUTO_LOCK_DELAY);
        // The delay is kept as an int, so it is turned into text for the dialog.
        // SpyService.AUTO_LOCK_DELAY_SECONDS_DEF fills in until a value has been saved.
        autoLockDelay.setText(String.valueOf(sharedPref.getInt(AUTO_LOCK_DELAY, SpyService.AUTO_LOCK_DELAY_SECONDS_DEF)));
        autoLockDelay.setOnPreferenceChangeListener(this);
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        startSpyService();
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        SpyService.onSharedPreferenceChanged(sharedPreferences, key);
        // Starting the service again is how switching "enabled" on takes effect. When it is off,
        // the change is only forwarded.
        if (sharedPreferences.getBoolean("enabled", false))
            startSpyService();
    }

    /**
     * Stores the auto-lock delay as an int; an empty entry is refused.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String seconds = newValue.toString().trim();
        // Returning false rejects the edit, so the field keeps its previous text; after "5" then
        // "", it still reads "5".
        if (seconds.isEmpty())
            return false;
        preference.getSharedPreferences().edit().putInt(AUTO_LOCK_DELAY, Integer.parseInt(seconds)).apply();
        return true;
    }

    private void startSpyService() {
        startService(new Intent(this, SpyService.class));
    }
}
