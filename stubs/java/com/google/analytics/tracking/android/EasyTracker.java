// Stand-in for Google Analytics v3 for Android (not served by any registry): the app's shared
// tracker. It takes the fields set on it and the activity starts and stops, and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /**
     * The SDK keeps fields for later hits; this stub ignores them.
     */
    public void set(String key, String value) {
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
