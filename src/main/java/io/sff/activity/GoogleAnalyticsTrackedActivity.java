/*
 * Reports each start and stop of the activity to the analytics tracker, after the superclass has
 * run its own lifecycle step, and sets its own log tag.
 */
package io.sff.activity;

import android.os.Bundle;

import io.sff.application.utils.GoogleAnalyticsTracker;

public class GoogleAnalyticsTrackedActivity
extends TrackedActivity{

	@Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LOGTAG = "GoogleAnalyticsTrackedActivity";
  }

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalyticsTracker.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalyticsTracker.activityStop(this);
	}
}
