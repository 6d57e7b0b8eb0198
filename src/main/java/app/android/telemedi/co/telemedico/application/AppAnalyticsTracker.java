/*
 * Wraps the shared Google Analytics EasyTracker so that each use first tags it with the current
 * user's id. It forwards activity start and stop, adding a screen description when the activity
 * implements AnalyticsDescriptionInterface.
 */
package app.android.telemedi.co.telemedico.application;

import android.app.Activity;

import app.android.telemedi.co.telemedico.activity.base.AnalyticsDescriptionInterface;
import app.android.telemedi.co.telemedico.user.User;

import com.google.analytics.tracking.android.EasyTracker;

public class AppAnalyticsTracker {

	public static EasyTracker getInstance(Activity ctx){
		EasyTracker tracker = EasyTracker.getInstance(ctx);
		
		// get user
		User user = User.i();
		
		// pass user id to analytics if set
		if(user != null){
			// -1 means no id, and only ids of 0 or more are sent. For example, id 42 sets &uid to
			// "42", while a missing user object leaves &uid untouched.
			int id = -1;
			
			if(user.getObject() != null){
				id = user.getObject().id;
			}
			
			if(id > -1){
				tracker.set("&uid", String.valueOf(id));
			}
		}
		
		return tracker;
	}
	
	
	public static void activityStart(Activity activity){
		EasyTracker tracker = getInstance(activity);
	
		if(activity instanceof AnalyticsDescriptionInterface){
			tracker.set("&cd", ((AnalyticsDescriptionInterface)activity).getAnalyticsDescription());
		}
		
		tracker.activityStart(activity);
	}
	
	/**
	 * The description is set again on stop because the tracker is shared, and another activity may
	 * have changed &cd since start.
	 */
	public static void activityStop(Activity activity){

		EasyTracker tracker = getInstance(activity);
		
		if(activity instanceof AnalyticsDescriptionInterface){
			tracker.set("&cd", ((AnalyticsDescriptionInterface)activity).getAnalyticsDescription());
		}
		
		tracker.activityStop(activity);				 
	
	}
}
