/*
 * Forwards an activity's start and stop to the EasyTracker instance obtained from that activity.
 */
package io.sff.application.utils;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Reports activity starts and stops to Google Analytics.
 */
public class GoogleAnalyticsTracker{

  public static void activityStart(Activity activity){
    EasyTracker.getInstance(activity).activityStart(activity);
  }

  public static void activityStop(Activity activity){
    EasyTracker.getInstance(activity).activityStop(activity);
  }
}
