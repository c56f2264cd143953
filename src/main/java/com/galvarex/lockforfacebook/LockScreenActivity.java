/*
 * Asks for the password saved under "password" in the default shared preferences. On a match, it
 * tells SpyService which blocked access to release and closes. While in front it holds SpyService
 * in lock-screen mode and restores user-present mode on pause.
 */
package com.galvarex.lockforfacebook;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

/**
 * Shown over a locked app until the password from the settings is entered.
 */
public class LockScreenActivity extends Activity {
    /**
     * Intent extra key holding the name of a BlockedAccessType constant, such as "FB". It is
     * passed unchanged to SpyService.unlock.
     */
    public static final String BLOCKED_ACCESS_TO = "com.galvarex.lockforfacebook.BLOCKED_ACCESS_TO";

    enum BlockedAccessType {
        FB
    }

    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        passwordField = findViewById(R.id.password);
        findViewById(R.id.unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpyService.setLockScreenMode();
    }

    @Override
    protected void onPause() {
        SpyService.setUserPresentMode();
        super.onPause();
    }

    private void unlock() {
        String password = passwordField.getText().toString();
        String stored = PreferenceManager.getDefaultSharedPreferences(this).getString("password", "");
        // An empty entry is refused even when no password is stored, since a missing preference
        // reads as "" and would otherwise match.
        if (password.isEmpty() || !password.equals(stored)) {
            passwordField.setError(getString(R.string.wrong_password));
            return;
        }
        SpyService.unlock(getIntent().getStringExtra(BLOCKED_ACCESS_TO));
        finish();
    }
}
