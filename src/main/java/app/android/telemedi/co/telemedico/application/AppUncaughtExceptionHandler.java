package app.android.telemedi.co.telemedico.application;

import app.android.telemedi.co.telemedico.api.API;

import com.google.analytics.tracking.android.ExceptionReporter;

/**
 * UncaughtExceptionHandler implementation that logs the Exceptions through the API
 * and passes them on to the previous default handler.
 */
public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Taken once at construction; if it is null then, exceptions are never logged through the API.
	 */
	private API api = API.i();
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Must be built after any handler it should forward to has been installed.
	 */
	public AppUncaughtExceptionHandler() {
		// get the original handler
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

		// Only an analytics ExceptionReporter gets the device-aware parser; other handlers are
		// left unchanged.
		if (defaultHandler instanceof ExceptionReporter) {
			ExceptionReporter reporter = (ExceptionReporter) defaultHandler;
			reporter.setExceptionParser(new AnalyticsExceptionParser());
		}
	}

	/**
	 * Logs first, then always forwards, so the earlier handler still runs.
	 */
	@Override public void uncaughtException(Thread t, Throwable e) {
		if(api != null){
			this.api.log(e);
		}
		
		// call original handler
		defaultHandler.uncaughtException(t, e);

	}
}
