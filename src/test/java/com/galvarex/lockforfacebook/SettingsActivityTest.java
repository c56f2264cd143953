/*
 * Drives SettingsActivity under Robolectric. It checks that SpyService is started only once the
 * "enabled" switch goes on, and that the delay dialog saves a typed number as an int while an
 * empty entry leaves the old value.
 */
package com.galvarex.lockforfacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() runs onCreate, which has already started SpyService once before any test body runs.
     */
    private final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    @Test
    public void switchingLockingOnStartsSpyService() {
        // Drains the start made by onCreate, so the later assertions see only starts caused by the
        // switches.
        shadowOf(app).getNextStartedService();
        ((TwoStatePreference) settings.findPreference("lock_facebook")).setChecked(true);
        // A lock flag alone, with "enabled" still off, must start nothing.
        assertNull(shadowOf(app).getNextStartedService());
        ((TwoStatePreference) settings.findPreference("enabled")).setChecked(true);
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SpyService.class.getName(), started.getComponent().getClassName());
    }

    private void enterDelay(String seconds) {
        EditTextPreference delay = (EditTextPreference) settings.findPreference(SettingsActivity.AUTO_LOCK_DELAY);
        delay.getEditText().setText(seconds);
        // Simulates pressing OK and closing the dialog. Only then does the EditTextPreference pass
        // the typed text to onPreferenceChange.
        delay.onClick(null, DialogInterface.BUTTON_POSITIVE);
        delay.onDismiss(null);
    }

    @Test
    public void delayIsStoredAsIntAndEmptyEntryIsRefused() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        enterDelay("5");
        assertEquals(5, prefs.getInt(SettingsActivity.AUTO_LOCK_DELAY, 0));
        enterDelay("");
        assertEquals(5, prefs.getInt(SettingsActivity.AUTO_LOCK_DELAY, 0));
        assertEquals("5", ((EditTextPreference) settings.findPreference(SettingsActivity.AUTO_LOCK_DELAY)).getText());
    }
}
