/*
 * Creates one analytics tracker when the application starts, after the parent onCreate chain has
 * run; getTracker returns null before that.
 */
package io.sff.application;

import io.sff.application.utils.GoogleAnalyticsTracker;

public class GoogleAnalyticsTrackedApplication
extends ActivityTrackingApplication{

	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		tracker = new GoogleAnalyticsTracker();
	}

	public GoogleAnalyticsTracker getTracker(){
		return tracker;
	}
}
