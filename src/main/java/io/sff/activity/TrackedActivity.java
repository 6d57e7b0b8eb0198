/*
 * Keeps an ActivityTrackingApplication's current activity set to this screen from onStart to
 * onStop. Applications of any other type are left alone.
 */
package io.sff.activity;

import android.os.Bundle;

import io.sff.application.ActivityTrackingApplication;

/**
 * Registers itself as the current activity of an ActivityTrackingApplication while it is started.
 */
public class TrackedActivity
extends CustomActivity{

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LOGTAG = "TrackedActivity";
  }

  @Override
  protected void onStart() {
    super.onStart();
    if(getApplication() instanceof ActivityTrackingApplication){
      ((ActivityTrackingApplication) getApplication()).setCurrentActivity(this);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if(getApplication() instanceof ActivityTrackingApplication){
      ActivityTrackingApplication application = (ActivityTrackingApplication) getApplication();
      // The next screen's onStart runs before this onStop, so the pointer is cleared only if it
      // still names this screen.
      if(application.getCurrentActivity() == this){
        application.setCurrentActivity(null);
      }
    }
  }
}
