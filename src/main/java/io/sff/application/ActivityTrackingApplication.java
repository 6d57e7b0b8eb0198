/*
 * Holds a single activity reference that callers set and read, so other code can look up the
 * current activity.
 */
package io.sff.application;

import android.app.Activity;

public class ActivityTrackingApplication
extends HandledApplication{

  private Activity currentActivity = null;

  public Activity getCurrentActivity(){
    return this.currentActivity;
  }

  public synchronized void setCurrentActivity(Activity activity){
    this.currentActivity = activity;
  }
}
