/*
 * Runs SpyService end to end under Robolectric. The settings screen turns locking on, and the
 * captured start intent is fed to a ServiceController. Tests then fake the foreground package
 * through the shadow package manager and process list, and poll for a LockScreenActivity start.
 * Because the checks run on another thread, assertions wait in real time, idling the main looper
 * so posted work is delivered. The tear-down switches locking off and requires the service to stop
 * itself, so no loop outlives a test.
 */
package com.galvarex.lockforfacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.preference.TwoStatePreference;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/**
 * The service as the app runs it: started by SettingsActivity, its loop on the IntentService's
 * worker thread, Robolectric's process list and package manager standing in for the device.
 */
@RunWith(RobolectricTestRunner.class)
public class SpyServiceTest {
    /**
     * These packages are put in front by the tests, matched by the lock_facebook and
     * lock_messenger flags.
     */
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String MESSENGER = "com.facebook.orca";

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity settings;
    private SpyService service;

    /** Turns locking on in the settings screen, with the given lock flags, and runs the service it starts. */
    private void startLocking(String... lockFlags) {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((EditTextPreference) settings.findPreference("password")).setText("1234");
        for (String flag : lockFlags)
            ((TwoStatePreference) settings.findPreference(flag)).setChecked(true);
        ((TwoStatePreference) settings.findPreference("enabled")).setChecked(true);
        // onCreate and the "enabled" switch each start the service, so only the last queued intent
        // is kept and built into the controller.
        Intent started = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            started = next;
        ServiceController<SpyService> controller = Robolectric.buildService(SpyService.class, started);
        // create() then startCommand(0, 1) runs the lifecycle a real start would, and the checks
        // then go on while the test continues.
        service = controller.create().startCommand(0, 1).get();
    }

    private void inFront(String pkg, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.requestedPermissions = new String[]{"android.permission.INTERNET"};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // FLAG_SYSTEM marks the package as a system app, which must not be locked even with its
        // flag on.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        showProcess(pkg);
    }

    private void showProcess(String pkg) {
        // The list is replaced by this one foreground process, so the last package passed in is
        // the only one the service can see in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[]{pkg});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** The lock screen started within the given time, or null. */
    private Intent lockScreenWithin(long millis) throws InterruptedException {
        // Polls every 50 ms, and always at least once, because the service's check runs on another
        // thread. A found start clears the queue, so later calls see only new starts.
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                shadowOf(app).clearNextStartedActivities();
                return started;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private boolean stoppedWithin(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Returns as soon as stopSelf is recorded, or gives the final state once millis (such as
        // 2000) have passed.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return shadowOf(service).isStoppedBySelf();
    }

    @After
    public void stopLocking() throws InterruptedException {
        if (service == null)
            return;
        // Resets the static mode, which a test may leave in lock-screen mode, before locking is
        // switched off.
        SpyService.setUserPresentMode();
        ((TwoStatePreference) settings.findPreference("enabled")).setChecked(false);
        assertTrue(stoppedWithin(2000));
    }

    @Test
    public void blockedAppInFrontShowsLockScreen() throws Exception {
        startLocking("lock_facebook");
        inFront(FACEBOOK, false);
        Intent lock = lockScreenWithin(3000);
        assertNotNull(lock);
        assertEquals(LockScreenActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("FB", lock.getStringExtra(LockScreenActivity.BLOCKED_ACCESS_TO));
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void appWithFlagOffOrSystemAppIsNotLocked() throws Exception {
        startLocking("lock_facebook");
        inFront(MESSENGER, false);
        // A package whose flag is off, and a flagged package marked as a system app, must each
        // pass a 1.5 s window with no lock screen.
        assertNull(lockScreenWithin(1500));
        inFront(FACEBOOK, true);
        assertNull(lockScreenWithin(1500));
    }

    @Test
    public void chosenSettingsAppIsLocked() throws Exception {
        startLocking("lock_settings");
        inFront("com.android.settings", false);
        assertNotNull(lockScreenWithin(3000));
    }

    @Test
    public void screenOffStopsChecksAndScreenOnResumesThem() throws Exception {
        startLocking("lock_messenger");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling delivers the broadcast to its receivers before the foreground package changes.
        ShadowLooper.idleMainLooper();
        inFront(MESSENGER, false);
        assertNull(lockScreenWithin(1500));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // This wait is longer than the other lock assertions, because checks must first resume
        // after the screen-on broadcast.
        assertNotNull(lockScreenWithin(7000));
    }

    @Test
    public void turningLockingOffEndsTheLoopAndStopsTheService() throws Exception {
        startLocking("lock_facebook");
        ((TwoStatePreference) settings.findPreference("enabled")).setChecked(false);
        assertTrue(stoppedWithin(2000));
    }

    private ActivityController<LockScreenActivity> showLockScreen(Intent lock) throws InterruptedException {
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class, lock).setup();
        // A check under way when the lock screen came up may still have started it once more.
        lockScreenWithin(200);
        return controller;
    }

    private void enterPassword(ActivityController<LockScreenActivity> controller, String password) {
        LockScreenActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.unlock).performClick();
    }

    @Test
    public void emptyOrWrongPasswordKeepsItLocked() throws Exception {
        startLocking("lock_facebook");
        inFront(FACEBOOK, false);
        ActivityController<LockScreenActivity> controller = showLockScreen(lockScreenWithin(3000));
        EditText field = controller.get().findViewById(R.id.password);
        for (String password : new String[]{"", "4321"}) {
            enterPassword(controller, password);
            assertNotNull(field.getError());
            assertTrue(!controller.get().isFinishing());
        }
        // While it shows, the service stops checking and starts no other.
        assertNull(lockScreenWithin(1000));
        // Leaving the lock screen without unlocking brings it back over the locked app.
        controller.pause().stop();
        assertNotNull(lockScreenWithin(3000));
    }

    @Test
    public void unlockKeepsAppUsableUntilAwayLongerThanDelay() throws Exception {
        startLocking("lock_facebook");
        inFront(FACEBOOK, false);
        ActivityController<LockScreenActivity> controller = showLockScreen(lockScreenWithin(3000));
        enterPassword(controller, "1234");
        // A correct password finishes the activity and passes the "FB" extra from its intent to
        // SpyService.unlock.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // For 2.5 s after unlocking, Facebook still in front must not bring the lock screen back.
        assertNull(lockScreenWithin(2500));

        // Another app stays in front for 2 s with the delay left at
        // SpyService.AUTO_LOCK_DELAY_SECONDS_DEF. That is expected to be long enough for Facebook
        // to be locked again on its return.
        showProcess("com.example.other");
        Thread.sleep(2000);
        inFront(FACEBOOK, false);
        assertNotNull(lockScreenWithin(3000));
    }
}
