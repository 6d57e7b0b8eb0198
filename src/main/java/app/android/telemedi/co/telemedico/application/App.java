/*
 * Application subclass that sets up crash handling at startup, holds the current activity and an
 * analytics tracker, and exposes itself through a static instance. The annotation carries the
 * report address and credentials that ACRA.init reads.
 */
package app.android.telemedi.co.telemedico.application;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent as JSON with HTTP PUT over HTTPS, using basic authentication.
 */
@ReportsCrashes(formUri = "https://crash-reports.example:5984/acra-telmed/_design/acra-storage/_update/report",
    formUriBasicAuthLogin = "REPORTER_LOGIN",
    formUriBasicAuthPassword = "REPORTER_PASSWORD",
    httpMethod = HttpSender.Method.PUT,
    reportType = HttpSender.Type.JSON)
public class App extends Application {
	/**
	 * Assigned at the very end of onCreate, so getInstance, i() and resources() all return null
	 * before then.
	 */
	private static App instance = null;
	
	private AppAnalyticsTracker tracker;
	
	private Activity currentActivity = null;
	
	public static App i(){
		return getInstance();
	}
	
	public static App getInstance(){
		return instance;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// start ACRA
		ACRA.init(this);
		
		// The handler's constructor records the default handler in place at this moment. Creating
		// it after ACRA.init means exceptions are passed on to any handler that ACRA.init
		// installed.
		AppUncaughtExceptionHandler handler = new AppUncaughtExceptionHandler();

		// Make it the default handler.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		this.tracker = new AppAnalyticsTracker();
		instance = this;
	}

    public Activity getCurrentActivity(){
        return currentActivity;
    }
    
    /**
     * Nothing in this class sets the activity. Callers must keep it current, otherwise
     * getCurrentActivity returns null.
     */
    synchronized public void setCurrentActivity(Activity currentActivity){
        this.currentActivity = currentActivity;
    }
    
	public AppAnalyticsTracker track(){
		return this.getTracker();
	}
	
	public AppAnalyticsTracker getTracker(){
		return this.tracker;
	}
	
	public static Resources res(){
		return resources();
	}
	
	public static Resources resources(){
		return (instance != null) ? instance.getResources() : null;		
	}
}
