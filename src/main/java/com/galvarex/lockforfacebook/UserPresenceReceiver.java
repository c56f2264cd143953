/*
 * Forwards screen broadcasts to SpyService's static mode setters: screen off selects the slow mode
 * that skips checks, and screen on restores user-present polling.
 */
package com.galvarex.lockforfacebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UserPresenceReceiver extends BroadcastReceiver {
    private static final String TAG = "UserPresenceReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
            Log.v(TAG, "ACTION_SCREEN_OFF");
            SpyService.setScreenOffMode();
        }
        else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
            Log.v(TAG, "ACTION_SCREEN_ON");
            SpyService.setUserPresentMode();
        }
    }
}
