/*
 * Runs a deferred request once the lock screen is out of the way: it starts the "requestedIntent"
 * extra or, for "methodIdx" 0, toggles recent apps, then finishes. On Android O and later the
 * keyguard manager is asked to dismiss and its callback runs the request. Earlier versions set
 * window flags and wait for window focus. runRequest is the one path that acts on the request, and
 * done makes sure it acts only once.
 */
package com.dralera.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.dralera.android.cache.ActionUtils;

/**
 * Gets past an insecure keyguard, then starts "requestedIntent", or for "methodIdx" 0 toggles the
 * recent apps. With neither extra it only dismisses the keyguard.
 */
public class DismissLsSupActivity extends Activity {
    /**
     * Set by the first runRequest; focus can come back several times, and without this flag the
     * intent would be started again each time.
     */
    private boolean done = false;

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ActionUtils.isKeyguardLocked(this)) {
            runRequest();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    runRequest();
                }

                @Override
                public void onDismissError() {
                    finish();
                }

                @Override
                public void onDismissCancelled() {
                    finish();
                }
            });
        } else {
            // the keyguard goes once this window shows; the request runs when it has focus
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only versions before O rely on focus; on O and later the dismiss callback decides, so
        // focus after a cancelled or failed dismissal must not run the request.
        if (hasFocus && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            runRequest();
        }
    }

    private void runRequest() {
        if (done) {
            return;
        }
        done = true;
        Intent requestedIntent = getIntent().getParcelableExtra("requestedIntent");
        if (requestedIntent != null) {
            // The intent extra wins over methodIdx; with a null intent and methodIdx missing (read
            // as -1) nothing is run and the activity just finishes.
            ActionUtils.startActivitySafely(this, requestedIntent);
        } else if (getIntent().getIntExtra("methodIdx", -1) == 0) {
            ActionUtils.toggleRecentAppsViaService(0);
        }
        finish();
    }
}
