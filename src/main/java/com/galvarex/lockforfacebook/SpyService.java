/*
 * Watches which app is in the foreground and opens a lock screen when a blocked app stays in
 * front. onHandleIntent runs a polling loop on the worker thread while the "enabled" preference is
 * true, sleeping detectorPeriod between checks. Each check reads the top task (before Lollipop) or
 * the visible processes, maps the package to an App value and counts successive checks that saw
 * the same blocked app. The static mode and detectorPeriod are shared with UserPresenceReceiver,
 * which changes them on screen off and on. unlock() sets a flag that the next check applies,
 * leaving access open until the blocked app has been out of front longer than the auto-lock delay.
 */
package com.galvarex.lockforfacebook;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.Timer;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SpyService extends IntentService {
    private static final String TAG = "SpyService";
    static final int AUTO_LOCK_DELAY_SECONDS_DEF = 1;
    private static final int AUTO_LOCK_DELAY_MILLIS_DEF = AUTO_LOCK_DELAY_SECONDS_DEF * 1000;
    /**
     * Floor for the auto-lock delay; the default of 1 second becomes 1000 ms and is then raised to
     * 1300 ms by loadPreferences.
     */
    private static final int AUTO_LOCK_DELAY_MILLIS_MIN = 1300;
    private static int autoLockDelayMillis = AUTO_LOCK_DELAY_MILLIS_DEF;
    private static long unlockTime;
    /**
     * Volatile because unlock() can be called from another thread while the worker thread reads
     * and clears it.
     */
    private static volatile boolean unlockRequested = false;
    private static boolean reloadPreferences = false;
    private static boolean lockFacebook = false;
    private static boolean lockMessenger = false;
    private static boolean lockGroups = false;
    private static boolean lockPages = false;
    private static boolean lockSettings = false;
    /**
     * Written by the static mode setters from other threads and read by the polling loop, hence
     * volatile.
     */
    private static volatile Mode mode = Mode.USER_PRESENT;
    private static volatile boolean enabled = false;
    private static boolean unlocked = false;

    public static final long DETECTOR_PERIOD = 300;
    public static final int DETECTOR_PERIOD_USER_PRESENT = 500;
    public static final int DETECTOR_PERIOD_SCREEN_OFF = 5000;
    /**
     * Fast period used after a first sighting, so the remaining confirmations needed for the lock
     * screen take only a few tens of milliseconds each.
     */
    public static final int DETECTOR_PERIOD_CAUTION = 55;

    /**
     * Read before every sleep, so a mode change takes effect after the current sleep ends.
     */
    private static volatile long detectorPeriod = DETECTOR_PERIOD_USER_PRESENT;

    private Timer timer;

    /**
     * Stops a later intent from starting a second loop; cleared when the loop exits so the next
     * intent can start it again.
     */
    private boolean running = false;
    private App prevAppCode = null;
    /**
     * Consecutive checks that saw the same blocked app while locked.
     */
    private Integer successiveCounter = 0;
    /**
     * Time in ms of the last check that saw a blocked app in front; null before any sighting and
     * right after an unlock.
     */
    private Long facebookLastInFront = null;
    private Long prevFacebookLastInFront = facebookLastInFront;
    private final UserPresenceReceiver userPresenceReceiver = new UserPresenceReceiver();
    private final ScreenOnReceiver screenOnReceiver = new ScreenOnReceiver();


    public SpyService() {
        super("SpyService");
    }

    @Override
    public void onCreate() {
        // Screen events must update the mode for the whole life of the service; the receiver is
        // unregistered in onDestroy.
        registerBroadcastReceivers();
        super.onCreate();
        Log.v(TAG, "onCreate");
    }

    /**
     * Static so preference changes can reach a running loop; every value is reloaded, whatever key
     * changed.
     */
    public static void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                 String key) {
        loadPreferences(sharedPreferences);
    }

    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences(sharedPref);
    }

    private static void loadPreferences(SharedPreferences sharedPref) {
        enabled = sharedPref.getBoolean("enabled", false);

        // The preference is stored in seconds.
        autoLockDelayMillis = 1000 * sharedPref.getInt(SettingsActivity.AUTO_LOCK_DELAY, AUTO_LOCK_DELAY_SECONDS_DEF);

        // For example a stored 1 gives 1000 ms, raised to 1300; a stored 5 gives 5000 ms, kept.
        autoLockDelayMillis = Math.max(AUTO_LOCK_DELAY_MILLIS_MIN, autoLockDelayMillis);

        lockFacebook = sharedPref.getBoolean("lock_facebook", false);
        lockMessenger = sharedPref.getBoolean("lock_messenger", false);
        lockGroups = sharedPref.getBoolean("lock_groups", false);
        lockPages = sharedPref.getBoolean("lock_pages", false);
        lockSettings = sharedPref.getBoolean("lock_settings", false);

    }

    private void registerBroadcastReceivers() {
        registerUserPresenceReceiver();
    }

    private void registerUserPresenceReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(userPresenceReceiver, filter);
    }

    private void registerScreenOnReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(screenOnReceiver, filter);
    }

    synchronized public static void setUserPresentMode() {
        detectorPeriod = DETECTOR_PERIOD_USER_PRESENT;
        mode = Mode.USER_PRESENT;
        Log.v(TAG, "setUserPresentMode");
    }

    synchronized public static void setScreenOffMode() {
        detectorPeriod = DETECTOR_PERIOD_SCREEN_OFF;
        mode = Mode.SCREEN_OFF;
        Log.v(TAG, "setScreenOffMode");
    }

    synchronized public static void setCautionMode() {
        detectorPeriod = DETECTOR_PERIOD_CAUTION;
        mode = Mode.CAUTION;
        Log.v(TAG, "setCautionMode");
    }

    /**
     * Leaves detectorPeriod unchanged; since isRunCheck is false in this mode, checks stop until
     * another mode is set.
     */
    synchronized public static void setLockScreenMode() {
        Log.v(TAG, "setLockScreenMode");
        mode = Mode.LOCK_SCREEN;
    }

    /**
     * Only sets flags; the worker thread applies the unlock in its next check, so it waits for the
     * current sleep and for a checking mode.
     */
    public static void unlock(String access) {
        unlockTime = System.currentTimeMillis();
        unlockRequested = true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            Log.v(TAG, "action " + action);


            if (!running) {
                running = true;

                final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                timer = new Timer();
                Context mContext = getApplicationContext();
                {

                    Log.v(TAG, "SpyService started");
                    // Loaded once per loop start; later changes arrive through
                    // onSharedPreferenceChanged.
                    loadPreferences();

                    try {
                        // Ends when enabled turns false through preferences or onDestroy, seen
                        // only after the current sleep.
                        while (enabled) {
                            if (isRunCheck())
                                checkIfFacebookEnabled(activityManager, mContext);
                            Thread.sleep(detectorPeriod);
                        }

                    } catch (InterruptedException e) {
                        // An interrupt ends the loop and falls through to the cleanup below.
                        e.printStackTrace();
                    }
                    timer.cancel();
                    running = false;
                    Log.d(TAG, "SpyService not running");
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed; a null intent
        // then does not start the loop.
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isRunCheck() {
        // Checks run only in USER_PRESENT and CAUTION; SCREEN_OFF and LOCK_SCREEN just sleep.
        return Mode.USER_PRESENT.equals(mode) || Mode.CAUTION.equals(mode);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void checkIfFacebookEnabled(ActivityManager activityManager, Context mContext) {
        String lastFrontAppPkg = "";

        boolean facebookInFront = false;
        App appCode = App.NOT_BLOCKED;
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        int pkgsInFrontCount = 0;

        App blockedAppCode = null;
        // Older releases give the top task directly; newer ones are handled by scanning processes
        // with foreground or visible importance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (pkgsInFrontCount == 0) {
                List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
                if (tasks != null && tasks.size() > 0) {
                    ActivityManager.RunningTaskInfo task = tasks.get(0); // inspect only top activity of the first task
                    if (task.topActivity != null && task.numRunning > 0) {
                        appCode = getAppCodeFromPkg(task.topActivity.getPackageName());
                        if (!App.NOT_BLOCKED.equals(appCode)) {
                            facebookInFront = true;
                            blockedAppCode = appCode;

                            Log.v(TAG, appCode.name());
                        }
                    }
                }
            }
        } else {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Any exception for a process, such as a failed package lookup, skips that process
                // silently.
                try {

                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            || appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                        // Skips a package identical to the last one counted.
                        if (lastFrontAppPkg.equals(appProcess.pkgList[0]))
                            continue;


                        ApkInfo apkInfo = ApkInfo.getInfoFromPackageName(appProcess.pkgList[0], mContext);

                        // skip system packages and packages without version or permissions
                        if (apkInfo == null || (apkInfo.getPackageInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                                || apkInfo.getPackageInfo().versionName == null || apkInfo.getPackageInfo().requestedPermissions == null) {
                            continue;
                        }

                        lastFrontAppPkg = appProcess.pkgList[0];
                        pkgsInFrontCount++;
                        appCode = getAppCodeFromPkg(lastFrontAppPkg);
                        if (!App.NOT_BLOCKED.equals(appCode)) {
                            facebookInFront = true;
                            blockedAppCode = appCode;

                            Log.v(TAG, appCode.name() + appProcess.importance);
                        }

                    }
                } catch (Exception e) {

                }
            }

            Log.v(TAG, "pkgsInFrontCount: " + pkgsInFrontCount);
        }

        // appCode holds the code of the last counted package, which may be NOT_BLOCKED, so the
        // blocked code found earlier is restored.
        if (facebookInFront)
            appCode = blockedAppCode;

        // FACEBOOK, in front

        if (unlocked || !facebookInFront || !(prevAppCode == null || prevAppCode.equals(appCode))) {
            // Reset when unlocked, when no blocked app is in front, or when the blocked app
            // differs from the last check. For example FACEBOOK on three checks in a row while
            // locked gives 1, 2, 3, while FACEBOOK then MESSENGER gives 0.
            successiveCounter = 0;
            if (Mode.CAUTION.equals(mode))
                setUserPresentMode();
        } else {
            successiveCounter++;
        }

        // Runs before facebookLastInFront is updated, so the gap is measured from the previous
        // sighting; with delay 1300 a sighting at t and none again until t+1500 relocks, while a
        // 500 ms polling period normally stays below the 1300 ms floor.
        if (unlocked && facebookLastInFront != null) {
            long timeSinceFacebookLastInFront = (System.currentTimeMillis() - facebookLastInFront);
            if (timeSinceFacebookLastInFront > autoLockDelayMillis) {
                unlocked = false;
                Log.d(TAG, "AUTO LOCK " + timeSinceFacebookLastInFront);
            }
        }

        if (facebookInFront)
            facebookLastInFront = System.currentTimeMillis();

        // Applied after the relock check so a pending request wins in the same check; clearing
        // facebookLastInFront restarts the auto-lock timing from the next sighting.
        if (unlockRequested) {
            unlockRequested = false;
            unlocked = true;
            successiveCounter = 0;
            facebookLastInFront = null;
            if (Mode.CAUTION.equals(mode))
                setUserPresentMode();
            Log.v(TAG, "UNLOCKED");
        }

        // First sighting switches to fast polling to confirm quickly.
        if (!unlocked && successiveCounter == 1) {
            setCautionMode();
        }

        // For example a sighting at the 500 ms period gives 1 and switches to caution; the 55 ms
        // checks then give 2, 3, 4 and the lock screen opens. Skipped while mode is already
        // LOCK_SCREEN.
        if (!unlocked && successiveCounter >= 4 && !Mode.LOCK_SCREEN.equals(mode)) {
            showLockScreen();

        }

        // Stored even when NOT_BLOCKED, so the next check compares against it.
        prevAppCode = appCode;
    }

    /**
     * Prefix match in the order messenger, facebook, groups, pages, settings; the first match
     * whose lock flag is on wins, else NOT_BLOCKED.
     */
    private App getAppCodeFromPkg(String lastFrontAppPkg) {
        return lockMessenger && (lastFrontAppPkg.startsWith("com.facebook.orca") || lastFrontAppPkg.startsWith("com.galvarex.facebookreader"))
                ? App.MESSENGER : lockFacebook && lastFrontAppPkg.startsWith("com.facebook.katana") ?
                App.FACEBOOK :
                lockGroups && lastFrontAppPkg.startsWith("com.facebook.groups") ? App.GROUPS :
                        lockPages && lastFrontAppPkg.startsWith("com.facebook.pages") ? App.PAGES :
                                lockSettings && lastFrontAppPkg.startsWith("com.android.settings") ? App.SETTINGS : App.NOT_BLOCKED;
    }


    /**
     * Unimplemented placeholder.
     */
    private void handleActionFoo(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Unimplemented placeholder.
     */
    private void handleActionBaz(String param1, String param2) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Decides whether checks run and, through the setters, how long the loop sleeps.
     */
    enum Mode {
        USER_PRESENT, SCREEN_OFF, CAUTION, LOCK_SCREEN
    }

    enum App {
        NOT_BLOCKED, FACEBOOK, MESSENGER, GROUPS, PAGES, SETTINGS
    }

    /**
     * NEW_TASK is needed to start an activity from the application context; the extra is FB
     * whichever app was blocked.
     */
    private void showLockScreen() {
        Log.v(TAG, "showLockScreen");
        Context applicationContext = getApplicationContext();
        Intent lockIntent = new Intent(applicationContext, LockScreenActivity.class);
        lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lockIntent.putExtra("com.galvarex.lockforfacebook.BLOCKED_ACCESS_TO", LockScreenActivity.BlockedAccessType.FB.name());

        applicationContext.startActivity(lockIntent);
    }

    @Override
    public void onDestroy() {
        // Makes the loop exit after its current sleep.
        enabled = false;
        running = false;
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        // Only the presence receiver is unregistered, matching the registration in onCreate.
        unregisterReceivers();
    }

    private void unregisterReceivers() {
        unregisterReceiver(userPresenceReceiver);
    }

}
