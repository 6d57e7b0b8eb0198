// Stand-in for Google Analytics v3 for Android (not served by any registry): the app's shared
// tracker. It keeps the fields set on it and the activity starts and stops, and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker {
    private static EasyTracker instance;

    private final Map<String, String> fields = new HashMap<String, String>();
    private int activitiesStarted;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    public synchronized void activityStart(Activity activity) {
        activitiesStarted++;
    }

    public synchronized void activityStop(Activity activity) {
        if (activitiesStarted > 0) {
            activitiesStarted--;
        }
    }
}
