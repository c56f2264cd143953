package com.galvarex.lockforfacebook;

/**
 * Registered for ACTION_SCREEN_ON alone, it puts SpyService back in user-present mode, as
 * UserPresenceReceiver does.
 */
public class ScreenOnReceiver extends UserPresenceReceiver {
}
